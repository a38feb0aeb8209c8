/*
 * Gives installer contexts a default logger from InstallerLoggerProvider, while implementers must
 * supply the display.
 */
package com.valbedex.installer.step

import com.valbedex.installer.display.ContextDisplay
import com.valbedex.installer.logging.InstallerLoggerProvider
import org.slf4j.Logger

trait Context {
  val logger: Logger = InstallerLoggerProvider.defaultLogger
  val display: ContextDisplay

}
