/*
 * Reads database connection settings from a property reader and turns them into a connection URL,
 * a qualified schema name and a database client object. DBPropertiesProvider is mixed into a
 * ConfigProvider and builds a DBProperties over the root properties narrowed to a prefix, passing
 * the process launcher along. Most values are lazy, so each property is read on first use.
 * Per-type settings are read under a key that starts with the namespace of the configured type.
 * DBTypeProp lists the accepted type strings and maps each variant onto a shared namespace, an
 * external name and a column-type configuration.
 */
package com.valbedex.installer.db

import com.valbedex.installer.ConditionFailedException
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.config.{ConfigProvider, PropertyReader}
import com.valbedex.installer.db.DBTypeProp.DBTypeProp
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.step.{AssertionResult, Assertions}
import com.valbedex.installer.utils.{DB, Oracle, PostgreSQL, SQLServer, Tigergraph}

import scala.language.implicitConversions

trait DBPropertiesProvider {
  self: ConfigProvider =>

  def prefixedDbProps(prefix: Path): DBProperties = new DBProperties(rootProperties.prefixed(prefix))(processLauncher)

}

class DBProperties(propReader: PropertyReader)(implicit processLauncher: ProcessLauncher) extends Assertions {

  import DBTypeProp.Conversions._
  import DbConstants._

  /**
   * All SQL Server variants collapse to Mssql here, so "nmssqlee" and "mssql" read their per-type
   * keys under the same prefix.
   */
  lazy val dbTypeName: DBTypeProp = dbType.asPropertyNameSpace
  /**
   * An unrecognised type string fails in DBTypeProp.find, so every value built on dbType fails the
   * same way.
   */
  lazy val dbType: DBTypeProp = DBTypeProp.find(propReader.prop(DbType))
  /**
   * Gives None only when the property is absent; a present but unknown value still raises the find
   * error.
   */
  lazy val dbTypeOpt: Option[DBTypeProp] = propReader.propOpt(DbType).map(DBTypeProp.find)
  lazy val port: String = propReader.prop(s"${dbTypeName}.${Port}")
  lazy val dsn: String = propReader.prop(Dsn)
  /**
   * Only SQL Server qualifies the schema with the database, e.g. dbName "app" and schemaName "dbo"
   * give "app.dbo". The match covers exactly the four namespaces asPropertyNameSpace can return.
   */
  lazy val concatinatedSchemaName: String = dbTypeName match {
    case DBTypeProp.Oracle => schemaName
    case DBTypeProp.Mssql => s"$dbName.$schemaName"
    case DBTypeProp.Postgresql => schemaName
    case DBTypeProp.Tigergraph => schemaName
  }
  /**
   * Picks a template per namespace, then fills host and then port. For Oracle, isServiceName
   * chooses the template and throws unless exactly one of service name or SID is set. SQL Server
   * falls through to the generic template.
   */
  lazy val url: String = {
    val urlTemplate =
      dbType.asPropertyNameSpace match {
        case DBTypeProp.Oracle =>
          if (isServiceName)
            DbURLTemplateServiceName.replaceAllLiterally("%SERVICE%", serviceName)
          else
            DbURLTemplateSid.replaceAllLiterally("%SID%", sid)
        case DBTypeProp.Postgresql => postgreSqlDbURLTemplate.replaceAllLiterally("%DB_NAME%", dbName)
        case DBTypeProp.Tigergraph => tigergraphDbURLTemplate
        case _ => DbURLTemplate
      }

    val url = urlTemplate.replaceAllLiterally("%HOST%", host)
    url.replaceAllLiterally("%PORT%", port)
  }

  lazy val driverClass: String = propReader.prop(s"${dbTypeName}.${DriverClass}")

  def getPropertyByDBType(propertyName: String): String = propReader.prop(s"${dbTypeName}.${propertyName}")

  lazy val dbName: String = propReader.prop(s"${dbTypeName}.${DbName}")

  lazy val collation: String = propReader.prop(s"${dbTypeName}.${Collation}")

  lazy val serviceName: String = propReader.prop(s"${dbTypeName}.${ServiceName}")

  lazy val sid: String = propReader.prop(s"${dbTypeName}.${Sid}")

  lazy val clientJarPath: String = propReader.prop(s"${dbTypeName}.${ClientJarPath}")

  def isServiceName: Boolean = {
    // Yields null when the property is not configured
    def detectProp(x: => String): String = try {
      x
    } catch {
      case e: ConditionFailedException => null
    }

    // Because && short-circuits, trim runs only after the property was read without failure.
    val serviceNameDefined: Boolean = detectProp(serviceName) != null && serviceName.trim.nonEmpty
    val sidDefined: Boolean = detectProp(sid) != null && sid.trim.nonEmpty

    // Both properties are probed before the type is checked, so a non-Oracle type still reads them
    // under its own namespace before throwing.
    dbType.asPropertyNameSpace match {
      case DBTypeProp.Oracle =>
        // Both defined or both missing is rejected; e.g. service name "ORCL" with a blank SID
        // gives true.
        if (serviceNameDefined == sidDefined) throw new RuntimeException("Exactly one of 'service-name' or 'sid' must be defined")
        else serviceNameDefined
      case _ => throw new RuntimeException("db type is not Oracle")
    }
  }

  /**
   * As a def, this re-runs the exactly-one check on every call.
   */
  def serviceNameOrSID: String =
    if (isServiceName) serviceName
    else sid

  lazy val defaultTableSpace: String = propReader.prop(s"${dbTypeName}.${DefaultTableSpace}")

  lazy val tempTableSpace: String = propReader.prop(s"${dbTypeName}.${TempTableSpace}")

  lazy val sqlPlusLogFile: String = propReader.prop(s"${dbTypeName}.${SqlPlusLogFile}")

  lazy val user: String = propReader.prop(User)

  lazy val password: String = propReader.prop(Password)

  lazy val host: String = propReader.prop(Host)

  lazy val commandTimout: String = propReader.prop(CommandTimeout)

  lazy val connectionTimout: String = propReader.prop(ConnectionTimeout)

  lazy val schemaName: String = propReader.prop(SchemaName)

  /**
   * port.toInt throws NumberFormatException if the configured port is not an integer.
   */
  private def oracleUser = Oracle(user, password, host = host, serviceNameOrSID = serviceNameOrSID, port = port.toInt)

  private def mssqlUser = SQLServer(user, password, dbName, host, port.toInt)

  private def postgresqlUser = PostgreSQL(user, password, dbName, host, port.toInt)

  private def tigergraphUser = Tigergraph(user, password, dbName, clientJarPath, host, port.toInt)

  /**
   * Built once on first access; the client type follows the namespace, so every SQL Server variant
   * yields a SQLServer.
   */
  lazy val dbUser: DB = dbType.asPropertyNameSpace match {
    case DBTypeProp.Mssql => mssqlUser
    case DBTypeProp.Oracle => oracleUser
    case DBTypeProp.Postgresql => postgresqlUser
    case DBTypeProp.Tigergraph => tigergraphUser
  }

  /**
   * Asks the live server for its database list through dbUser, and fails the assertion when dbName
   * is not in it.
   */
  def assertDbExists: AssertionResult = assert(dbUser.databases contains dbName, s"DB '$dbName' doesn't exist.")
}

object DBTypeProp extends Enumeration {
  type DBTypeProp = MyVal

  val Oracle: MyVal = Value("oracle", "oracle")
  val Mssql: MyVal = Value("mssql", "mssql")
  val Mssqlse: MyVal = Value("mssqlse", "mssqlse")
  val Mssqlee: MyVal = Value("mssqlee", "mssqlee")
  val NMssql: MyVal = Value("nmssql", "nmssql")
  val NMssqlse: MyVal = Value("nmssqlse", "nmssqlse")
  val NMssqlee: MyVal = Value("nmssqlee", "nmssqlee")
  val Postgresql: MyVal = Value("postgresql", "postgresql")
  val Tigergraph: MyVal = Value("tigergraph", "tigergraph")

  val MssqlApfFileNameIndicator: String = "_" + Mssql
  val NmssqlApfFileNameIndicator: String = "_" + NMssql
  val OracleApfFileNameIndicator: String = "_" + Oracle
  val PostgresqlApfFileNameIndicator: String = "_" + Postgresql
  val TigergraphApfFileNameIndicator: String = "_" + Tigergraph

  /**
   * Replaces Enumeration's own Value factory; each MyVal takes nextId, so ids follow declaration
   * order.
   */
  protected final def Value(name: String, x: String): MyVal = new MyVal(name, x)

  case class MyVal(name: String, x: String) extends Val(nextId, name)

  /**
   * Matching is exact and case-sensitive; any other string ends in sys.error.
   */
  def find(str: String): MyVal = {
    str match {
      case "oracle" => Oracle
      case "mssql" => Mssql
      case "mssqlse" => Mssqlse
      case "mssqlee" => Mssqlee
      case "nmssql" => NMssql
      case "nmssqlse" => NMssqlse
      case "nmssqlee" => NMssqlee
      case "postgresql" => Postgresql
      case "tigergraph" => Tigergraph
      case _ => sys.error(s"${str} is an invalid DB Type.")
    }
  }

  /**
   * Imported by DBProperties; it wraps a value in RichVal, which exposes the same methods as the
   * implicit class below.
   */
  object Conversions {
    implicit def DBTypePropToRichVal(value: MyVal): RichVal = RichVal(value)
  }

  implicit class ImplicitRichVal(value: MyVal) {

    def asPropertyNameSpace: MyVal = value match {
      case DBTypeProp.Oracle => Oracle
      case DBTypeProp.Mssql | Mssqlse | Mssqlee | NMssql | NMssqlse | NMssqlee => Mssql
      case DBTypeProp.Postgresql => Postgresql
      case DBTypeProp.Tigergraph => Tigergraph
    }

    def asPropertyNameSpaceStr: String = asPropertyNameSpace.toString

    def asExternalConfiguration: String = value match {
      case DBTypeProp.Oracle => "Oracle11g"
      case DBTypeProp.Mssql | Mssqlse | Mssqlee | NMssql | NMssqlse | NMssqlee => "SQLServer"
      case DBTypeProp.Postgresql => "PostgreSQL"
      case DBTypeProp.Tigergraph => "Tigergraph"
    }

    /**
     * Unlike asPropertyNameSpace, this keeps the N-prefixed variants apart: "mssqlse" maps to
     * Mssql, and "nmssqlee" maps to NMssql.
     */
    def asNVarcharConfiguration: MyVal = value match {
      case DBTypeProp.Oracle => Oracle
      case DBTypeProp.Mssql | DBTypeProp.Mssqlse | DBTypeProp.Mssqlee => Mssql
      case DBTypeProp.NMssql | DBTypeProp.NMssqlse | DBTypeProp.NMssqlee => NMssql
      case DBTypeProp.Postgresql => Postgresql
      case DBTypeProp.Tigergraph => Tigergraph
    }
  }

  case class RichVal(value: MyVal) extends ImplicitRichVal(value)

}
