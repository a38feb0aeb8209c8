/*
 * Builds a typed view of the RCM installer settings found under a caller-chosen prefix of the root
 * configuration. The trait can only be mixed into a ConfigProvider, whose rootProperties and
 * processLauncher it hands to RcmProperties. RcmProperties narrows the reader further into
 * database, DBA and app-server sections, each built lazily on first use. The schema version is
 * read from the RCM database with SQL chosen by database type, while rcmVersion comes from the
 * app-server section instead.
 */
package com.valbedex.installer.rcm

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.config.{ConfigProvider, PropertyReader}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.db.DBProperties
import com.valbedex.installer.db.DBTypeProp.{RichVal, Mssql, Oracle}
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter

import scala.util.Try

trait RCMPropertiesProvider {
  self: ConfigProvider =>

  def prefixedRcmProperties(prefix: Path)(implicit rcmVersionGetter: RcmAppSrvProps.RCMVersionGetter) = {
    new RcmProperties(rootProperties.prefixed(prefix))(processLauncher, rcmVersionGetter)
  }

}

class RcmProperties(prefixedProps: PropertyReader)(implicit processLauncher: ProcessLauncher, rcmVersionGetter : RCMVersionGetter) extends ExceptionHandling {

  /**
   * Each section narrows the reader to the sub-prefix named by the enum's string, such as "db" or
   * "db-admin", and is built only when first touched.
   */
  lazy val rcmDB = new DBProperties(prefixedProps.prefixed(Path(RCMConstants.RcmDB.toString)))
  lazy val rcmDba = new DBProperties(prefixedProps.prefixed(Path(RCMConstants.RcmDBAdmin.toString)))
  lazy val rcmApp = new RcmAppSrvProps(prefixedProps.prefixed(Path(RCMConstants.AppServer.toString)))

  /**
   * The key is looked up only on first access, so a missing setting surfaces then rather than at
   * construction.
   */
  lazy val rcmWorkingDir = new File(prefixedProps.prop(RCMConstants.WorkingDir.toString))

  lazy val utilitiesBasePath = new File(prefixedProps.prop(RCMConstants.RCMUtilitiesFolder.toString))

  lazy val pluginsAction = "upload"

  def assertRcmDbExists  =  rcmDB.assertDbExists

  def getRCMDBVersion = TryDecorator(Try {
    // Mssql and Oracle need different row-limiting syntax; a MatchError for any other value is
    // caught by the Try.
    val versionQuery = new RichVal(rcmDB.dbType).asPropertyNameSpace match {
      case Mssql => "select top 1 id from case_managment_versions order by update_date desc"
      case Oracle => "select id from case_managment_versions where rownum = 1 order by update_date desc"
    }

    rcmDB.dbUser.executeQuerySingleStringValue(versionQuery)
  }).decorate("Failed querying RCM DB version.").get

  lazy val rcmVersion = rcmApp.rcmVersion
}

object RCMConstants extends Enumeration {
  type RCMCONST = Value

  val RcmDB  = Value("db")
  val RcmDBAdmin  = Value("db-admin")
  val AppServer = Value("app")

  val WorkingDir = Value("working-dir")
  val RCMUtilitiesFolder = Value("setup.utilities.path")
}
