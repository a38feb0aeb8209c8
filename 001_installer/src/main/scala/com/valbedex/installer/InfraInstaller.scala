/*
 * Contract for a command-line installer: it supplies a header, version, executable name and
 * providers of install and patch step trees, with default implicits that implementers may
 * override. Mixing in NoPatchSupport makes any patch request throw.
 */
package com.valbedex.installer

import com.valbedex.installer.config.ConfigProvider
import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter
import com.valbedex.installer.step.Step
import com.valbedex.installer.processlauncher.ProcessLauncher

trait CLIInfraInstaller {
  def header: String
  def version: String
  def executable: String
  /* default implicits */
  implicit def processLauncher: ProcessLauncher = ProcessLauncher.Implicits.default
  implicit def rcmVersionGetter: RCMVersionGetter = RCMVersionGetter.default
  def getInstallerProvider(cfg: InstallerConfiguration): InstallerProvider
  def getPatchInstallerProvider(cfg: InstallerConfiguration): InstallerProvider
}

object CLIInfraInstaller {
  trait NoPatchSupport {
    this: CLIInfraInstaller =>
    final def getPatchInstallerProvider(cfg: InstallerConfiguration): InstallerProvider = {
      throw new UnsupportedOperationException("This installer does not support patches.")
    }
  }
}

/**
 * Supplies configuration together with the root step from which installation starts.
 */
trait InstallerProvider extends ConfigProvider {
  def getRootStep: Step
}
