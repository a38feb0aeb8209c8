/*
 * Pinpoints a parsed INI line by source name and one-based line number.
 */
package com.valbedex.installer.config.ini

case class Location(filename: String, lineNumber: Int)
