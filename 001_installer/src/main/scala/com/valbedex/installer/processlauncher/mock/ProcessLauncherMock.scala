/*
 * Stands in for a process launcher in tests: each runProcess call is recorded as a ProcessDef and
 * then handed, with its output handler, to a caller-supplied assertion. The auxiliary constructors
 * adapt narrower assertions, such as ones taking only the definition or only the space-joined
 * arguments. Afterwards, processes returns every recorded definition in call order. asLinux gives
 * a view that records through this same mock while always choosing the Linux branch.
 */
package com.valbedex.installer.processlauncher.mock

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher}

import scala.reflect.ClassTag
import scala.util.Try

object ProcessLauncherMock {

  case class ProcessDef(command: String, params: ParametersList, directory: File, envParams: Map[String, String]) {
    /**
     * Joins the parameters with single spaces, so a list of "-x" and "out" becomes "-x out".
     */
    def concatenatedArgs =
      params.getParamsList.mkString(" ")
  }

}

class ProcessLauncherMock(assertion: (ProcessLauncherMock.ProcessDef, OutputHandler) => Unit = (_, _) => ())(implicit ct: ClassTag[(ProcessLauncherMock.ProcessDef, OutputHandler) => Unit]) extends ProcessLauncher with ExceptionHandling {

  def this(assertion: ProcessLauncherMock.ProcessDef => Unit)(implicit ct: ClassTag[ProcessLauncherMock.ProcessDef => Unit]) = this((x: ProcessLauncherMock.ProcessDef, _: OutputHandler) => assertion(x))

  def this(assertion: (String, OutputHandler) => Unit) =
    this((pd: ProcessLauncherMock.ProcessDef, oh: OutputHandler) => assertion(pd.concatenatedArgs, oh))

  def this(assertion: String => Unit) =
    this((pd: ProcessLauncherMock.ProcessDef, _: OutputHandler) => assertion(pd.concatenatedArgs))(implicitly)

  import ProcessLauncherMock.ProcessDef

  private val launchedProcesses = List.newBuilder[ProcessDef]

  override def runProcess(command: String, params: ParametersList, directory: File, outputHandler: OutputHandler, waitFor: Boolean, envParams: Map[String, String], validError: (Int, String) = (0, "")): Unit = {
    val procDef = ProcessDef(command, params, directory, envParams)
    launchedProcesses += procDef
    // The definition is recorded before the assertion runs, so a call whose assertion fails still
    // appears in processes; get rethrows the decorated failure.
    Try(assertion(procDef, outputHandler)).decorate(s"assertion failed for $procDef").get
  }

  def processes: List[ProcessDef] =
    launchedProcesses.result()

  // Records processes through this mock and always takes the Linux branch
  def asLinux: ProcessLauncher = {
    val self = this
    new ProcessLauncher {
      override def runProcess(command: String, params: ParametersList, directory: File, outputHandler: OutputHandler, waitFor: Boolean, envParams: Map[String, String], validError: (Int, String)) =
        // validError is not forwarded, so the mock's default applies.
        self.runProcess(command, params, directory, outputHandler, waitFor, envParams)

      override def doForWindowsOrLinux[T](forWindows: => T, forLinux: => T): T = forLinux
    }
  }
}
