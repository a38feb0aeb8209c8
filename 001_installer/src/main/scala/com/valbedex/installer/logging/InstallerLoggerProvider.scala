/*
 * Exposes a user-facing and a technical slf4j logger, and reconfigures Logback from the classpath
 * logback.xml with a logsPath property naming the chosen log directory.
 */
package com.valbedex.installer.logging

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import java.io.File
import org.slf4j.{Logger, LoggerFactory}

object InstallerLoggerProvider {

  //user facing logger
  val defaultLogger: Logger = LoggerFactory.getLogger("com.valbedex.installer.Installer.UserFacing")
  //technical logger
  val techLogger: Logger = LoggerFactory.getLogger("com.valbedex.installer.Installer.Tech")

  /**
   * Configures the logging destination according to the provided path.
   * @param logPath logs destination
   */
  def setLoggingPath(logPath: File) {

    val res = InstallerLoggerProvider.getClass.getResourceAsStream("/logback.xml")
    val lc: LoggerContext = LoggerFactory.getILoggerFactory().asInstanceOf[LoggerContext]
    val configurator = new JoranConfigurator()
    configurator.setContext(lc)
    lc.reset()
    // Set after reset, which clears context properties, so the configuration can resolve logsPath.
    lc.putProperty("logsPath", logPath.getCanonicalPath)
    // The stream is closed even when configuration fails.
    try configurator.doConfigure(res) finally res.close()
  }
}
