/*
 * Holds an ini file's lines in order, rewrites them through partial functions and writes them back
 * as text. Every rewrite goes through transform, which joins a specific partial function with a
 * fallback, wraps the result so that failures name the line's key, and collects the lines. With
 * transformOrKeep, unmatched lines stay as they are, while transform alone drops them. The
 * property-driven rewrites look each key up in a PropertyReader and pass values through the given
 * encryptor, and dump renders each line with dumpLine to any Writer, a UTF-8 file or a String.
 */
package com.valbedex.installer.config.ini

import java.io.{File, FileOutputStream, OutputStreamWriter, StringWriter, Writer}
import java.nio.charset.StandardCharsets.UTF_8

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.Control._
import com.valbedex.installer.config.{EncryptedPropValue, PropertyReader, PropertyValue, RegularPropValue}

/**
  * Represents a parsed ini
  */
case class ParsedIni(parsedLines: Seq[ParsedLine])
    extends ExceptionHandling {

  import com.valbedex.installer.config.ini.ParsedIni._

  // Composites
  def :+(rhs: ParsedIni): ParsedIni =
    // Left lines come before right ones, and duplicate keys are not merged, so both copies stay in
    // the result.
    this.copy(parsedLines = this.parsedLines ++ rhs.parsedLines)

  /**
   * A colon-ending operator binds to its right operand, so `a +: b` calls `b.+:(a)`, and the lhs
   * lines still come first.
   */
  def +:(lhs: ParsedIni): ParsedIni = lhs :+ this

  // Conversions
  def toTreeAwareReader(decryptor: String => String,
                        fallback: PropertyReader = PropertyReader.empty): PropertyReader =
    Resolver2.propertyReader(this, decryptor, fallback)

  // Transformations
  def transform(t: PartialFunction[ParsedLine, ParsedLine],
                fallback: PartialFunction[ParsedLine, ParsedLine] =
                  PartialFunction.empty): ParsedIni = {
    val pf1 = t.orElse(fallback)
    val pf: PartialFunction[ParsedLine, ParsedLine] = wrapWithKeyMsg(
      "Failed transforming key '%s'.",
      pf1
    )
    // collect drops each line on which pf is undefined, so with the default empty fallback any
    // line that t does not match disappears from the result.
    this.copy(parsedLines = this.parsedLines.collect(pf))
  }

  def transformOrKeep(t: PartialFunction[ParsedLine, ParsedLine]): ParsedIni =
    // plIdentity matches every line, so no line is dropped and only lines matched by t change.
    transform(t, plIdentity)

  // *****************************************************
  // Below code is in the specific / task oriented section
  // *****************************************************
  def replaceBlanks(props: PropertyReader,
                    encryptor: String => String): ParsedIni =
    transformOrKeep { // Opportunity to override
      // Only KeyValues with an empty value match; KeyRefs and filled values fall through to the
      // identity fallback.
      case kv @ KeyValue(key, "", isEncrypted) =>
        props.getProp(key) match {
          case None =>
            kv
          case Some(RegularPropValue(value)) =>
            // decide if we need to encrypt
            val rv = if (isEncrypted) encryptor(value) else value
            kv.copy(value = rv)(kv.location)
          case Some(EncryptedPropValue(encryptedValue)) =>
            // An encrypted property is passed to the encryptor and the line is marked encrypted,
            // even if it was plain before.
            kv.copy(value = encryptor(encryptedValue), isEncrypted = true)(kv.location)
        }
    }

  def overrideKeys(props: PropertyReader,
                   encryptor: String => String): ParsedIni =
    transformOrKeep {
      // Opportunity to override
      case kv @ KeyValue(key, _, isEncrypted) =>
        // missing or blank props keep the line as is
        props.getProp(key) match {
          // This is checked before the typed cases, so a blank property never wipes an existing
          // value.
          case Some(PropertyValue("")) =>
            kv
          case None =>
            kv
          case Some(RegularPropValue(value)) =>
            // decide if we need to encrypt
            val rv = if (isEncrypted) encryptor(value) else value
            kv.copy(value = rv)(kv.location)
          case Some(EncryptedPropValue(encryptedValue)) =>
            kv.copy(value = encryptor(encryptedValue), isEncrypted = true)(kv.location)
        }
      case ref @ KeyRef(key, _, isEncrypted, _) =>
        // missing or blank props keep the reference as is
        props.getProp(key) match {
          case Some(PropertyValue("")) =>
            ref
          case None =>
            ref
          case Some(RegularPropValue(value)) =>
            // decide if we need to encrypt
            val rv = if (isEncrypted) encryptor(value) else value
            // A matched reference becomes a literal KeyValue, and its target and curly-brace flag
            // are lost.
            KeyValue(key, rv, isEncrypted)(ref.location)
          case Some(EncryptedPropValue(encryptedValue)) =>
            KeyValue(key, encryptor(encryptedValue), true)(ref.location)
        }
    }

  def reEncrypt(decryptor: String => String,
                encryptor: String => String): ParsedIni = transformOrKeep {
    case kv @ KeyValue(_, value, true) =>
      // compose applies decryptor first, so each encrypted value is decrypted and then encrypted
      // again.
      val v2 = (encryptor compose decryptor)(value)
      kv.copy(value = v2)(kv.location)
  }

  def toAisRefs: ParsedIni = transformOrKeep {
    case ref @ KeyRef(_, _, _, true) =>
      // Only braced references change; dumpLine then writes `$ref` instead of `${ref}`.
      ref.copy(withCurleys = false)(ref.location)
  }

  private def plIdentity: PartialFunction[ParsedLine, ParsedLine] = {
    case pl => pl
  }

  def dump(out: Writer): Unit = {
    parsedLines.iterator
      .map(pl => pl -> dumpLine(pl))
      .foreach {
        case (_, d) =>
          // Every line, the last included, is followed by a newline.
          Iterator(d, "\n").foreach(out.write)
      }
  }

  def dumpToFile(f: File): Unit = {
    using(new OutputStreamWriter(new FileOutputStream(f), UTF_8))(this.dump)
  }

  def dumpToString: String = {
    using(new StringWriter) { sw =>
      dump(sw)
      sw.toString
    }
  }
}

object ParsedIni {
  val dumpLine: PartialFunction[ParsedLine, String] = {
    case KeyRef(key, ref, isEncrypted, withCurleys) =>
      val encPrefix = if (isEncrypted) "^" else ""
      val (openCurl, closingCurl) = if (withCurleys) ("{", "}") else ("", "")
      // `$$` is a literal dollar sign, so KeyRef("a", "b", true, true) dumps as ^a=${b}.
      s"$encPrefix$key=$$$openCurl$ref$closingCurl"
    case KeyValue(key, value, isEncrypted) =>
      val encPrefix = if (isEncrypted) "^" else ""
      // A value with leading or trailing whitespace, a leading $ or enclosing quotes is quoted and
      // escaped so it parses back the same, e.g. KeyValue("k", " a", false) dumps as k=" a".
      val quote = if (value.trim != value || value.startsWith("$") ||
        IniParser.regexes.quotes.pattern.matcher(value).matches) "\"" else ""
      // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
      // is not doubled again; for example the value `"x"` dumps as `"\"x\""`.
      val escaped = if (quote.isEmpty) value else value.replace("\\", "\\\\").replace("\"", "\\\"")
      s"$encPrefix$key=$quote$escaped$quote"
    // Ignored and erroneous lines are written back exactly as they were read.
    case IgnoredLine(line) => line
    case ErroneousLine(line, _) => line
  }

  private def keyOf(pl: ParsedLine): String = pl match {
    case KeyValue(key, _, _) => key
    case KeyRef(key, _, _, _) => key
    // Lines without a key show "NA" in error messages.
    case IgnoredLine(_) | ErroneousLine(_, _) => "NA"
  }

  private def wrapWithKeyMsg(
      msg: String,
      pf: PartialFunction[ParsedLine, ParsedLine]
  ): PartialFunction[ParsedLine, ParsedLine] with ExceptionHandling = new PartialFunction[ParsedLine, ParsedLine] with ExceptionHandling {
    // Definedness is passed through unchanged, so collect still skips lines pf rejects; in apply,
    // an exception from pf is caught by Try's map, decorated with msg filled with the line's key,
    // and thrown again by get, which stops the whole transform at the first failing line.
    override def isDefinedAt(x: ParsedLine): Boolean = pf.isDefinedAt(x)

    // failures are decorated with the key of the line being transformed
    override def apply(v1: ParsedLine): ParsedLine = TryDecorator(
      scala.util.Try(v1) map pf
    ).decorate(msg.format(keyOf(v1))).get
  }
}
