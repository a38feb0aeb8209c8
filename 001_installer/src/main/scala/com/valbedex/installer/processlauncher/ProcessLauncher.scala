/*
 * Launches external OS commands and scripts for the installer, sends their output to pluggable
 * handlers and fails on unaccepted exit codes. ProcessLauncher builds commands such as Windows or
 * bash wrappers, utility paths, Tomcat setenv files and URL polling, and sends every launch
 * through runBatch to the abstract runProcess. ProcessLauncherImpl implements runProcess with
 * scala.sys.process, chaining the tech-log handler, the caller's handler and a bounded queue of
 * recent lines used for the failure report. SingleParameter and ParametersList carry arguments so
 * hidden values print masked while the real values reach the process. DBUpgrade builds dbupgrade
 * argument lists on the same launcher.
 */
package com.valbedex.installer.processlauncher

import java.io.{File, FileNotFoundException}
import java.net.{ConnectException, URL}
import java.util.concurrent.{TimeUnit, Executors}

import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.logging.InstallerLoggerProvider
import dispatch.Defaults
import org.apache.commons.lang3.{SystemUtils, StringUtils}
import org.slf4j.Logger

import scala.collection.mutable
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.sys.process._
import scala.util.Try

/**
 * Holds all operations we want to preform on OS processes
 */

object InstallerImplicits {
  import org.apache.maven.artifact.versioning.ComparableVersion

  /**
   * Builds a Maven ComparableVersion, which compares segment by segment numerically, so with
   * VersionOrdered in scope Version("1.10") > Version("1.9") is true.
   */
  object Version{
    def apply(version: String): ComparableVersion = new ComparableVersion(version)
  }

  implicit class VersionOrdered(val cv:ComparableVersion) extends AnyVal with Ordered[ComparableVersion] {
    override def compare(that: ComparableVersion): Int = cv.compareTo(that)
  }
}

trait OutputHandler {
  def handleStdout(line:String)
  def handleStderr(line:String)

  /**
   * Feeds every line to this handler first and then to otherHandler; chains nest, so
   * a.chain(b).chain(c) calls a, b, then c.
   */
  final def chain(otherHandler:OutputHandler):OutputHandler = new OutputHandler {
    def handleStdout(line:String) {
      OutputHandler.this.handleStdout(line)
      otherHandler.handleStdout(line)
    }
    def handleStderr(line:String) {
      OutputHandler.this.handleStderr(line)
      otherHandler.handleStderr(line)
    }
  }
}

object OutputHandler {
  val nop:OutputHandler = new OutputHandler {
    def handleStdout(line:String) {}
    def handleStderr(line:String) {}
  }

  def fromOps(stdoutHandler:(String) => Unit, stderrHandler:(String) => Unit):OutputHandler = new OutputHandler {
    def handleStdout(line:String) {
      stdoutHandler(line)
    }

    def handleStderr(line:String) {
      stderrHandler(line)
    }
  }

  def handleStdout(stdoutHandler:(String) => Unit):OutputHandler = fromOps(stdoutHandler, (x:String) => Unit)

  /**
   * Appends each stdout line as given with no separator; lines from ProcessLauncherImpl already
   * end in a newline.
   */
  def accumulateStdout(strBuilder:StringBuilder):OutputHandler = handleStdout((x:String) => strBuilder.append(x))
  /**
   * Read the builder only after the process has finished, as getBatchResult does.
   */
  def accumulateStdout: (StringBuilder, OutputHandler) = {
    val bldr = new mutable.StringBuilder()
    val handler = accumulateStdout(bldr)
    (bldr, handler)
  }

  def handleStdErrAndOut(stdoutHandler:(String) => Unit,
                         stderrHandler:(String) => Unit):OutputHandler =
    fromOps(stdoutHandler, stderrHandler)

  def accumulateStdErrAndOut(queue:mutable.Queue[(String, String)]):OutputHandler = {
    // keeps only the most recent lines, tagged with the stream they came from
    def enqueue(source:String):(String) => Unit = {
      case line: String =>
        // The check runs before the enqueue, so the queue holds at most 21 entries. Older output
        // is dropped from the failure report. Stdout and stderr lines come from two threads.
        queue.synchronized {
          if (queue.size > 20) queue.dequeue()
          queue.enqueue((source, line))
        }
    }
    handleStdErrAndOut(enqueue("STDOUT"),
      enqueue("STDERR"))
  }
  /**
   * runProcess creates one of these per launch, so the failure report and the validError check see
   * only that process's output.
   */
  def accumulateStdErrAndOut: (mutable.Queue[(String, String)], OutputHandler) = {
    val queue = new mutable.Queue[(String, String)]()
    val handler = accumulateStdErrAndOut(queue)
    (queue, handler)
  }

  /**
   * One shared handler that tags each non-blank line with its stream; runProcess chains it first
   * for every launch.
   */
  val redirectToTechLog:OutputHandler = {
    def logOutput(strmName:String)(logStr:String) {

      // don't print out empty lines to the tech log
      val trimmed = logStr.trim()
      if (!trimmed.isEmpty)
        InstallerLoggerProvider.techLogger.info("[{}] {}", strmName: Any, trimmed: Any)
    }
    OutputHandler.fromOps(logOutput("STDOUT"), logOutput("STDERR"))
  }
}

object ProcessLauncher {
  val defaultProcessLauncher = new ProcessLauncherImpl
  object Implicits {implicit val default = defaultProcessLauncher}
}

trait ProcessLauncher {
  protected val logger: Logger = InstallerLoggerProvider.techLogger
  import org.apache.maven.artifact.versioning.ComparableVersion

  /**
   * Negative, zero or positive as v1 sorts before, equal to or after v2; under Maven rules "1.0"
   * and "1" compare equal.
   */
  def compareVersion(v1: String, v2: String)(implicit order: Ordering[ComparableVersion]): Int = {
    order.compare(new ComparableVersion(v1), new ComparableVersion(v2))
  }

  def startAis(serverPath: String, instanceName: String) {
    opAis(serverPath, instanceName, "start")
  }

  def stopAis(serverPath: String, instanceName: String) {
    opAis(serverPath, instanceName, "stop")
  }

  /**
   * Runs instances_manager from serverPath/instances_manager with arguments "..", the operation,
   * "--name" and the instance name, waiting for it to end; a missing folder fails the assert
   * before anything is launched.
   */
  private def opAis(serverPath: String, instanceName: String, operation: String) {
    val executable: String = if (SystemUtils.IS_OS_WINDOWS) "instances_manager" else "./instances_manager"
    val folder = new File(serverPath + "/instances_manager")
    assert(folder.exists())

    this.runBatch(executable, folder,
      ParametersList(List(
        SingleParameter(".."),
        SingleParameter(operation),
        SingleParameter("--name"),
        SingleParameter(instanceName))))
  }

  /**
   * cancel() is seen only by waitForURL's half-second poll, so the wait can continue for up to
   * about 500 ms or until a running attempt returns.
   */
  class CancellationToken(var isCancelled: Boolean = false) {
    def cancel() {
      this.isCancelled = true
    }
  }

  /**
   * Polls url every 500 ms after a 1 s delay until a get returns without throwing, duration
   * elapses or the token is cancelled, and returns true only on success. The three tasks share one
   * single-threaded scheduler; any of them ends the wait by shutting it down. Example: duration 60
   * s and connectionExceptionTimeout 10 s against a refusing port gives false after roughly 10 s,
   * while any other Throwable is ignored and polling repeats.
   */
  def waitForURL(url: String, duration: FiniteDuration, connectionExceptionTimeout: FiniteDuration = null, cancellationToken: CancellationToken = null): Boolean = {
    import com.valbedex.installer.utils.implicits.URLOpsImplicits._

    var success = false

    val scheduler = Executors.newSingleThreadScheduledExecutor()

    // Hard deadline; on the single thread it runs only between attempts.
    val timeout = scheduler.schedule(new Runnable {
      def run() {
        scheduler.shutdownNow
      }
    }, duration.length, duration.unit)

    val startTime = System.currentTimeMillis()
    // A null token means the wait cannot be cancelled.
    scheduler.scheduleAtFixedRate(new Runnable {
      def run() {
        if (cancellationToken != null && cancellationToken.isCancelled) {
          timeout.cancel(true)
          scheduler.shutdownNow
        }
      }
    }, 500, 500, TimeUnit.MILLISECONDS)

    scheduler.scheduleWithFixedDelay(
      new Runnable {
        def run() {
          try {
            new URL(url).get
            success = true
            timeout.cancel(true)
            scheduler.shutdownNow
          } catch {
            case e: ConnectException => {
              // A null connectionExceptionTimeout means refused connections are retried until the
              // deadline. The rethrow only stores the exception in this task's future and stops
              // its repetition, so the caller gets false.
              if (connectionExceptionTimeout != null && System.currentTimeMillis() - startTime > connectionExceptionTimeout.toMillis) {
                timeout.cancel(true)
                scheduler.shutdownNow
                throw e
              }
            }
            case _: Throwable => // Ignore
          }
        }
      }, 1000, 500, TimeUnit.MILLISECONDS)
    // Also bounded by duration, so the call returns by then even while an attempt is still
    // running.
    scheduler.awaitTermination(duration.length, duration.unit)
    success
  }

  /**
   * Both arguments are by-name, so only the current OS's branch is evaluated; IS_OS_UNIX also
   * covers macOS and other Unix systems, which take the Linux branch.
   */
  def doForWindowsOrLinux[T](forWindows: => T, forLinux: => T): T = {
    if (SystemUtils.IS_OS_WINDOWS)
      forWindows
    else if (SystemUtils.IS_OS_UNIX)
      forLinux
    else
      throw new UnsupportedOperationException(s"OS ${SystemUtils.OS_NAME} Is not supported")
  }
  def getBatchExtension = doForWindowsOrLinux("bat", "sh")

  /**
   * Replaces bin/setenv.bat or bin/setenv.sh under tomcatPath with one line per entry, in the
   * map's iteration order; Map("CATALINA_OPTS" -> "-Xmx1g") becomes set CATALINA_OPTS=-Xmx1g on
   * Windows and export CATALINA_OPTS="-Xmx1g" on Unix.
   */
  def  configureTomcat(tomcatPath: String, params: Map[String, String]) {
    val binFolder: File = new File(tomcatPath, "bin")
    binFolder.mkdirs()
    val (envFile: File, lines: Iterable[String]) = {
      if (SystemUtils.IS_OS_WINDOWS)
        (new File(binFolder, "setenv.bat"), params.map { case (k: String, v: String) => "set " + k + "=" + v })
      else if (SystemUtils.IS_OS_UNIX)
        (new File(binFolder, "setenv.sh"), params.map { case (k: String, v: String) => "export " + k + "=\"" + v + "\"" })
      else
        throw new UnsupportedOperationException(s"OS ${SystemUtils.OS_NAME} Is not supported")
    }

    envFile.overwrite(lines.mkString(System.getProperty("line.separator")))

    // Each step is verified; a failure surfaces as FileNotFoundException naming the canonical
    // path.
    if (!envFile.exists()) throw new FileNotFoundException("Could not create: " + envFile.getCanonicalPath)
    envFile.setReadable(true)
    if (!envFile.canRead) throw new FileNotFoundException("Could not mark as readable: " + envFile.getCanonicalPath)
    envFile.setExecutable(true)
    if (!envFile.canExecute) throw new FileNotFoundException("Could not mark as executable: " + envFile.getCanonicalPath)
  }

  /**
   *
   * @param command the command to execute
   * @param params additional parameters that the tool should be invoked with
   * @param directory the directory to run the utility from
   * @param waitFor true in case the method should not return until the process finishes
   */
  def runProcess(command:String,
                 params:ParametersList,
                 directory:File=new File("."),
                 outputHandler: OutputHandler,
                 waitFor:Boolean=true,
                 envParams: Map[String,String] = Map.empty, validError: (Int, String) = (0,"")):Unit

  /**
   * Blocks until the command ends and returns its stdout, one newline after each line; stderr
   * reaches only the tech log. With ProcessLauncherImpl a non-zero exit throws before anything is
   * returned.
   */
  def getBatchResult(command:String,
                     params:ParametersList,
                     directory:File=new File("."),
                     envParams: Map[String,String] = Map.empty) = {
    val (bldr, handler) = OutputHandler.accumulateStdout
    runBatch(command, directory, params, handler, true, envParams)
    bldr.toString()
  }

  /**
   * executes a batch file in an OS independent way (differentiation between linux and windows)
   *
   * @param commandWithoutParams the command to execute, without its parameters
   * @param directory the directory to run the utility from
   * @param additionalParamsAsList additional parameters that the tool should be invoked with.
   *                               each item in the list is treated as a single parameter. this allows for invoking the process with spaces in params
   * @param waitFor true in case the method should not return until the process finishes
   * @param outputHandler handler for output (std/err) that comes from process
   */
  def runBatch(commandWithoutParams: String,
               directory: File = new File("."),
               additionalParamsAsList: ParametersList,
               outputHandler: OutputHandler = OutputHandler.nop,
               waitFor: Boolean = true,
               envParams: Map[String, String] = Map.empty,
               validError: (Int, String) = (0,"")) {
    // Example: command setup with parameters a and "b c" runs cmd "/c" "setup" "a" "b c" on
    // Windows, each argument quoted so spaces survive cmd's parsing, and on Unix /bin/bash -c
    // '${0} ${1+"$@"}' setup a "b c", where bash binds setup to $0 and passes the rest as "$@".
    val cmdWithParams: ParametersList = additionalParamsAsList.prependString(commandWithoutParams)
    doForWindowsOrLinux(
      forWindows = {
        runProcess("cmd", cmdWithParams.prependString("/c").wrapParamsList, directory, outputHandler, waitFor, envParams, validError)
      }, forLinux = {
        val params1 = cmdWithParams.prependString("${0} ${1+\"$@\"}")
        val params2 = params1.prependString("-c")
        runProcess("/bin/bash", params2, directory, outputHandler, waitFor, envParams, validError)
    })
  }

  /**
   * executes a utility from a given folder while taking care to invoke the batch file relative to the folder
   * @param basePath the folder in which the utility exist
   * @param commandNameNoExtension name of the utility without any file extension
   * @param params additional parameters that the tool should be invoked with.
   *                               each item in the list is treated as a single parameter. this allows for invoking the process with spaces in params
   */
  def executeUtility(basePath: File, commandNameNoExtension: String, params: ParametersList, outputHandler: OutputHandler = OutputHandler.nop) {
    // The "./" prefix makes the Unix shell run the script found in basePath instead of searching
    // PATH; "dbupgrade" becomes ./dbupgrade.sh or dbupgrade.bat.
    val (pre,ext) = doForWindowsOrLinux(("","bat"),("./", "sh"))
    val command = pre + commandNameNoExtension + "." + ext

    this.runBatch(command, basePath, params, outputHandler)
  }

  /**
   * On Windows the by-name throw is the branch that runs.
   */
  def linuxDistributionName:String = {
    doForWindowsOrLinux(
      throw new UnsupportedOperationException("Not relevant for Windows")
      , {
        val result = getBatchResult("lsb_release", ParametersList(List(SingleParameter("-a"))))
        // "" when the marker is absent. Otherwise the rest of its line, trimmed. Example:
        // "Distributor ID:\tUbuntu\nRelease:..." gives "Ubuntu".
        StringUtils.substringBefore(StringUtils.substringAfter(result, "Distributor ID:"), "\n").trim
      })
  }
}

class ProcessLauncherImpl extends ProcessLauncher {

  def runProcess(command:String,
                 params:ParametersList,
                 directory:File = new File("."),
                 outputHandler: OutputHandler,
                 waitFor: Boolean = true,
                 envParams: Map[String,String] = Map.empty,
                 validError: (Int, String) = (0,"")) {

    // Only for logging: keys containing "password" in any letter case get asterisks, while the
    // real values still go to the process.
    var maskedEnvParams = Map.empty[String,String]

    for (element <- envParams) {
      if (element._1.toLowerCase().contains("password")) {
        maskedEnvParams = maskedEnvParams + (element._1->"*****************")
      } else {
        maskedEnvParams = maskedEnvParams + element
      }
    }

    logger.info("+runProcess: cmd={},\nparams={}, directory={}, waitFor={},envParams={}", Seq[AnyRef](command,directory,params.printParamsList,Boolean.box(waitFor),maskedEnvParams): _*)

    // JAVA_OPTS is set empty when the mask property is on, then the caller's entries follow and
    // win on a clash because ++ keeps the right-hand value. get rethrows if the property was
    // unreadable or not a boolean.
    val bldr = mkProcess(command, params, directory, ProcessLauncherImpl.javaOptsMask.get ++ envParams)

    val (errQueue, errHandler) = OutputHandler.accumulateStdErrAndOut
    val finalOutputHandler = OutputHandler.redirectToTechLog.chain(outputHandler).chain(errHandler)

    // Each line gets a newline appended and then passes through the chain: tech log, caller
    // handler, error queue.
    val procLogger = ProcessLogger(
      (s: String) => finalOutputHandler.handleStdout(addNl(s)),
      (s: String) => finalOutputHandler.handleStderr(addNl(s)))
    if (waitFor) {
      val exitStatus: Int  = bldr ! procLogger
      logger.info("-runProcess: exitStatus={}", exitStatus)
      if (exitStatus != 0) {
        // A non-zero exit is accepted only when it equals validError._1 and a retained line,
        // trimmed, equals validError._2. Example: (1, "already exists") accepts exit 1 if one of
        // the last 21 lines reads "already exists"; with the default (0, "") every non-zero exit
        // fails.
        val f = errQueue.filter(x => x._2.trim.equals(validError._2))
        if (exitStatus != validError._1 || f.isEmpty) {
          InstallerLoggerProvider.defaultLogger.error(errQueue.map(x => s"[${x._1}] ${x._2}").fold("")(_ + _))
          // printParamsList keeps hidden values masked in the error message.
          val cmd = command :: params.printParamsList
          sys.error(s"failed executing command (exit status=$exitStatus): '${cmd.mkString(" ")}'")
        }
        logger.info(s"The process return a valid error code that is not an error: (${validError._1},${validError._2})")
      }
    } else {
      // The exit status is discarded and failures are not reported to the caller; output still
      // flows through the handlers.
      Future {bldr ! procLogger}(Defaults.executor)
      logger.info("-runProcess: leaving without waiting for process to finish.")
    }
  }

  private def addNl(str: String) = str + "\n"
  private def mkProcess(command: String, params: ParametersList, directory: File = new File("."), envParams: Map[String, String] = Map.empty) = {
    // Gets raw values from getParamsList, so hidden parameters reach the process unmasked;
    // envParams are added to the inherited environment.
    Process(command :: params.getParamsList, directory, envParams.toSeq: _*)
  }
}

object ProcessLauncherImpl extends ExceptionHandling {

  val maskJavaOptsSysPropKey = "com.valbedex.installer.processlauncher.ProcessLauncherImpl.maskJavaOpts"

  /**
   * Computed once when the object loads; an invalid setting such as "yes" becomes a Failure that
   * throws only when runProcess calls get.
   */
  val javaOptsMask =
    for {propVal <- Try(System.getProperty(maskJavaOptsSysPropKey, "false")).
                    decorate(s"failed getting system property $maskJavaOptsSysPropKey")
         boolPropVal <- Try {propVal.toBoolean}.
            decorate(s"system property $maskJavaOptsSysPropKey is not a valid boolean")
    } yield
      if (boolPropVal) Map("JAVA_OPTS" -> "")
      else Map.empty
}

/**
 * Parameters are built at construction, so later changes to catalog do not reach catalogParam.
 */
class DBUpgrade (val utilityBasePath:File, val dbType:String, val user:String, val dbUrl:String, val password:String, var catalog:String, outputFile:String = "./dbupgrade.sql") extends ProcessLauncherImpl{

  val dbParam = SingleParameter(s"""-db="$dbUrl"""")
  val userParam = SingleParameter("-user=" + user)
  /**
   * Hidden, so logs and failure messages show asterisks instead of the password.
   */
  val passwordParam = SingleParameter("-password=" + password, true)
  val catalogParam = SingleParameter("-catalog=" + catalog)
  val commonParams = ParametersList(List(dbParam, userParam, passwordParam, catalogParam))
  /**
   * Quoted canonical path, resolved against the working directory at construction.
   */
  val outParam = "-out=\"" + new File(outputFile).getCanonicalPath + "\""
  val execParam = "-exec"
  val newParam = "-new"
  val dbTypeParam = "-dbType=" + dbType

  def executeDb(params:ParametersList) = executeUtility(utilityBasePath, "dbupgrade", params)

  /**
   * Runs with -exec, or else -out=..., ahead of the common connection parameters.
   */
  def upgrade(autoExecute:Boolean = false) {
    val extraParams = if (autoExecute) execParam else outParam

    executeDb(commonParams.prependString(extraParams))
  }

  /**
   * With autoExecute the arguments are -new, -exec and the connection parameters; otherwise only
   * -new, -dbType and -out, with no credentials.
   */
  def create(autoExecute:Boolean = false) {
    val params = if (autoExecute)
      commonParams.prependString(execParam).prependString(newParam)
    else
      ParametersList(List(SingleParameter(newParam), SingleParameter(dbTypeParam), SingleParameter(outParam)))

    executeDb(params)
  }
}

case class SingleParameter(value:String, hidden:Boolean = false, customValue:String = "") {
  /**
   * A hidden parameter prints customValue if set, else asterisks; the process still receives
   * value.
   */
  override def toString() = if (this.hidden) {if (this.customValue.isEmpty) "**********" else this.customValue} else this.value
  /**
   * Adds literal double quotes around value and keeps hidden and customValue; quotes already
   * inside value are left unchanged.
   */
  def wrap = SingleParameter("\"" + this.value + "\"", this.hidden, this.customValue)
}

case class ParametersList(params:List[SingleParameter]) {
     def prepend(param:SingleParameter) = ParametersList(param :: this.params)
     /**
      * An empty string leaves the list unchanged; prepend with a SingleParameter has no such
      * check.
      */
     def prependString(param:String) = param.nonEmpty match {
       case true => ParametersList(SingleParameter(param) :: this.params)
       case false => ParametersList(this.params)
     }
     def append(param:SingleParameter) = ParametersList(this.params ::: List(param))
     def appendString(param:String) = param.nonEmpty match {
       case true => ParametersList(this.params ::: List(SingleParameter(param)))
       case false => ParametersList(this.params)
     }
     def concat(paramsList:ParametersList) = ParametersList(this.params ::: paramsList.params)
     def printParameters = this.params.map(_.toString()).mkString(" ")
     /**
      * Raw values for launching, while printParamsList and printParameters give the masked text
      * for logs.
      */
     def getParamsList = this.params.map(_.value)
     def printParamsList = this.params.map(_.toString())
     def wrapParamsList = ParametersList(this.params.map(_.wrap))
}

object ParametersList {
  import scala.language.implicitConversions

  /* implicit conversion between String list and ParametersList */
  implicit def stringListToParametersList(strList:List[String]):ParametersList = ParametersList(strList.map(SingleParameter(_)))
  val empty = ParametersList(Nil)
}
