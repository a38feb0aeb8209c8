/*
 * Names database configuration keys as enumeration values whose string form is the property key,
 * and holds JDBC URL templates with %NAME% placeholders for SQL Server, Oracle, PostgreSQL and
 * TigerGraph.
 */
package com.valbedex.installer.db

import scala.language.implicitConversions

object DbConstants extends Enumeration {
  type DbConstants = Value

  /**
   * Lets a key be passed wherever a String is expected, converting to the name given to Value, so
   * DbConstants.Port becomes "port".
   */
  implicit def DbConstantsToString(x: DbConstants) : String = x.toString

  val DbType = Value("type")
  val Host = Value("host")
  val Port = Value("port")
  val Dsn = Value("dsn")
  val ConnectionTimeout = Value("connection-timeout")
  val CommandTimeout = Value("command-timeout")
  val SchemaName = Value("schema-name")
  val DriverClass = Value("driver.class")

  val DbURLTemplate = "jdbc:sqlserver://%HOST%:%PORT%"
  /**
   * Oracle has two forms: connect by service name after a slash, or by SID after a colon.
   */
  val DbURLTemplateServiceName = "jdbc:oracle:thin:@//%HOST%:%PORT%/%SERVICE%"
  val DbURLTemplateSid = "jdbc:oracle:thin:@%HOST%:%PORT%:%SID%"
  val ServiceName = Value("service-name")
  val Sid = Value("sid")
  val TempTableSpace = Value("temp-tablespace")
  val DefaultTableSpace = Value("default-tablespace")

  val SqlPlusLogFile = Value("sqlplus-logfile")
  val DbName = Value("name")
  val Collation = Value("collation")
  val User = Value("user")
  val Password = Value("password")
  val postgreSqlDbURLTemplate = "jdbc:postgresql://%HOST%:%PORT%/%DB_NAME%"

  val tigergraphDbURLTemplate = "jdbc:tg:http://%HOST%:%PORT%"
  val ClientJarPath = Value("clientjar-path")
}
