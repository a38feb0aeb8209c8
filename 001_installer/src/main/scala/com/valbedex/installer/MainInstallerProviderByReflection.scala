/*
 * Base for command-line installer entry points that builds the provider of type T reflectively,
 * with the ClassTag bound giving T's runtime class.
 */
package com.valbedex.installer

import scala.reflect.ClassTag

abstract class MainInstallerProviderByReflection[T <: InstallerProvider : ClassTag](val header: String, val executable: String, val version: String) extends CLIInstallerMain with CLIInfraInstaller with WithInstantiatorFactories {
  override def getInstallerProvider(cfg: InstallerConfiguration): InstallerProvider = {
    // A new instantiator is obtained and applied to cfg on each call; nothing is cached.
    val instantiator = byReflection[T]

    instantiator(cfg)
  }
}
