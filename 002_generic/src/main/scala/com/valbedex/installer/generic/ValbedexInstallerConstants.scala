/*
 * Fixed names and the output stream for the installer.
 */
package com.valbedex.installer.generic

object ValbedexInstallerConstants {
  val executable = "valbedex-installer"
  val header = "Valbedex Installer"
  /**
   * Captured when the object initializes, so a later System.setOut does not change it.
   */
  val printStream: java.io.PrintStream = System.out
  val taskControlFile = "InstControlFile.log"

  val DBScripts = "DB_Scripts"
  val GraphDBScripts = "Graph_DB_Scripts"
  val DebeziumConnectors = "Debezium_Connectors"
  val ConfigurationFiles = "Configuration_Files"
}
