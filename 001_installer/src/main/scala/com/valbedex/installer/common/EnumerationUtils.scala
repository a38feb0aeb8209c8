/*
 * Mixin for an Enumeration that finds a value by its exact toString, throwing when no value
 * matches.
 */
package com.valbedex.installer.common

trait EnumerationUtils {
  self: Enumeration =>

  def WithNameChecker(s: String): Value =
    values find (_.toString == s) match {
      case None => throw new Exception(s"Cannot find the value $s in the Enumeration: ${this.getClass.getName}")
      case Some(v) => v
    }

}
