/*
 * Gives the installer one JDBC interface over SQL Server, PostgreSQL, Oracle and Tigergraph, plus
 * a way to run SQL script files through each vendor's command-line executor. Each vendor class
 * supplies a driver, a URL, a default database name and a connectionForDB that points the
 * connection at dbName; the DB trait builds metadata listing and parameterised query and update
 * helpers on top of those. Every helper opens a fresh connection and closes it before returning,
 * so no state is kept between calls apart from the mutable dbName. The companion objects double as
 * DBType tags and factories, and DB.apply dispatches on them.
 */
package com.valbedex.installer.utils

import java.io.File
import java.math.BigDecimal
import java.sql.{Blob, Clob, Connection, Date, DriverManager, PreparedStatement, ResultSet, Time, Timestamp}

import com.valbedex.installer.ValbedexDBType
import com.valbedex.installer.db.{GSQLCmdExecutor, PSQLCmdExecutor, SQLCmdExecutor, SQLPlusExecutor}
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.utils.implicits.DBOpsImplicits._

import scala.util.Try

trait DB {
  def driverClassName: String
  def connectionURL: String
  def user: String
  def password: String
  /**
   * The result set goes through the implicit map from DBOpsImplicits, and toList collects it
   * inside doWithConnection before the connection is closed.
   */
  def catalogs: List[String] = doWithConnection(_.getMetaData.getCatalogs.map[String](_.getString(1)).toList)
  def dbType: DBType
  def schemas: List[String] = doWithConnection(_.getMetaData.getSchemas.map[String](_.getString(1)).toList)
  def tables: List[TableInfo]
  def tables(dbName: String): List[TableInfo]
  def databases: List[String]
  /**
   * Uses connectionInternal, so the connection is not switched to dbName; func must finish all its
   * work before returning, because the connection is closed even when func throws.
   */
  def doWithConnection[T](func: Connection => T): T = {
    var con: Connection = null
    try {
      con = connectionInternal
      func(con)
    }
    finally {
      if (con != null) {
        con.close()
      }
    }
  }
  /**
   * Loading the driver class by name first lets DriverManager find a driver for connectionURL.
   */
  protected def connectionInternal: Connection = {
    Class.forName(driverClassName);
    DriverManager.getConnection(connectionURL, user, password)
  }

  def dbName: String
  def dbName_=(dbName: String)

  /**
   * Each vendor returns a new connection already pointed at dbName, through the catalog or, for
   * Oracle, the session schema.
   */
  protected def connectionForDB: Connection

  // Numeric and boolean parameters equal to their default value (0 / false) are bound as SQL NULL
  private[this] def assignPreparedStatementParams(stmt: PreparedStatement, params: Seq[Any]): Unit = {
    for ((param, i) <- params.zipWithIndex) {
      // JDBC parameter indices start at 1, so the first element of params binds to placeholder 1.
      val paramIndex = i + 1
      param match {
        case v: Int     => if (v == 0) stmt.setNull(paramIndex, java.sql.Types.INTEGER) else stmt.setInt(paramIndex, v)
        case v: Long     => if (v == 0l) stmt.setNull(paramIndex, java.sql.Types.BIGINT) else stmt.setLong(paramIndex, v)
        case v: String   => stmt.setString(paramIndex, v)
        case v: Clob     => stmt.setClob(paramIndex, v)
        case v: BigDecimal     => if (v == null) stmt.setNull(paramIndex, java.sql.Types.NUMERIC) else stmt.setBigDecimal(paramIndex, v)
        case v: Byte     => if (v == 0) stmt.setNull(paramIndex, java.sql.Types.TINYINT) else stmt.setByte(paramIndex, v)
        case v: Short    => if (v == 0) stmt.setNull(paramIndex, java.sql.Types.SMALLINT) else stmt.setShort(paramIndex, v)
        case v: Blob     => stmt.setBlob(paramIndex, v)
        case v: Array[Byte] => stmt.setBytes(paramIndex, v)
        case v: Boolean  => if (v == false) stmt.setNull(paramIndex, java.sql.Types.BIT) else  stmt.setBoolean(paramIndex, v)
        case v: Float    => if (v == 0f) stmt.setNull(paramIndex, java.sql.Types.REAL) else stmt.setFloat(paramIndex, v)
        case v: Double   => if (v == 0d) stmt.setNull(paramIndex, java.sql.Types.DOUBLE) else stmt.setDouble(paramIndex, v)
        case v: Date     => stmt.setDate(paramIndex, v)
        case v: Timestamp     => stmt.setTimestamp(paramIndex, v)
        case v: Time     => stmt.setTime(paramIndex, v)
        // A null of any type ends up here, because Scala type patterns never match null. A value
        // of a type not listed above throws a MatchError.
        case null => stmt.setNull(paramIndex, java.sql.Types.NULL)
      }
    }
  }

  /**
   * The partial function is used as a plain function, so a result set it is not defined for throws
   * a MatchError.
   */
  def apply[T](sql: String, params: Any*)(cb: PartialFunction[ResultSet, T]): T = executeQuery(sql, cb, params: _*)

  /**
   * Opens a connection through connectionForDB, binds params in order, runs the query and hands
   * the result set to cb. Both the connection and the result set are closed before the caller sees
   * the result.
   */
  def executeQuery[T](sql: String, cb: ResultSet => T, params: Any*): T = {
    var con: Connection = null

    var rs: ResultSet = null

    try {
      con = connectionForDB
      val stmt = con.prepareStatement(sql)
      assignPreparedStatementParams(stmt, params)

      rs = stmt.executeQuery
      // iterators are materialized before the result set and connection are closed
      cb(rs) match {
        case x: Iterator[_] => x.toList.iterator.asInstanceOf[T]
        case x => x
      }
    }
    finally {
      if (con != null) {
        con.close()
      }
      if(rs != null) {
        rs.close()
      }
    }
  }

  /**
   * Returns column 1 of the first row as a string, or null when the query returns no rows. Any
   * further rows are ignored.
   */
  def executeQuerySingleStringValue(sql: String, params: Any*) =
    executeQuery(sql, res => if (res.next()) res.getString(1) else null, params : _*)

  /**
   * Returns the driver's count of affected rows. Each call uses its own connection from
   * connectionForDB, which is closed afterwards.
   */
  def executeUpdate(sql: String, params: Any*): Int =
  {
    var con: Connection = null

    try {
      con = connectionForDB
      val stmt = con.prepareStatement(sql)
      assignPreparedStatementParams(stmt, params)
      stmt.executeUpdate
    }
    finally {
      if (con != null) {
        con.close()
      }
    }
  }

  def execSqlFile(sqlFile: File): Unit
}

trait DBType

object Table extends TableType {
  override def toString(): String = "TABLE"
}

object View extends TableType {
  override def toString(): String = "VIEW"
}

case class TableInfo(schema: String, name: String, tableType: TableType)

trait TableType {
}

object TableType {
  /**
   * The keys are the same "TABLE" and "VIEW" strings that the vendor classes pass to getTables as
   * type filters.
   */
  val map = Map[String, TableType](Table.toString -> Table, View.toString -> View)
  /**
   * Matching is case-insensitive, so "view" gives View. Any other name, or null, gives null.
   */
  def fromString(str: String): TableType = Option(str).flatMap(s => map.get(s.toUpperCase())).orNull
}

object DB {
  /**
   * A port of 0 means "use the vendor class's default port", so PostgreSQL with port 0 connects on
   * 5432. serviceNameOrSID is passed only to Oracle and clientJarPath only to Tigergraph. A DBType
   * other than the four companions throws a MatchError.
   */
  def apply(dbType: DBType, user: String, password: String, dbName: String = null, host: String = "localhost", serviceNameOrSID: String = null, clientJarPath: String = null, port: Int = 0)(implicit processLauncher: ProcessLauncher) = {
    dbType match {
      case SQLServer => if(port != 0) SQLServer(user, password, dbName, host, port) else SQLServer(user, password, dbName, host)
      case Oracle => if(port != 0) Oracle(user, password, dbName, host, serviceNameOrSID, port) else Oracle(user, password, dbName, host, serviceNameOrSID)
      case PostgreSQL => if(port != 0) PostgreSQL(user, password, dbName, host, port) else PostgreSQL(user, password, dbName, host)
      case Tigergraph => if(port != 0) Tigergraph(user, password, dbName, clientJarPath, host, port) else Tigergraph(user, password, dbName, clientJarPath, host)
    }
  }
}

class SQLServer(val user: String, val password: String, var dbName: String, val host: String = "localhost", val port: Int = 1433)(implicit processLauncher: ProcessLauncher) extends DB
{
  def dbType = SQLServer
  def driverClassName: String = "net.sourceforge.jtds.jdbc.Driver"
  // This runs during construction, so a null name from DB.apply's default becomes "master" before
  // connectionURL or tables read it.
  if (dbName == null) {
    dbName = "master"
  }
  def connectionURL: String = s"jdbc:jtds:sqlserver://${this.host}:${this.port};databaseName=${this.dbName}"
  def databases = catalogs
  def tables: List[TableInfo] = tables(dbName)
  /**
   * dbName is the catalog filter, with no schema or name pattern. Try turns a failing TABLE_SCHEM
   * or TABLE_TYPE read into null, so fromString gives a null type instead of an exception.
   */
  def tables(dbName: String): List[TableInfo] = doWithConnection(con => con.getMetaData.getTables(dbName, null, null, Array("TABLE", "VIEW")).map(rs => {
    val name = rs.getString("TABLE_NAME")
    val schem = Try(rs.getString("TABLE_SCHEM"))
    val tableType = Try(rs.getString("TABLE_TYPE"))
    TableInfo(schem.toOption.orNull, name, TableType.fromString(tableType.toOption.orNull))
  }).toList)
  protected def connectionForDB: Connection = {
    val ret = connectionInternal
    // Selects dbName as the connection's catalog.
    ret.setCatalog(dbName)
    ret
  }

  override def execSqlFile(sqlFile: File): Unit = {
    // The script runs through an external command executor with the current dbName, not through
    // JDBC.
    val sqlCmdExecutor = new SQLCmdExecutor(ValbedexDBType.MSSQL, host, port, user, password, dbName)
    sqlCmdExecutor.execScript(sqlFile)
  }
}

/**
 * The companion serves both as the DBType tag returned by dbType and as the factory that DB.apply
 * calls.
 */
object SQLServer extends DBType {
  def apply(user: String, password: String, defaultDbName: String, host: String = "localhost", port: Int = 1433)(implicit processLauncher: ProcessLauncher) = new SQLServer(user, password, defaultDbName, host, port)
}

class PostgreSQL(val user: String, val password: String, var dbName: String, val host: String = "localhost", val port: Int = 5432)(implicit processLauncher: ProcessLauncher) extends DB
{
  def dbType = PostgreSQL
  def driverClassName: String = "org.postgresql.Driver"
  // A missing database name falls back to "postgres", which is also put into the URL path.
  if (dbName == null) {
    dbName = "postgres"
  }
  def connectionURL: String = s"jdbc:postgresql://${this.host}:${this.port}/${this.dbName}"
  def databases = catalogs
  def tables: List[TableInfo] = tables(dbName)
  def tables(dbName: String): List[TableInfo] = doWithConnection(con => con.getMetaData.getTables(dbName, null, null, Array("TABLE", "VIEW")).map(rs => {
    val name = rs.getString("TABLE_NAME")
    val schem = Try(rs.getString("TABLE_SCHEM"))
    val tableType = Try(rs.getString("TABLE_TYPE"))
    TableInfo(schem.toOption.orNull, name, TableType.fromString(tableType.toOption.orNull))
  }).toList)
  protected def connectionForDB: Connection = {
    val ret = connectionInternal
    ret.setCatalog(dbName)
    ret
  }

  override def execSqlFile(sqlFile: File): Unit = {
    // Scripts go to the PostgreSQL command executor together with the host, port, credentials and
    // current database.
    val sqlCmdExecutor = new PSQLCmdExecutor(ValbedexDBType.PostgreSQL, host, port, user, password, dbName)
    sqlCmdExecutor.execScript(sqlFile)
  }
}

object PostgreSQL extends DBType {
  def apply(user: String, password: String, defaultDbName: String, host: String = "localhost", port: Int = 5432)(implicit processLauncher: ProcessLauncher) = new PostgreSQL(user, password, defaultDbName, host, port)
}

class Oracle(val user: String, val password: String, var dbName: String = null, val host: String = "localhost", val serviceNameOrSID: String, val port: Int = 1521)(implicit processLauncher: ProcessLauncher) extends DB
{
  def dbType = Oracle
  def driverClassName: String = "oracle.jdbc.OracleDriver"
  if (dbName == null) {
    // With no database name, the user's own schema is used, so user "app" gives dbName "app".
    dbName = user
  }
  /**
   * The URL names the service or SID only; dbName is used as a schema, not as part of the address.
   */
  def connectionURL: String = s"jdbc:oracle:thin:@//${host}:${port}/${serviceNameOrSID}"
  /**
   * Schemas play the role of databases here, in line with dbName being a schema name.
   */
  def databases = schemas
  /**
   * The name is upper-cased before it is used as the schema pattern, so dbName "app" lists tables
   * in schema "APP".
   */
  def tables: List[TableInfo] = tables(dbName.toUpperCase)
  /**
   * Here dbName is the schema pattern with a catalog of null, and "%" matches every table name.
   */
  def tables(dbName: String): List[TableInfo] = doWithConnection(con => con.getMetaData.getTables(null, dbName, "%", Array("TABLE", "VIEW")).map(rs => {
    rs.setFetchSize(1000)
    val name = rs.getString("TABLE_NAME")
    val schem = Try(rs.getString("TABLE_SCHEM"))
    val tableType = Try(rs.getString("TABLE_TYPE"))
    TableInfo(schem.toOption.orNull, name, TableType.fromString(tableType.toOption.orNull))
  }).toList)
  /**
   * ALTER SESSION makes dbName the default schema, so unqualified names in later queries resolve
   * against it.
   */
  protected def connectionForDB: Connection = {
    val ret = connectionInternal
    val sql = s"ALTER SESSION SET CURRENT_SCHEMA=${dbName}"
    val stmt = ret.createStatement()
    stmt.execute(sql)
    ret
  }

  override def execSqlFile(sqlFile: File): Unit = {
    // SQL*Plus is given serviceNameOrSID rather than dbName, so scripts run in the user's own
    // session schema.
    val sqlPlusExecutor = new SQLPlusExecutor(ValbedexDBType.Oracle, host, port, user, password, serviceNameOrSID)
    sqlPlusExecutor.execScript(sqlFile)
  }
}

object Oracle extends DBType {
  def apply(user: String, password: String, defaultDbName: String = null, host: String,
            serviceNameOrSID: String, port: Int = 1521)(implicit processLauncher: ProcessLauncher) = new Oracle(user, password, defaultDbName, host, serviceNameOrSID, port)
}

/**
 * clientJarPath is passed only to the script executor and plays no part in JDBC access.
 */
class Tigergraph(val user: String, val password: String, var dbName: String, var clientJarPath: String, val host: String = "localhost", val port: Int = 14240)(implicit processLauncher: ProcessLauncher) extends DB{
  def dbType = Tigergraph
  def driverClassName: String = "com.tigergraph.jdbc.Driver"
  if (dbName == null) {
    // A missing name falls back to "tigergraph", which is then used as the catalog and passed to
    // the script executor.
    dbName = "tigergraph"
  }
  /**
   * The URL holds only the host and port; dbName is applied afterwards through setCatalog in
   * connectionForDB.
   */
  def connectionURL: String = s"jdbc:tg:http://${this.host}:${this.port}"
  def databases = catalogs
  def tables: List[TableInfo] = tables(dbName)
  def tables(dbName: String): List[TableInfo] = doWithConnection(con => con.getMetaData.getTables(dbName, null, null, Array("TABLE", "VIEW")).map(rs => {
    val name = rs.getString("TABLE_NAME")
    val schem = Try(rs.getString("TABLE_SCHEM"))
    val tableType = Try(rs.getString("TABLE_TYPE"))
    TableInfo(schem.toOption.orNull, name, TableType.fromString(tableType.toOption.orNull))
  }).toList)
  protected def connectionForDB: Connection = {
    val ret = connectionInternal
    ret.setCatalog(dbName)
    ret
  }

  override def execSqlFile(sqlFile: File): Unit = {
    // Unlike the other vendors, this executor also receives clientJarPath.
    val sqlCmdExecutor = new GSQLCmdExecutor(ValbedexDBType.Tigergraph, host, port, user, password, dbName, clientJarPath)
    sqlCmdExecutor.execScript(sqlFile)
  }
}

object Tigergraph extends DBType {
  /**
   * host has a default but comes after clientJarPath, so positional callers must pass
   * clientJarPath before host.
   */
  def apply(user: String, password: String, defaultDbName: String, clientJarPath: String,
            host: String = "localhost", port: Int = 14240)(implicit processLauncher: ProcessLauncher) = new Tigergraph(user, password, defaultDbName, clientJarPath, host, port)
}
