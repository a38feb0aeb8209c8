package com.valbedex.installer.taskcontrol

import java.io.{File, FileWriter}
import java.nio.charset.StandardCharsets.UTF_8

import com.valbedex.installer.step.{AssertionResult, Context, FailedAssertion, PassedAssertion, SingleStep}

import scala.io.Source

/**
 * Records the steps that were executed, one unique identifier a line, in the control file.
 */
class TaskControlManager(controlFile: File) {

  abstract class ControlledStep extends SingleStep {
    def doExecute(): Unit

    /** Runs the step and records it as done once it returned. */
    def execute(context: Context): Unit = {
      doExecute()
      markDone(this)
    }

    def isStepExecuted: Option[AssertionResult] =
      Some(if (isStepDone(this)) PassedAssertion else FailedAssertion("Not executed yet"))
  }

  private def doneSteps: Set[String] = synchronized {
    if (!controlFile.exists) Set.empty
    else {
      val src = Source.fromFile(controlFile, "UTF-8")
      try src.getLines().toSet finally src.close()
    }
  }

  def isStepDone(step: SingleStep): Boolean = doneSteps.contains(step.uniqueIdentifier)

  private def markDone(step: SingleStep): Unit = synchronized {
    if (!isStepDone(step)) {
      controlFile.getParentFile.mkdirs()
      val w = new FileWriter(controlFile, UTF_8, true)
      try w.write(step.uniqueIdentifier + System.lineSeparator) finally w.close()
    }
  }
}
