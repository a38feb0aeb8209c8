// Stand-in for the maker's com.valbedex.bs library (not served by any registry): the Tableau Server
// REST client the installer calls.
package com.valbedex.bs.tableau

import java.io.{ByteArrayOutputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.UUID

import com.valbedex.bs.SslUtils
import com.valbedex.bs.infra.exceptions.BSException
import org.apache.commons.io.FilenameUtils
import scalaj.http.{Http, HttpRequest}

import scala.util.Try
import scala.xml.{Elem, Node, Null, UnprefixedAttribute, XML}

case class ErrorValues(httpCode: Int, errorCode: String, summary: String, detail: String)

/**
 * Each flow signs in to `site` on the Tableau Server at `url` (REST API: a token for the site, then
 * calls under /sites/<site id>), does its work and signs out. A refused call throws a BSException
 * with the server's error summary, detail and code.
 */
class TableauClient(user: String, password: String, site: String, url: String, connectionTimeout: Int, readTimeout: Int,
                    trustedCertificates: String, trustedCertificatesPassword: String, trustedCertificatesType: String) {

  private val api = url.stripSuffix("/") + "/api/3.4"

  private case class Session(token: String, siteId: String)

  private def call(request: HttpRequest): Elem = {
    val res = request.timeout(connectionTimeout, readTimeout).asString
    if (res.isSuccess) XML.loadString(res.body)
    else {
      val err = Try(XML.loadString(res.body) \\ "error").toOption.filter(_.nonEmpty)
        .map(e => ErrorValues(res.code, e \@ "code", (e \ "summary").text, (e \ "detail").text))
        .getOrElse(ErrorValues(res.code, res.code.toString, "HTTP error", s"Tableau Server returned HTTP error ${res.code}"))
      throw new BSException(s"${err.summary}: ${err.detail} (${err.errorCode})")
    }
  }

  private def xml(request: HttpRequest, body: Node): HttpRequest = request.postData(body.toString).header("Content-Type", "application/xml")

  private def flow[T](f: Session => T): T = {
    if (trustedCertificates.nonEmpty) SslUtils.initSSL(trustedCertificates, trustedCertificatesPassword, trustedCertificatesType, "", "", "")
    val credentials = call(xml(Http(s"$api/auth/signin"),
      <tsRequest><credentials name={user} password={password}><site contentUrl={site}/></credentials></tsRequest>)) \\ "credentials"
    val session = Session(credentials \@ "token", credentials \ "site" \@ "id")
    try f(session)
    finally Try(call(Http(s"$api/auth/signout").postData("").header("X-Tableau-Auth", session.token)))
  }

  private def onSite(s: Session, path: String, params: (String, String)*): HttpRequest =
    Http(s"$api/sites/${s.siteId}/$path").params(params).header("X-Tableau-Auth", s.token)

  /** The id of the project named `project`, created when the site has none. */
  private def projectId(s: Session, project: String): String =
    (call(onSite(s, "projects", "filter" -> s"name:eq:$project")) \\ "project").headOption.map(_ \@ "id")
      .getOrElse(call(xml(onSite(s, "projects"), <tsRequest><project name={project}/></tsRequest>)) \\ "project" \@ "id")

  /** Publishes `file` as a "datasource" or "workbook" in one multipart/mixed request. */
  private def publish(kind: String, project: String, file: File, overwrite: Boolean, payload: (String, String) => Elem): Unit = flow { s =>
    val boundary = UUID.randomUUID().toString.replace("-", "")
    val body = new ByteArrayOutputStream
    def text(t: String): Unit = body.write(t.getBytes(UTF_8))
    text(s"""--$boundary\r\nContent-Disposition: name="request_payload"\r\nContent-Type: text/xml\r\n\r\n""")
    text(payload(FilenameUtils.getBaseName(file.getName), projectId(s, project)).toString)
    text(s"""\r\n--$boundary\r\nContent-Disposition: name="tableau_$kind"; filename="${file.getName}"\r\n""" +
      "Content-Type: application/octet-stream\r\n\r\n")
    body.write(Files.readAllBytes(file.toPath))
    text(s"\r\n--$boundary--\r\n")
    call(onSite(s, kind + "s", "overwrite" -> overwrite.toString, kind + "Type" -> FilenameUtils.getExtension(file.getName).toLowerCase)
      .postData(body.toByteArray).header("Content-Type", s"multipart/mixed; boundary=$boundary"))
  }

  def publishDataSourceFlow(project: String, file: File, overwrite: Boolean): Unit =
    publish("datasource", project, file, overwrite, (name, projectId) =>
      <tsRequest><datasource name={name}><project id={projectId}/></datasource></tsRequest>)

  def publishWorkBookFlow(project: String, file: File, overwrite: Boolean, tabbed: Boolean): Unit =
    publish("workbook", project, file, overwrite, (name, projectId) =>
      <tsRequest><workbook name={name} showTabs={tabbed.toString}><project id={projectId}/></workbook></tsRequest>)

  /**
   * Points the connection of the published data source whose server address is `connectionName`
   * at the given server, port and user, and embeds the password; empty values are left unchanged.
   */
  def updateDataSourceConnectionFlow(project: String, dataSourceName: String, connectionName: String, serverAddress: String,
                                     port: String, userName: String, password: String): Unit = flow { s =>
    val dataSourceId = (call(onSite(s, "datasources", "filter" -> s"name:eq:$dataSourceName")) \\ "datasource")
      .find(d => (d \ "project" \@ "name") == project).map(_ \@ "id")
      .getOrElse(throw new BSException(s"No data source '$dataSourceName' in project '$project'."))
    val connectionId = (call(onSite(s, s"datasources/$dataSourceId/connections")) \\ "connection")
      .find(c => (c \@ "serverAddress") == connectionName).map(_ \@ "id")
      .getOrElse(throw new BSException(s"Data source '$dataSourceName' has no connection '$connectionName'."))
    val given = Seq("serverAddress" -> serverAddress, "serverPort" -> port, "userName" -> userName, "password" -> password).filter(_._2.nonEmpty)
    val connection = given.foldLeft(<connection embedPassword={password.nonEmpty.toString}/>) { case (e, (k, v)) =>
      e % new UnprefixedAttribute(k, v, Null)
    }
    call(onSite(s, s"datasources/$dataSourceId/connections/$connectionId").put(<tsRequest>{connection}</tsRequest>.toString)
      .header("Content-Type", "application/xml"))
  }
}
