/*
 * Turns an SLF4J Logger into an OutputStream that sends each newline-terminated line as one log
 * call at a fixed level, and pairs INFO and ERROR instances as PrintStreams for output and error
 * redirection.
 */
package com.valbedex.installer.utils

import java.io.{ByteArrayOutputStream, OutputStream, PrintStream}

import org.slf4j.Logger

object LogLevel extends Enumeration {
  type LogLevelType = Value
  val TRACE, DEBUG, INFO, WARN, ERROR = Value
}
case class LoggingPrintStream(logger:Logger, level:LogLevel.LogLevelType) extends OutputStream {
  /**
   * Builds fresh streams fixed at INFO and ERROR, whatever this instance's level is.
   */
  def asRedirections:(PrintStream,PrintStream) =
    (new PrintStream( LoggingPrintStream(logger, LogLevel.INFO)),
      new PrintStream( LoggingPrintStream(logger, LogLevel.ERROR)))

  def unupply(logPrintStream: LoggingPrintStream):(PrintStream, PrintStream) = asRedirections
  final private val baos = new ByteArrayOutputStream(1000)
  // Buffers bytes until a newline, then logs the buffered line at this stream's level
  override def write(b: Int): Unit = {
    if (b == '\n') {
      // The newline byte is never buffered, so the logged line excludes it; toString decodes with
      // the platform default charset.
      val line = baos.toString
      baos.reset()
      level match {
        case LogLevel.TRACE => logger.trace(line)
        case LogLevel.DEBUG => logger.debug(line)
        case LogLevel.ERROR => logger.error(line)
        case LogLevel.INFO  => logger.info(line)
        case LogLevel.WARN  => logger.warn(line)
      }
    }
    else baos.write(b)
  }
}
