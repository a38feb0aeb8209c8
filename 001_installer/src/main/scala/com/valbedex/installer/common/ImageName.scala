/*
 * Parses "name version" strings or file names into ImageName values and orders them by name, then
 * by version.
 */
package com.valbedex.installer.common

import java.io.File
import scala.math.Ordered.orderingToOrdered

import StringUtils.compareVersion

case class ImageName(name: String, version: String)

object ImageName {

  /**
   * The lazy name group takes the shortest prefix that still leaves a trailing numeric version, so
   * "my app 1.2" gives name "my app" and version "1.2".
   */
  val rx = """(.+?)\s+(\d+(?:\.\d+)*)$""".r

  val parse: PartialFunction[String, ImageName] = {
    case rx(name, version) => ImageName(name, version)
  }

  val tryParse = parse.lift

  def unapply(f: File): Option[ImageName] = unapply(f.getName)

  def unapply(str: String): Option[ImageName] = tryParse(str)

  implicit val totalOrdering: Ordering[ImageName] = new Ordering[ImageName] {
    def compare(x: ImageName, y: ImageName): Int = {
      Ordering.String.compare(x.name, y.name) match {
        case 0 => compareVersion(x.version, y.version)
        case res => res
      }
    }
  }

}
