/*
 * Runs SQL script files with the `psql` client through the implicit ProcessLauncher. The host,
 * port, user, database and option fragments are built once at construction. The password never
 * goes into the argument list; it is passed as the PGPASSWORD environment variable on each launch.
 * Both script methods build the same argument list. execScript differs only in rethrowing a
 * failure with the script path added.
 */
package com.valbedex.installer.db

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.ValbedexDBType.ValbedexDBType
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}

import scala.util.Try

class PSQLCmdExecutor(dbType: ValbedexDBType,
                      host: String,
                      port: Int,
                      user: String,
                      password: String,
                      dbName: String)
                     (implicit processLauncher: ProcessLauncher) extends ExceptionHandling {

  val executableNameNoExtension = "psql"
  val serverProp =  ParametersList.empty.appendString("-h").appendString(s"$host")
  val serverPort = ParametersList.empty.appendString("-p").appendString(s"$port")
  val userProp = ParametersList.empty.appendString("-U").appendString(user)

  val databaseName = ParametersList.empty.appendString("-d").appendString(dbName)
  /**
   * `-e` makes psql echo each query it sends to the server.
   */
  val verbose = new SingleParameter("-e")
  /**
   * With ON_ERROR_STOP on, psql stops at the first failing statement and exits non-zero instead of
   * running the rest of the script.
   */
  val onErrorStop = ParametersList.empty.appendString("--set").appendString("ON_ERROR_STOP=on")
  // psql reads the password from the environment
  val envParams = Map("PGPASSWORD" -> password)

  /**
   * envParam defaults to empty, so a caller that needs authentication must pass envParams itself,
   * as runScriptWithPSQL does.
   */
  def executeDb(params: ParametersList, envParam : Map[String, String] = Map.empty): Unit = {
    processLauncher.runProcess(executableNameNoExtension,
      params,
      outputHandler = OutputHandler.nop,
      envParams = envParam):Unit
  }

  def runScriptWithPSQL(sql: File): Unit = {
    val file = s"${sql.getCanonicalFile}".trim
    val fileProp = new ParametersList(List(new SingleParameter("-f"))).appendString(file)
    // The `-e` flag is a single parameter, so append adds it without a value. It ends up as the
    // last argument.
    val arguments = onErrorStop
      .concat(serverProp)
      .concat(serverPort)
      .concat(userProp)
      .concat(fileProp)
      .concat(databaseName)
      .append(verbose)

    // Passing envParams is what gives psql the PGPASSWORD value for this launch.
    executeDb(arguments, envParams)
  }

  def execScript(sql: File): Unit = {
    val file = s"${sql.getCanonicalFile}".trim
    val fileProp = new ParametersList(List(new SingleParameter("-f"))).appendString(file)
    val arguments = onErrorStop
    .concat(serverProp)
    .concat(serverPort)
    .concat(userProp)
    .concat(fileProp)
    .concat(databaseName)
    .append(verbose)

    (Try {
      // This uses the same argument list as runScriptWithPSQL. A failure is rethrown with the
      // script path in the message.
      processLauncher.runProcess(command = executableNameNoExtension, params = arguments, outputHandler = OutputHandler.nop, envParams = envParams)
    } decorate s"Failed executing psql on SQL file '$sql'").get
  }
}
