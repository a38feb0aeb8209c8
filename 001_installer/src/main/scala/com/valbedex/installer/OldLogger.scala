/*
 * Wraps an SLF4J logger with error bookkeeping: both logError overloads append to one shared
 * buffer, while warnings, info and debug messages are only logged and never recorded.
 */
package com.valbedex.installer

import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
 * Old logger. Records logged errors so the highest error code can serve as the exit code.
 */
object OldLogger {
  lazy val logger = LoggerFactory.getLogger(getClass)

  case class ErrorLogEntry(code: Int, desc: String, t: Option[Throwable] = None) {
  }

  val errors: mutable.ArrayBuffer[ErrorLogEntry] = mutable.ArrayBuffer[ErrorLogEntry]()

  def hasErrors: Boolean = {
    errors.nonEmpty
  }

  def highestError: ErrorLogEntry = {
    // maxBy throws on an empty buffer, so check hasErrors first; with tied codes, the earliest
    // entry wins.
    errors.maxBy(error => error.code)
  }

  def logWarning(message: String): Unit = {
    logger.warn(message)
  }

  def logInfo(message: String): Unit = {
    logger.info(message)
  }

  def logDebug(message: => String): Unit = {
    // The message is by-name, so it is built only when debug logging is enabled.
    if (logger.isDebugEnabled) {
      logger.debug(message)
    }
  }

  /**
   * Without an explicit code the entry is recorded as 1.
   */
  def logError(t: Throwable, code: Int=1): Unit = {
    errors += ErrorLogEntry(code, t.getMessage, Some(t))
    logger.error(t.getMessage, t)
  }

  def logError(s: String, code: Int) {
    errors += ErrorLogEntry(code, s)
    logger.error(s)
  }

  /**
   * Errors with codes 1 and 3 give exit code 3; with no errors it is 0.
   */
  def exitCode = {
    if (hasErrors) highestError.code else 0
  }
}
