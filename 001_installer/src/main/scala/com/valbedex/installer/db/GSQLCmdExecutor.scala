/*
 * Runs a SQL script file by launching `java` with a client jar, using the implicit
 * ProcessLauncher. The jar, server address and credential argument fragments are built once at
 * construction. Each script call adds a `-f` fragment holding the script's canonical path and
 * joins it onto them. runScriptWithGSQL launches through executeDb and lets failures propagate,
 * while execScript launches directly and rethrows failures with the script path added; both
 * discard process output.
 */
package com.valbedex.installer.db

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.ValbedexDBType.ValbedexDBType
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}

import scala.util.Try

class GSQLCmdExecutor(dbType: ValbedexDBType,
                      host: String,
                      port: Int,
                      user: String,
                      password: String,
                      dbName: String,
                      clientJarPath: String)
                              (implicit processLauncher: ProcessLauncher)
  extends ExceptionHandling {

  /**
   * The launched program is the JVM itself, so the client jar must be named through jarProp.
   */
  val executableNameNoExtension: String = "java"
  //java -jar <client jar> --ip <host>:<port> -u <user> -p <password> -f <script>
  val jarProp :ParametersList = ParametersList.empty.appendString("-jar").appendString(s"$clientJarPath")
  /**
   * Host and port are joined into one value; for example host "db1" and port 5432 give "--ip
   * db1:5432".
   */
  val serverProp :ParametersList = ParametersList.empty.appendString("--ip").appendString(s"$host:$port")
  val userProp: ParametersList = ParametersList.empty.appendString("-u").appendString(user)
  val passwordProp: ParametersList = ParametersList.empty.appendString("-p").appendString(password)
  val databaseName: ParametersList = ParametersList.empty.appendString("-d").appendString(dbName)

  /**
   * Launches `java` with exactly the given params and discards output; envParam defaults to empty,
   * which adds no environment variables.
   */
  def executeDb(params: ParametersList, envParam : Map[String, String] = Map.empty): Unit = {
    processLauncher.runProcess(executableNameNoExtension,
                   params,
                   outputHandler = OutputHandler.nop,
                   envParams = envParam):Unit
  }

  def runScriptWithGSQL(sql: File): Unit = {
    // The canonical path makes the script location absolute and resolves "." and "..". The trim
    // removes surrounding whitespace from that string.
    val file = s"${sql.getCanonicalFile}".trim
    val fileProp = new ParametersList(List(new SingleParameter("-f"))).appendString(file)
    // jarProp must come first, because `java -jar` expects the jar path right after `-jar`. The
    // remaining fragments follow it.
    val arguments = jarProp
      .concat(serverProp)
            .concat(userProp)
      .concat(passwordProp)
      .concat(fileProp)

    executeDb(arguments)
  }

  def execScript(sql: File): Unit = {
    val file = s"${sql.getCanonicalFile}".trim
    val fileProp = new ParametersList(List(new SingleParameter("-f"))).appendString(file)
    val arguments = jarProp
      .concat(serverProp)
      .concat(userProp)
      .concat(passwordProp)
      .concat(fileProp)

    (Try {
      // A failure is rethrown by get with the script path in the message. runScriptWithGSQL lets
      // failures propagate unchanged.
      processLauncher.runProcess(command = executableNameNoExtension, params = arguments, outputHandler = OutputHandler.nop)
    } decorate s"Failed executing gsql on SQL file '$sql'").get
  }

}
