/*
 * Defines the events an installer run reports (path changes, image boundaries, and the start and
 * finish of steps, multisteps, preconditions, execution and recovery) plus a fan-out handler.
 * Producers call handleEvent or handleException on the composite, which forwards each call to its
 * registered listeners in turn.
 */
package com.valbedex.installer

import com.valbedex.installer.common.ImageName
import com.valbedex.installer.step.{AssertionResult, MultiStep, Step}

import scala.collection.mutable.ListBuffer

sealed trait Event

/**
 * The sealed subtraits split events by what they carry, a path or a step, so matches on them are
 * checked for completeness within this file.
 */
sealed trait EventWithPath extends Event {
  def path: String
}

sealed trait EventWithStep extends Event {
  def step: Step
}

case class SetPath(path: String) extends EventWithPath

case object StartExcludedStep extends Event

case class StartStep(step: Step) extends EventWithStep

case class FinishedStep(step: Step, status: AssertionResult) extends EventWithStep

case class StartMultistep(step: MultiStep) extends EventWithStep

case class FinishedMultistep(step: MultiStep, status: AssertionResult) extends EventWithStep

case class StartPreCondition(step: Step) extends EventWithStep

case class FinishedPreCondition(step: Step, preconditionResult: AssertionResult) extends EventWithStep

case class StartIfStepExecuted(step: Step, beforeExecution: Boolean) extends EventWithStep

case class FinishedIfStepExecuted(step: Step, postconditionResult: AssertionResult, beforeExecution: Boolean) extends EventWithStep

case class StartExecuteStep(step: Step) extends EventWithStep

case class FinishedExecuteStep(step: Step) extends EventWithStep

case class StartRecover(step: Step) extends EventWithStep

case class FinishedRecover(step: Step) extends EventWithStep

case class StartImage(imageName: ImageName) extends Event

case object EndedImage extends Event

trait EventHandler {
  def handleEvent(event: Event)

  def handleException(throwable: Throwable)
}

class MultipleListenerEventHandler extends EventHandler {
  val listeners: ListBuffer[EventHandler] = ListBuffer.empty

  /**
   * ListBuffer keeps duplicates, so a handler added twice gets each event twice, and -= removes
   * only its first occurrence.
   */
  def +=(eventCallback: EventHandler) = listeners += eventCallback

  def -=(eventCallback: EventHandler) = listeners -= eventCallback

  /**
   * Listeners run in insertion order; if one throws, the exception propagates and later listeners
   * miss this event.
   */
  override def handleEvent(event: Event): Unit = listeners.foreach(_.handleEvent(event))

  override def handleException(throwable: Throwable): Unit = listeners.foreach(_.handleException(throwable))
}
