/*
 * Type-class conversion: toINIMap finds an implicit INIConfigurable for T and delegates building
 * the key-value map to it.
 */
package com.valbedex.installer

object INIConfiguration {
  def toINIMap[T](myClass: T)(implicit configurable: INIConfigurable[T]): Map[String, String] = configurable.toINIMap(myClass)
}

trait INIConfigurable[T] {
  def toINIMap(configurable: T): Map[String, String]
}
