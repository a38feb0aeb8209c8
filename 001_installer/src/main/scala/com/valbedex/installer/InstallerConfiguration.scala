/*
 * Immutable installer settings: a top-level record holds one command from the enumeration, plus
 * nested option groups for showing and installing, with each field defaulting to an empty, false
 * or unset value.
 */
package com.valbedex.installer

import java.io.File

import com.valbedex.installer.InstallerConfigurationCommand.InstallerCommand

case class ShowConfiguration(verbose:Boolean = false,  installCmd: Boolean = false,  upgradeCmd: Boolean = false,  propertiesCmd: Boolean = false)

/**
 * The File fields default to null rather than None, so code reading them must check for null
 * before use.
 */
case class InstallConfiguration(
    steps: List[String] = Nil,
    excludeSteps: List[String] = Nil,
    force: Boolean = false,
    logsPath: File = null,
    workFolderPath: File = null,
    confFolderPath: File = null,
    imageFolder: File = null,
    ignorePlatformPrereqs: Boolean = false,
    ignoreSolutionVersionPrereqs: Boolean = false,
    fromVersion: Option[String] = None,
    toVersion: Option[String] = None)

/**
 * args has no default, so every construction must supply it; command falls back to Help when
 * omitted.
 */
case class InstallerConfiguration(
    command: InstallerCommand = InstallerConfigurationCommand.Help,
    showConfiguration: ShowConfiguration = ShowConfiguration(),
    installConfiguration: InstallConfiguration = InstallConfiguration(),
    settingsFile: Option[File] = None,
    args :List[String])

object InstallerConfigurationCommand extends Enumeration {
  type InstallerCommand = Value

  val Show, Install, Upgrade, Help = Value
}
