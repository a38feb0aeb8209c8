/*
 * Builds installer steps that run an arbitrary function under the mixing object's task controller.
 * A failure is rethrown with a message naming the step.
 */
package com.valbedex.installer.common

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.config.ConfigProvider
import com.valbedex.installer.step.{Assertions, PassedAssertion, Step}
import com.valbedex.installer.taskcontrol.WithTaskControl

import scala.util.Try

trait GenericStepsFactory {
  self: ConfigProvider with WithTaskControl =>

  def prefixedGenericStepsFactory() = new PrefixedGenericStepsFactory

  class PrefixedGenericStepsFactory extends ExceptionHandling {
    def mkGenericStep(stepName: String, executionFunction: () => AnyRef, isUnresolvedStep: Boolean = false)
    : Step = {
      // The controller is bound to a stable val so that its path-dependent ControlledStep type can
      // be instantiated.
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override val isUnresolved: Boolean = isUnresolvedStep

        override def doExecute(): Unit =
          // The function's result is discarded; get rethrows the decorated failure so the step
          // itself fails.
          Try(executionFunction()).decorate(s"Failed to execute step : '$name'").get

        // Empty recovery means every exception from doExecute propagates unhandled.
        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"Generic step: '$name'"

        override def name: String = stepName

        override def preCondition = PassedAssertion
      }
    }

  }

}
