// INTERIM: shapes of the maker's com.valbedex.bs.tableau library so that the installer compiles;
// the working replacement supersedes this file (see the AVA issue).
package com.valbedex.bs.tableau

import java.io.File

object TableauDataSourceType extends Enumeration {
  val tds, tdsx = Value
}

case class ErrorValues(httpCode: Int, errorCode: String, summary: String, detail: String)

class TableauDataSourceModifier(connections: Map[String, Map[String, String]]) {
  def updateDataSource(inPath: String, outPath: String, kind: TableauDataSourceType.Value): Unit =
    throw new UnsupportedOperationException("not written yet")
}

class TableauClient(user: String, password: String, site: String, url: String, connectionTimeout: Int, readTimeout: Int,
                    trustedCertificates: String, trustedCertificatesPassword: String, trustedCertificatesType: String) {
  def publishDataSourceFlow(project: String, file: File, overwrite: Boolean): Unit =
    throw new UnsupportedOperationException("not written yet")
  def updateDataSourceConnectionFlow(project: String, dataSourceName: String, connectionName: String, serverAddress: String,
                                     port: String, userName: String, password: String): Unit =
    throw new UnsupportedOperationException("not written yet")
  def publishWorkBookFlow(project: String, file: File, overwrite: Boolean, tabbed: Boolean): Unit =
    throw new UnsupportedOperationException("not written yet")
}
