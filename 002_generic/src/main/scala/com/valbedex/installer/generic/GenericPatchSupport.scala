/*
 * Gives a CLIInfraInstaller a factory that wraps each configuration in a new ValbedexInstaller.
 */
package com.valbedex.installer.generic

import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter
import com.valbedex.installer.{ CLIInfraInstaller, InstallerConfiguration, InstallerProvider }

trait GenericPatchSupport { self: CLIInfraInstaller =>

  /**
   * The mixing class must define these implicits, which are in scope where the installer is built.
   */
  implicit val processLauncher: ProcessLauncher
  implicit val rcmVersionGetter: RCMVersionGetter

  def getPatchInstallerProvider(cfg: InstallerConfiguration): InstallerProvider = {
    new ValbedexInstaller(cfg)
  }
}
