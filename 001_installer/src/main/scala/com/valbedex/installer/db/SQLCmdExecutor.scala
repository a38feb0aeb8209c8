/*
 * Runs a SQL script file through the sqlcmd command-line tool, using connection settings given to
 * the constructor and the implicit ProcessLauncher. The server, login and database argument lists
 * are built once and reused by every call. Each script call then adds an -i input file and the -e
 * flag. runScriptWithSQLCmd passes the result straight to the launcher, while execScript wraps the
 * launch so that a failure names the script.
 */
package com.valbedex.installer.db

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}
import com.valbedex.installer.ValbedexDBType.ValbedexDBType

class SQLCmdExecutor(dbType: ValbedexDBType, host: String, port: Int, user: String, password: String, dbName: String)
                    (implicit processLauncher: ProcessLauncher) extends ExceptionHandling {

  val executableNameNoExtension = "sqlcmd"
  /**
   * The host and port are joined with a comma, so host db1 and port 1433 give "db1,1433".
   */
  val serverProp      = ParametersList.empty.appendString("-S").appendString(s"$host,$port")
  // the password is passed as a hidden parameter
  val userProp        = ParametersList.empty.appendString("-U").appendString(user).appendString("-P").append(SingleParameter(password,true))
  val databaseName    = ParametersList.empty.appendString("-d").appendString(dbName)
  val verbose         = SingleParameter("-e")

  /**
   * Output is discarded through OutputHandler.nop, and the launcher's return value is passed back
   * unchanged.
   */
  def executeDb(params: ParametersList) = processLauncher.runProcess(command = executableNameNoExtension, params = params, outputHandler = OutputHandler.nop)

  def runScriptWithSQLCmd(sql: File): Unit = {
    val file: String = s"${sql.getCanonicalFile}".trim
    val fileProp     = ParametersList(List(SingleParameter("-i"))).appendString(file)
    // The arguments go in this order: server, login, input file, database, then the verbose flag.
    val arguments    = serverProp.concat(userProp).concat(fileProp).concat(databaseName).append(verbose)
    executeDb(arguments)
  }

  def execScript(sql: File): Unit = {
    val file: String = s"${sql.getCanonicalFile}".trim
    val fileProp     = ParametersList(List(SingleParameter("-i"))).appendString(file)
    val arguments    = serverProp.concat(userProp).concat(fileProp).concat(databaseName).append(verbose)
    // A failure is caught by the Try and given a message naming the file, and get rethrows it to
    // the caller.
    scala.util.Try(processLauncher.runProcess(command = executableNameNoExtension, params = arguments, outputHandler = OutputHandler.nop)).
      decorate(s"Failed executing sqlcmd on SQL file '$sql'").get
  }
}

object SQLCmdExecutor
