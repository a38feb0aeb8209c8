/*
 * Adds extension methods to String and Regex: URL and Base64 encoding with UTF-8 as the default
 * charset, and reading or writing "name=value" lines inside a block of properties-style text.
 * getProperty and replaceProperty both match lines with the pattern built by propRegex.
 * setProperty uses getProperty to choose between rewriting the existing line and appending a new
 * one. The plural forms fold over a map, so each key is applied to the result of the previous one.
 */
package com.valbedex.installer.utils.implicits

import java.net.{URLDecoder, URLEncoder}
import javax.xml.bind.DatatypeConverter

import scala.util.matching.Regex

object StringOpsImplicits {

  val DefaultEncoding = "UTF-8"

  implicit class RichString(s: String) {

    def urlEncode(enc: String) = URLEncoder.encode(s, enc)

    def urlEncode: String = urlEncode(DefaultEncoding)

    def urlDecode(enc: String) = URLDecoder.decode(s, enc)

    def urlDecode: String = urlDecode(DefaultEncoding)

    def base64Encode(charset: String) = DatatypeConverter.printBase64Binary(s.getBytes(charset))

    def base64Encode: String = base64Encode(DefaultEncoding)

    def base64Decode(charset: String) = new String(DatatypeConverter.parseBase64Binary(s), charset)

    def base64Decode: String = base64Decode(DefaultEncoding)

    private def propRegex(propName: String, ignoreWhitespace: Boolean): String = {

      val propNameEscaped = java.util.regex.Pattern.quote(propName)

      if (ignoreWhitespace) {
        val ws = """[^\S\r\n]"""
        // Group 1 holds the name, the "=" and any spaces around them, and group 2 holds the rest
        // of the line. The space class leaves out \r and \n, so a match never runs past its own
        // line; "$$" is a literal "$" that ends the line under (?m).
        raw"(?m)(^$ws*$propNameEscaped$ws*=$ws*)(.*)$$"
      } else {
        raw"(?m)(^$propNameEscaped=)(.*)$$"
      }
    }

    def getProperty(propName: String, ignoreWhitespace: Boolean = false): Option[String] = {
      val regex = propRegex(propName, ignoreWhitespace).r

      regex findFirstMatchIn s match {
        case Some(Regex.Groups(k, v)) => Some(v)
        case None                     => None
      }
    }

    def replaceProperty(propName: String, propValue: String, ignoreWhitespace: Boolean = false): String = {
      val regex = propRegex(propName, ignoreWhitespace).r
      // Only the first matching line changes, and "$1" keeps its name and spacing.
      // quoteReplacement stops "$" or "\" in the value from being read as group references. For
      // example, "a = 1" with ignoreWhitespace becomes "a = 2".
      regex replaceFirstIn(s, "$1" + java.util.regex.Matcher.quoteReplacement(propValue))
    }

    def replaceProperties(properties: scala.collection.Map[String, String], ignoreWhitespace: Boolean = false): String =
      properties.foldLeft(s) { case (ini, (k, v)) => ini.replaceProperty(k, v, ignoreWhitespace) }

    def setProperty(propName: String, propValue: String, ignoreWhitespace: Boolean = false) = getProperty(propName, ignoreWhitespace) match {
      case Some(p) => replaceProperty(propName, propValue, ignoreWhitespace)
      // If the name is missing, it adds the platform line separator and an unspaced "name=value"
      // line at the end.
      case None => s + System.getProperty("line.separator") + raw"$propName=$propValue"
    }

    def setProperties(properties: scala.collection.Map[String, String], ignoreWhitespace: Boolean = false): String =
      properties.foldLeft(s) { case (ini, (k, v)) => ini.setProperty(k, v, ignoreWhitespace) }

  }

  implicit class RichRegex(val underlying: scala.util.matching.Regex) extends AnyVal {
    /**
     * The whole string must match, where findFirstIn would accept any substring.
     */
    def matches(s: String) = underlying.pattern.matcher(s).matches
  }
}
