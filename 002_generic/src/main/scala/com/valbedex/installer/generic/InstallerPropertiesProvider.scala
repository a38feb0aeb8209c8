/*
 * Wraps the provider's root properties, read under a given path prefix, as installer settings.
 */
package com.valbedex.installer.generic

import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.config.{ ConfigProvider, PropertyReader }
import com.valbedex.installer.db.DBProperties
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.step.Assertions

trait InstallerPropertiesProvider {
  self: ConfigProvider =>

  /**
   * Each call builds a fresh wrapper and needs an implicit ProcessLauncher where the trait is
   * mixed in.
   */
  def prefixedInstallerProps(prefix: Path) = new InstallerProperties(rootProperties.prefixed(prefix))

}

class InstallerProperties(val propReader: PropertyReader)(implicit processLauncher: ProcessLauncher) extends Assertions {

  /**
   * Lazy, so database settings are built once, on first use.
   */
  lazy val dbCommonDBProperties = new DBProperties(propReader)
}
