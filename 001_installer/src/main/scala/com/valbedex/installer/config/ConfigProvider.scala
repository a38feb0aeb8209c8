/*
 * Bundles installer configuration: a root property reader, image and work folders, and an implicit
 * process launcher.
 */
package com.valbedex.installer.config

import com.valbedex.installer.processlauncher.ProcessLauncher

import java.io.File

trait ConfigProvider {
  def rootProperties : PropertyReader
  def imageRootFolder : File
  final def getWorkFolder  = workFolder
  val workFolder : File
  implicit val processLauncher: ProcessLauncher
}
