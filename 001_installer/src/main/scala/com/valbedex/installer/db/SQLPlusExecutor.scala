/*
 * Runs SQL scripts through sqlplus, connecting with the -L flag and a single
 * user/"password"@host:port/service connect string built at construction. The script is passed as
 * an @-prefixed canonical path. addSqlPlusHeaderAndFooter rewrites a script on disk so that it
 * exits with the SQL error code on any SQL error, echoes and spools output to sqlplus_log.log, and
 * turns off substitution. It also ends the script with SPOOL OFF and quit. runScriptWithSQLPlus
 * launches through runBatch, while execScript uses runProcess inside a Try that names the failing
 * file.
 */
package com.valbedex.installer.db

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}
import com.valbedex.installer.ValbedexDBType.ValbedexDBType

class SQLPlusExecutor(dbType: ValbedexDBType, host: String, port: Int, user: String, password: String,serviceNameOrSid: String)
                     (implicit processLauncher: ProcessLauncher) extends ExceptionHandling {

  /**
   * On Windows the name gets ".exe" appended, and on Linux it is left as "sqlplus".
   */
  val executableNameNoExtension = "sqlplus" + processLauncher.doForWindowsOrLinux(".exe", "")
  // hidden parameter; the masked connect string is shown instead of the real one
  val ezconnectString = ParametersList.empty.appendString("-L").append(SingleParameter(s"$user/" + "\"" + s"$password" + "\"" + s"@$host:$port/$serviceNameOrSid",true,s"$user/**********@$host:$port/$serviceNameOrSid"))
  val header: String =
    s"""Whenever SQLERROR EXIT SQL.SQLCODE;
                  SET ECHO ON
                  SPOOL sqlplus_log.log;
                  /****************************
                  END SQL*PLUS-specific code
                  ****************************/
                  set define off"""
  val footer: String =
    s"""/****************************
                  /****************************
                  BEGIN SQL*PLUS-specific code
                  ****************************/
                  SPOOL OFF;
                  quit
                  /****************************
                  END SQL*PLUS-specific code
                  ****************************/"""

  def executeDb(params: ParametersList) = processLauncher.runBatch(commandWithoutParams = executableNameNoExtension, additionalParamsAsList = params)

  def runScriptWithSQLPlus(sql: File): Unit = {
    // The "@" prefix makes sqlplus run the file as a script.
    val file = s"@${sql.getCanonicalFile}".trim
    val arguments = ezconnectString.appendString(file)
    executeDb(arguments)
  }

  def addSqlPlusHeaderAndFooter(file: File): File = {
    val origSql = file.read()
    // Newlines keep the script's first and last lines from merging with the header and footer.
    val edited = header + "\n" + origSql + "\n" + footer
    // This replaces the file's contents in place, so a second call wraps the script again.
    file.overwrite(edited)
  }

  def execScript(sql: File): Unit = {
    val file = s"@${sql.getCanonicalFile}".trim
    val arguments = ezconnectString.appendString(file)
    // A failure is caught, given a message naming the script, and rethrown by get.
    scala.util.Try(processLauncher.runProcess(command = executableNameNoExtension, params = arguments, outputHandler = OutputHandler.nop)).
      decorate(s"Failed executing sqlplus on SQL file '$sql'").get
  }
}

object SQLPlusExecutor
