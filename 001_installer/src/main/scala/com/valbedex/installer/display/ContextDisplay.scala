/*
 * Declares one contract: print an info message tied to a given step.
 */
package com.valbedex.installer.display

import com.valbedex.installer.step.Step

trait ContextDisplay{
  def printInfo(step: Step, message: String)

}
