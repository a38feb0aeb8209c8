/*
 * Turns installer events into console lines through a Display, which defaults to DefaultDisplay.
 * Step and multistep starts print a header line, in bold red when the step is unresolved, and
 * image starts print name and version in yellow. A multistep start opens an indent that
 * FinishedMultistep closes, while SetPath also closes one before updating the stack path.
 */
package com.valbedex.installer.display

import com.valbedex.installer._
import com.valbedex.installer.step.{AssertionResult, PlatformVersions, Step}

import org.apache.maven.artifact.versioning.ComparableVersion

class CLIShowDisplayEventHandler(displayService:Display = DefaultDisplay) extends EventHandler{
  def handleEvent(event: Event) {
    event match{
      case SetPath(path: String) =>
        displayService.endIndent()
        displayService.updateStackPath(path)

      case StartExcludedStep =>
        displayService.incIndex()

      case StartStep(step: Step) =>
        displayService.incIndex()
        val displayString: String = s"Step: ${step.name}${displayService.supportedVersions(step.aisVersion, step.rcmVersion)}"
        if(step.isUnresolved){
          displayService.println(displayString, Console.BOLD + Console.RED)
        }else{
          displayService.println(displayString)
        }

      // Finished steps and ended images produce no output.
      case FinishedStep(step: Step, status: AssertionResult) =>

      case StartMultistep(step) =>
        displayService.incIndex()
        // Empty requirements are dropped and the rest compared as Maven versions, so sub steps
        // requiring 1.9 and 1.10 give 1.9; with none left the minimum is an empty string.
        val aisVersionList = step.steps.map {_.aisVersion.required}.filter(!_.isEmpty).map {new ComparableVersion(_)}
        val minAisVersion = if(aisVersionList.isEmpty) "" else aisVersionList.min.toString
        val rcmVersionList = step.steps.map {_.rcmVersion.required}.filter(!_.isEmpty).map {new ComparableVersion(_)}
        val minRcmVersion = if(rcmVersionList.isEmpty) "" else rcmVersionList.min.toString
        val taskName = s"${step.name}${step.postfixName}"
        // More than one sub step gets plural wording; zero or one takes the singular branch.
        val str: String = if (step.steps.length > 1)
          s"Task: ${taskName}. There are ${step.steps.length} sub steps in this task." +
            s"${displayService.supportedVersions(PlatformVersions("", minAisVersion), PlatformVersions("", minRcmVersion))}"
        else
          s"Task: ${taskName}. There is ${step.steps.length} sub step in this task." +
            s"${displayService.supportedVersions(PlatformVersions("", minAisVersion), PlatformVersions("", minRcmVersion))}"
        displayService.println(str, if (step.isUnresolved) Console.BOLD + Console.RED else Console.BOLD)
        displayService.startIndent()

      case FinishedMultistep(_, _) =>
        displayService.endIndent()

      case StartImage(imageName)=>
        displayService.println(s"${imageName.name} ${imageName.version}", Console.BOLD + Console.YELLOW)

      case EndedImage =>

      // Any other event is printed in red with its string form.
      case _ =>
        displayService.println("Exception :found event" + event, Console.BOLD + Console.RED)
    }
  }

  def handleException(throwable: Throwable) {
    displayService.println(s"Exception occurred: [${throwable.getMessage}] please see log for details.", Console.MAGENTA)
  }
}
