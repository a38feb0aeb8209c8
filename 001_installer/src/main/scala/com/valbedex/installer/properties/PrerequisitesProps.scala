/*
 * Names four prerequisite settings, minimum RCM and AIS versions and the patch previously
 * installed on each, and reads every one lazily from the PropertyReader, keyed by the
 * enumeration's string names.
 */
package com.valbedex.installer.properties

import com.valbedex.installer.config.PropertyReader
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.step.Assertions

/**
 * Each Value is given an explicit name, so toString yields the exact property key passed to
 * propOpt.
 */
object PrerequisitesPropsConstants extends Enumeration {
  val RcmMinimumVersion = Value("rcm_minimum_version")
  val AisMinimumVersion = Value("ais_minimum_version")
  val PrevRcmPatch = Value("previous_patch_installed_on_rcm")
  val PrevAisPatch = Value("previous_patch_installed_on_ais")
}

class PrerequisitesProps(propReader: PropertyReader)(implicit processLauncher: ProcessLauncher) extends Assertions {
  /**
   * Being lazy, each lookup hits propReader only on first access, and its result is then reused.
   */
  lazy val rcmMinimumVersionOpt = propReader.propOpt(PrerequisitesPropsConstants.RcmMinimumVersion.toString)
  lazy val aisMinimumVersionOpt = propReader.propOpt(PrerequisitesPropsConstants.AisMinimumVersion.toString)
  lazy val prevRcmPatchOpt = propReader.propOpt(PrerequisitesPropsConstants.PrevRcmPatch.toString)
  lazy val prevAisPatchOpt = propReader.propOpt(PrerequisitesPropsConstants.PrevAisPatch.toString)
}
