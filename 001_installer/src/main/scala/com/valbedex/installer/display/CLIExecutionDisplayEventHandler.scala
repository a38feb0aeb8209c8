/*
 * Turns installer execution events into coloured, indented console output through a Display, which
 * defaults to DefaultDisplay. handleEvent tracks the image being installed in currentImage, and
 * the require checks mean StartImage and EndedImage must strictly alternate. StartMultistep opens
 * an indent level and FinishedMultistep closes it, so the sub-step output between them is nested
 * one level deeper. handleException prints the exception's message and root cause, and in verbose
 * mode also up to ten root-cause stack lines.
 */
package com.valbedex.installer.display

import com.valbedex.installer._
import com.valbedex.installer.common.ImageName
import com.valbedex.installer.step.{SkippedStep, FailedAssertion, PassedAssertion}

class CLIExecutionDisplayEventHandler(displayService: Display = DefaultDisplay, verbose: Boolean = false) extends EventHandler {
  /**
   * Holds null between images; the `_` initializer makes it null at construction.
   */
  var currentImage: ImageName = _

  override def handleEvent(event: Event): Unit = event match {

    case StartImage(im) =>
      // A second StartImage before EndedImage throws IllegalArgumentException, as does EndedImage
      // with no image started.
      require(currentImage == null)
      currentImage = im
      displayService.println(im.name + " " + im.version, Console.BOLD + Console.YELLOW)

    case EndedImage =>
      require(currentImage != null)
      currentImage = null

    case SetPath(s: String) =>
      displayService.endIndent()
      displayService.updateStackPath(s)

    case StartExcludedStep =>
      displayService.incIndex()

    case StartStep(step) =>
      displayService.incIndex()
      step match {
        case skipped: SkippedStep =>
          displayService.println("Skipping Step: " + skipped.name + "." + displayService.supportedVersions(skipped.aisVersion, skipped.rcmVersion))
        case _ =>
      }

    case StartMultistep(step) =>
      displayService.incIndex()
      // With one sub step this prints "There is (1 sub step)", and with three "There are (3 sub
      // steps)"; an unresolved multistep is shown in bold red instead of plain bold.
      displayService.println(s"Starting task: ${step.name}${step.postfixName}. There ${if (step.steps.size > 1) "are" else "is"} (${step.steps.size} sub step${if (step.steps.size > 1) "s" else ""}) in this task.",
        if (!step.isUnresolved) Console.BOLD else Console.BOLD + Console.RED)
      // Paired with endIndent in FinishedMultistep, so the indent depth follows multistep nesting.
      displayService.startIndent()

    case FinishedMultistep(step, status) =>
      displayService.endIndent()
      if (status.isSuccess) {
        displayService.println(s"Completed task: ${step.name}${step.postfixName}", Console.BOLD + Console.GREEN)
      } else {
        displayService.println(s"Aborted task: ${step.name}${step.postfixName} due to previous errors", Console.BOLD + Console.RED)
      }
    case StartPreCondition(step) =>
      displayService.printInfo(step, "evaluating preconditions")

    case FinishedPreCondition(step, r) =>
      // A passed precondition prints nothing, and only a FailedAssertion is reported along with
      // its message.
      r match {
        case failed: FailedAssertion =>
          displayService.printError(step, "evaluating preconditions failed (" + failed.msg + ")")
        case _ =>
      }

    case StartIfStepExecuted(step, beforeExecution) =>
      if (beforeExecution) {
        displayService.printInfo(step, "checking if step was already executed")
      } else {
        displayService.printInfo(step, "validating that step was executed successfully")
      }

    case StartExecuteStep(step) =>
      displayService.printInfo(step, "executing...                         ")

    case StartRecover(step) =>
      displayService.printInfo(step, Console.YELLOW + "starting rollback")

    case FinishedIfStepExecuted(step, r, beforeExecution) =>
      r match {
        case PassedAssertion =>
          if (beforeExecution) {
            displayService.printSuccess(step, "step was already executed, skipping  ")
          } else {
            displayService.printSuccess(step, "step was executed successfully                ")
          }
        case failed: FailedAssertion =>
          // A failed "already executed" check (beforeExecution = true) prints nothing; only a failed
          // post-execution validation is reported as an error.
          if (!beforeExecution) {
            displayService.printError(step, "step was not executed successfully (" + failed.msg + ")")
          }
        case _ =>
      }

    // Any other event, including ones this handler does not match, is ignored without output.
    case _ => // NOP

  }

  override def handleException(throwable: Throwable): Unit = {
    import org.apache.commons.lang.exception.ExceptionUtils
    val color = Console.BOLD + Console.RED
    displayService.println(s"Exception occurred: [${throwable.getMessage}]", color)
    displayService.println(s"Exception cause: [${ExceptionUtils.getRootCauseMessage(throwable)}]", color)

    if (verbose) {
      // take(10) keeps at most ten lines of the root cause's trace.
      val stack: Array[String] = ExceptionUtils.getRootCauseStackTrace(throwable).take(10)
      // The first line gets the "Stack :" prefix and the rest print unchanged; an empty trace
      // prints no stack lines at all.
      stack.headOption.map(line => displayService.println(s"Stack :$line", color))
      stack.drop(1).foreach(line => displayService.println(line, color))
    }
    displayService.println("please see log for details.", color)
  }

}
