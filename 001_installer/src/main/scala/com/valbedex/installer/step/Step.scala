package com.valbedex.installer.step

import java.io.File

import com.valbedex.installer.common.StringUtils
import com.valbedex.installer.display.Display

import scala.io.Source
import scala.util.Try

/**
 * A node of the installer's step tree.
 */
trait Step {
  def name: String

  /** `required` is the lowest platform version the step supports; `current` the one installed. */
  def aisVersion: PlatformVersions = PlatformVersions("", "")

  def rcmVersion: PlatformVersions = PlatformVersions("", "")

  /** An unresolved step is shown in red and fails when run. */
  def isUnresolved: Boolean = false

  /** Instructions, relative to the image folder, shown when the step is skipped. */
  def manualInstructionsFile: String = ""
}

case class PlatformVersions(current: String, required: String)

sealed trait StepMode

object StepMode {
  case object Install extends StepMode

  case object Upgrade extends StepMode
}

/**
 * The run mode with the AIS and RCM versions currently installed ("" when not needed).
 */
case class StepConfig(stepMode: StepMode, aisVersion: String, rcmVersion: String)

trait SingleStep extends Step {
  def preCondition: AssertionResult

  def isStepExecuted: Option[AssertionResult]

  def execute(context: Context): Unit

  def recover: PartialFunction[Throwable, Unit]

  def uniqueIdentifier: String
}

case class MultiStep(name: String,
                     steps: List[Step],
                     preProcessCommand: () => Unit = () => (),
                     override val isUnresolved: Boolean = false,
                     postfixName: String = "") extends Step

/**
 * A step chosen late, from the run mode and the platform versions; `Step.resolveStep` replaces it.
 */
trait ConfigurableStep extends Step {
  def get(stepConfig: StepConfig): Option[Step]

  def name: String = ""
}

/**
 * A step that the current platform version does not support; it is reported, not run.
 */
case class SkippedStep(name: String,
                       override val aisVersion: PlatformVersions,
                       override val rcmVersion: PlatformVersions,
                       override val manualInstructionsFile: String) extends Step

case object ExcludedStep extends Step {
  val name = ""
}

object Step {

  private def modeOnlyStep(step: => Step, mode: StepMode): ConfigurableStep = new ConfigurableStep {
    def get(stepConfig: StepConfig): Option[Step] = if (stepConfig.stepMode == mode) Some(step) else None
  }

  def installOnlyStep(step: => Step): ConfigurableStep = modeOnlyStep(step, StepMode.Install)

  def upgradeOnlyStep(step: => Step): ConfigurableStep = modeOnlyStep(step, StepMode.Upgrade)

  /**
   * The step itself when the installed AIS and RCM versions are known and at least the ones the
   * step requires; otherwise a SkippedStep that carries both versions.
   */
  def versionedStep(step: => Step): ConfigurableStep = new ConfigurableStep {
    def get(stepConfig: StepConfig): Option[Step] = {
      def older(current: String, required: String) =
        current.nonEmpty && required.nonEmpty && StringUtils.compareVersion(current, required) < 0
      val s = step
      if (older(stepConfig.aisVersion, s.aisVersion.required) || older(stepConfig.rcmVersion, s.rcmVersion.required))
        Some(SkippedStep(s.name, PlatformVersions(stepConfig.aisVersion, s.aisVersion.required),
          PlatformVersions(stepConfig.rcmVersion, s.rcmVersion.required), s.manualInstructionsFile))
      else Some(s)
    }
  }

  /**
   * Replaces every ConfigurableStep by what it gives for `stepConfig` (dropped when it gives
   * nothing) and drops the empty "Dummy" placeholders of tasks that have nothing to do.
   */
  def resolveStep(root: Step, stepConfig: StepConfig): Step = {
    def resolve(step: Step): Option[Step] = step match {
      case c: ConfigurableStep => c.get(stepConfig).flatMap(resolve)
      case m: MultiStep =>
        val children = m.steps.flatMap(resolve).filterNot {
          case MultiStep("Dummy", Nil, _, false, _) => true
          case _ => false
        }
        Some(MultiStep(m.name, children, m.preProcessCommand, m.isUnresolved, m.postfixName))
      case s => Some(s)
    }
    resolve(root).getOrElse(ExcludedStep)
  }

  /**
   * Prints, for each skipped step, its name and the instructions of its manualInstructionsFile
   * under the image folder.
   */
  def manualInstructions(skipped: List[SkippedStep], display: Display, imageFolder: File): Unit =
    skipped.foreach { s =>
      display.println(s"Manual instructions for skipped step: ${s.name}", Console.YELLOW)
      val file = new File(imageFolder, s.manualInstructionsFile)
      if (s.manualInstructionsFile.nonEmpty && file.isFile)
        Try(Source.fromFile(file, "UTF-8")).foreach { src =>
          try src.getLines().foreach(display.println(_)) finally src.close()
        }
    }
}
