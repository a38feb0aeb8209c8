/*
 * Tags a property string as plain or encrypted; map transforms the text but keeps the variant, and
 * the extractor yields the raw string, failing to match on null.
 */
package com.valbedex.installer.config

object PropertyValue {
  def unapply(pv: PropertyValue) = Option(pv).map(_.value)
}

sealed trait PropertyValue {
  def value: String

  def map(f: String => String): PropertyValue
}

final case class RegularPropValue(value: String) extends PropertyValue {
  def map(f: (String) => String) = copy(value = f(value))
}

final case class EncryptedPropValue(value: String) extends PropertyValue {
  def map(f: (String) => String) = copy(value = f(value))
}
