package com.valbedex.installer.config.ini

import java.io._

import com.valbedex.bs.utils.Control.using
import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream

import scala.io.{Codec, Source}
import scala.language.{existentials, implicitConversions, reflectiveCalls}

object IniParser {

  object regexes {
    /**
     * The key cannot contain =, so the split happens at the first =. For example, a = b=c gives
     * key a and value b=c. Whitespace around the value is dropped.
     */
    val keyVal =
      """^\s*?([~]?[\^]?[A-Za-z][A-Za-z0-9_\-\.():]*?)\s*[=]\s*(.*?)\s*?$""".r

    /**
     * The # or ; must be the very first character. An indented comment matches nothing here, and
     * parseLine reports it as unparsable.
     */
    val comment =
      """^([#;].*?)$""".r

    val quotes =
      """^\s*[\"](.*?)[\"]\s*$""".r
  }

  /**
   * Parses the provided lines.
   */
  def parse(lines: Iterator[String])(fname: String): ParsedIni = {
    val parsedLines: Iterator[ParsedLine] =
      lines.zipWithIndex.map {
        case (l, n) => val location = Location(fname, n + 1); new IniLineParser(location).parseLine(l)
      }

    // toList reads every line now. parseInpStream closes its streams as soon as parse returns, so
    // a lazy iterator would be read too late.
    ParsedIni(parsedLines.toList)
  }

  /**
   * Parses the provided string lines.
   */
  def parseString(str: String): ParsedIni = parse(Source.fromString(str).getLines)("NA")

  /**
   * Parses the provided file.
   */
  def parseFile(f: File): ParsedIni = parseInpStream(new FileInputStream(f))(f.getCanonicalPath)

  /**
   * Parses the provided file.
   */
  def parseFile(f: String): ParsedIni = parseFile(new File(f))

  /**
   * Parses the provided resource.
   * @param r classpath resource.
   * @param clsLoader Optional clsLoader otherwise current thread's context clsloader will be used.
   * falling back to IniParser clsloader if context clsloader is null.
   */
  def parseResource(r: String, clsLoader: ClassLoader = null): ParsedIni = {
    val actualLoader = Option(clsLoader) orElse Option(Thread.currentThread().getContextClassLoader()) getOrElse (this.getClass.getClassLoader)

    val resStrm = actualLoader.getResourceAsStream(r)
    parseInpStream(resStrm)(r)
  }

  private def parseInpStream(inp: InputStream)(fname: String): ParsedIni = using(new BOMInputStream(inp, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE)) { strm =>
    val bom = strm.getBOM
    // The BOM bytes are not passed on from the stream, and they select the charset. Without a BOM,
    // UTF-8 is used.
    implicit val codec = if (bom != null) {
      Codec(bom.getCharsetName())
    } else {
      Codec("utf8")

    }
    using(Source.fromInputStream(strm)) {
      src => parse(src.getLines())(fname)
    }

  }

  /**
   * reduce throws when no argument is given. The inputs are merged from left to right with :+.
   */
  def concat(parsed: ParsedIni*) = parsed.reduce(_ :+ _)

  def parseFiles(files: File*) = concat(files map parseFile: _*)
}
