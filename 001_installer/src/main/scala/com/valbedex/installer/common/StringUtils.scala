/*
 * String helpers that parse boolean flags and compare versions with Maven's ComparableVersion
 * under a caller-supplied ordering.
 */
package com.valbedex.installer.common

import com.valbedex.installer.ConditionFailedException
import org.apache.maven.artifact.versioning.ComparableVersion

object StringUtils {

  def toBool(value: String): Boolean =
    // The value is trimmed and lower-cased, so " YES " gives true; any other text, including
    // empty, throws.
    value.trim.toLowerCase() match {
      case "1" | "true" | "yes" => true
      case "0" | "false" | "no" => false
      case _ => throw ConditionFailedException(s"incorrect boolean property value")
    }

  def compareVersion(v1: String, v2: String)(implicit order: Ordering[ComparableVersion]): Int =
    order.compare(new ComparableVersion(v1), new ComparableVersion(v2))

  /**
   * Compares only the two images' version strings; their paths are ignored.
   */
  def compareVersion(v1: ImagePath,
                     v2: ImagePath)(implicit order: Ordering[ComparableVersion]): Int =
    order.compare(new ComparableVersion(v1.imageName.version), new ComparableVersion(v2.imageName.version))

}
