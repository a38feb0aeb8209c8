/*
 * Turns installer events into log lines: image, step and task progress goes to the user-facing
 * logger, while precondition, execution-check and execution detail goes to the technical logger.
 * It tracks the image being installed between StartImage and EndedImage, and labels each step with
 * the display's current step index. Exceptions are logged as message and root cause for the user,
 * and with the full stack trace in the technical log.
 */
package com.valbedex.installer.logging

import com.valbedex.installer._
import com.valbedex.installer.common.ImageName
import com.valbedex.installer.display.Display
import com.valbedex.installer.step._
import org.apache.commons.lang.exception.ExceptionUtils

class LoggingEventHandler(display: Display) extends EventHandler {

  import InstallerLoggerProvider._

  val logger = defaultLogger
  val techLogger = InstallerLoggerProvider.techLogger

  /**
   * Null when no image is in progress; set only by StartImage and cleared by EndedImage.
   */
  var currentImage: ImageName = null

  override def handleEvent(event: Event) {
    event match {
      case StartImage(im) =>
        // Images must not nest: a second StartImage before EndedImage fails with
        // IllegalArgumentException.
        require(currentImage == null)
        currentImage = im
        logger.info("Started installing image: " + im.name + " " + im.version)
      case EndedImage =>
        require(currentImage != null)
        logger.info("Finished installing image: " + currentImage.name + " " + currentImage.version)
        currentImage = null
      // Skipped steps must be matched before the general StartStep case, which would otherwise
      // catch them too.
      case StartStep(step: SkippedStep) =>
        logger.info(s"Skipping Step: [${numberedStepName(event)}]." + display.supportedVersionsForLog(step.aisVersion, step.rcmVersion))
      case StartStep(step) =>
        logger.info(s"step: [${numberedStepName(event)}] started")
      case FinishedStep(step, status) =>
        if (status.isSuccess)
          logger.info(s"step: [${numberedStepName(event)}] finished")
        else
          logger.error(s"step: [${numberedStepName(event)}] failed")
      case StartMultistep(step) =>
        // Pluralises by count: 1 gives "There is (1 sub step)", 3 gives "There are (3 sub steps)".
        logger.info(s"Starting task: ${numberedStepName(event)}. There ${if (step.steps.size > 1) "are" else "is"} " +
          s"(${step.steps.size} sub step${if (step.steps.size > 1) "s" else ""}) in this task.")
      case FinishedMultistep(step, status) =>
        if (status.isSuccess)
          logger.info(s"Completed task: ${numberedStepName(event)}")
        else
          logger.error(s"Aborted task: ${numberedStepName(event)} due to previous errors")
      case StartPreCondition(step) =>
        techLogger.info(s"step: [${numberedStepName(event)}] evaluating preconditions")
      case FinishedPreCondition(step, result) => result match {
        case PassedAssertion => techLogger.info(s"step: [${numberedStepName(event)}] precondition evaluation finished successfully")
        case FailedAssertion(msg) => techLogger.error(s"evaluating preconditions failed ($msg)")
      }
      case StartIfStepExecuted(step, beforeExecution) =>
        if (beforeExecution) techLogger.info(s"step: [${numberedStepName(event)}] checking if step was already executed")
        else techLogger.info(s"step: [${numberedStepName(event)}] validating that step was executed successfully")
      // Only three outcomes are logged; a failed assertion with beforeExecution true falls to the
      // default case and logs nothing.
      case FinishedIfStepExecuted(step, result, beforeExecution) => (result, beforeExecution) match {
        case (PassedAssertion, true) => techLogger.info(s"step: [${numberedStepName(event)}] step was already executed, skipping")
        case (PassedAssertion, false) => techLogger.info(s"step: [${numberedStepName(event)}] step was executed successfully")
        case (FailedAssertion(msg), false) => techLogger.error(s"step: [${numberedStepName(event)}] step was not executed successfully ($msg)")
        case _ => // do nothing
      }
      case StartExecuteStep(step) => techLogger.info(s"step: [${numberedStepName(event)}] started execution")
      case FinishedExecuteStep(step) => techLogger.info(s"step: [${numberedStepName(event)}] finished execution")
      case _ => // do nothing
    }
  }

  override def handleException(throwable: Throwable) {
    logger.error("Exception occurred: [" + throwable.getMessage + "]")
    // getRootCauseMessage reports the innermost cause, which can differ from the top-level message
    // above.
    logger.error("Exception cause: [" + ExceptionUtils.getRootCauseMessage(throwable) + "]")
    techLogger.error(s"Exception was thrown: ${throwable.getMessage}", throwable)
  }

  /**
   * Callers must pass an event that is an EventWithStep, since the cast throws ClassCastException
   * otherwise; multisteps also get postfixName appended to the name.
   */
  private def numberedStepName(event: Event): String = {
    event.asInstanceOf[EventWithStep].step match {
      case step: MultiStep =>
        s"${display.stepIndex} ${step.name}${step.postfixName}"
      case step =>
        s"${display.stepIndex} ${step.name}"
    }
  }
}
