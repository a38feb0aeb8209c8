/*
 * Models the outcomes of parsing one INI line: a literal value, a reference, an ignored blank or
 * comment line, or a failure with its exception.
 */
package com.valbedex.installer.config.ini

sealed trait ParsedLine {
  def location: Location
}

/**
 * Location sits in a second parameter list, so equality and pattern matching ignore it.
 */
final case class KeyValue(key: String, value: String, isEncrypted:Boolean)
                         (val location: Location) extends ParsedLine
final case class KeyRef(key: String, ref: String, isEncrypted:Boolean, withCurleys:Boolean)
                       (val location: Location) extends ParsedLine
final case class IgnoredLine(line: String)(val location: Location) extends ParsedLine
final case class ErroneousLine(line: String, err: Throwable)(val location: Location) extends ParsedLine
