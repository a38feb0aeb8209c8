/*
 * Derives the image root and work folders from the installer configuration returned by cfg.
 */
package com.valbedex.installer

import java.io.File

import com.valbedex.installer.config.ConfigProvider

trait InstallerCfgBasedPathProvider extends ConfigProvider {

  def cfg: InstallerConfiguration

  final def imageRootFolder: File = cfg.installConfiguration.imageFolder
  /**
   * As a val, this is read once while the trait initializes, so cfg must already return a value
   * then; imageRootFolder instead re-reads cfg on every call.
   */
  final val workFolder: File = cfg.installConfiguration.workFolderPath
}
