package com.valbedex.installer.config.ini

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import scala.language.implicitConversions
import scala.util.control.NonFatal
import scala.util.{Success, Try}

class IniLineParser(location: Location) extends ExceptionHandling {

  import IniParser.regexes._

  import scala.sys.error

  /**
   * Parses an INI file line.
   * The following (non-standard) parsing rules apply:
   *  - The resulting value is always a string -
   *      If value is quoted ('"'), then the string content is the substring enclosed in quotes.
   *      Since quoting can be used with any value, this provides means for forcing generic values to be interpreted as strings.
   *  - A key prefixed with a ^ marks its value as encrypted.
   *  - Unless quoted, the parser identifies references, identified by a '$' prefix.
   */
  def parseLine(l: String): ParsedLine = {
    // A comment line starts with # or ;, which a key can never start with, so this case order does
    // not hide comments.
    val tryParse: Try[ParsedLine] = l match {
      case keyVal(key, value) => parseKeyValue(key, value)
      case comment(c) => Success(IgnoredLine(c)(location))
      // Whitespace-only lines are kept as ignored lines, so every source line still yields one
      // ParsedLine.
      case l if (l.trim.isEmpty) => Success(IgnoredLine(l)(location))
      case _ => Try(error("Unparsable line."))

    }
    (tryParse recover {
      // Any non-fatal failure becomes an ErroneousLine, so get only rethrows fatal errors.
      case NonFatal(ex) => ErroneousLine(l, ex)(location)
    }).get
  }

  private def unqoute(value: String): (String, Boolean) = {
    def unescape(v: String) = {
      // Inside quotes, \" gives " and \\ gives \, and any other \x is kept as \x. For example,
      // "a\"b\n" yields a"b\n. An unescaped quote or a trailing lone backslash raises an error.
      val (stillEscaping, res) = v.foldLeft((false, "")) {
        case (prev, ch) => {
          val (escaping, r) = prev
          if (escaping) {
            // previous char was escape ('\')
            ch match {
              case '"' => (false, r + ch)
              case '\\' => (false, r + ch)
              case _ => (false, r + '\\' + ch) //keep escape char as is.
            }
          } else {
            ch match {
              case '"' => error("unmatched quote in value.")
              case '\\' => (true, r)
              case _ => (false, r + ch)
            }
          }
        }

      }
      if (stillEscaping) error("unmatched quote in value.")
      res
    }

    value match {
      // the underlying string will have different indices than the literal string containing the escaped characters
      case quotes(actualString) => (unescape(actualString), true)
      // Unquoted values get no escape processing and are returned as matched.
      case _ => (value, false)
    }
  }

  private def parseKeyValue(k: String, v: String): Try[ParsedLine] = {
    // Only a leading ^ is stripped. A key starting with ~ keeps both prefixes in its name.
    val (k1, enc) = if (k.startsWith("^")) {
      (k.substring(1), true)
    } else {
      (k, false)
    }

    Try(unqoute(v)) decorate ("Invalid quoted value") map {
      case (strippedVal, wasQuoted) => {
        // values that are not quoted and start with $ are considered references.
        val isRef = (!wasQuoted && strippedVal.startsWith("$"))
        if (isRef) {
          // its a reference
          val rawRef = strippedVal.substring(1).trim
          // For example, ${a.b} becomes a curly ref to a.b. The text ${a has no closing brace, so
          // it becomes the bare ref {a.
          if (rawRef.startsWith("{") && rawRef.endsWith("}")) {
            // this is a curl bracketed ref.
            val bareRef = rawRef.substring(1, rawRef.size - 1)
            // use Path to normalize whitespaces, validate key separators, and get bare key.
            val normalizedRef = Path.parse(bareRef).toString
            KeyRef(k1, normalizedRef, enc, true)(location)
          } else {
            // This is a bareref
            // For bare refs, we only allow a simple reference and do no further key normalizations or validations.
            KeyRef(k1, rawRef, enc, false)(location)
          }
        } else {
          // its a regular string value.
          KeyValue(k1, strippedVal, enc)(location)
        }
      }
    }
  }
}
