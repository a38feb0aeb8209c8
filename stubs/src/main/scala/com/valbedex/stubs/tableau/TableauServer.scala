// Stand-in for Tableau Server (a host program not rebuilt here): the REST calls of the installer's Tableau client, over HTTP.
package com.valbedex.stubs.tableau

import java.io.File
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.valbedex.bs.tableau.{TableauDataSourceType, TableauDataSourceXml}
import com.valbedex.bs.utils.Control.using
import org.apache.commons.io.FilenameUtils

import scala.util.Try
import scala.xml.{Elem, XML}

/**
 * Start: `TableauServer --port <n> --state <folder> --user <name> --password <password>` (or the
 * environment variables TABLEAU_PORT, TABLEAU_STATE, TABLEAU_USER, TABLEAU_PASSWORD).
 * It signs in that one user to any site. The state folder holds, per site and project,
 * `<site>/<project>/datasources/<name>.tds|tdsx` (connection updates are written into the file)
 * and `<site>/<project>/workbooks/<name>.twb|twbx` with `<name>.properties` (`showTabs=`).
 */
object TableauServer {

  def main(args: Array[String]): Unit = {
    val opts = args.grouped(2).collect { case Array(k, v) if k.startsWith("--") => k.drop(2) -> v }.toMap
    def opt(name: String) = opts.get(name).orElse(sys.env.get("TABLEAU_" + name.toUpperCase))
      .getOrElse(sys.error(s"Missing --$name (or TABLEAU_${name.toUpperCase})"))
    val server = start(opt("port").toInt, new File(opt("state")), opt("user"), opt("password"))
    println(s"Tableau Server stand-in on http://localhost:${server.getAddress.getPort}, state in ${opt("state")}")
  }

  def start(port: Int, state: File, user: String, password: String): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/api/", new TableauServer(state, user, password))
    server.start()
    server
  }
}

private case class Refused(code: Int, errorCode: String, summary: String, detail: String) extends Exception(detail)

class TableauServer(state: File, user: String, password: String) extends HttpHandler {

  private val sessions = new ConcurrentHashMap[String, String]() // token -> site

  private def id(names: String*): String = UUID.nameUUIDFromBytes(names.mkString("/").getBytes(UTF_8)).toString

  private def files(dir: File): Seq[File] = Option(dir.listFiles).toSeq.flatten.sortBy(_.getName)

  private def base(f: File) = FilenameUtils.getBaseName(f.getName)

  def handle(ex: HttpExchange): Unit = {
    val (code, body) = try route(ex) catch {
      case Refused(c, e, s, d) => (c, <tsResponse><error code={e}><summary>{s}</summary><detail>{d}</detail></error></tsResponse>)
      case e: Exception => (500, <tsResponse><error code="500000"><summary>Internal error</summary><detail>{e.toString}</detail></error></tsResponse>)
    }
    val bytes = body.toString.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/xml;charset=UTF-8")
    ex.sendResponseHeaders(code, bytes.length)
    using(ex.getResponseBody)(_.write(bytes))
  }

  private def route(ex: HttpExchange): (Int, Elem) = {
    val path = ex.getRequestURI.getPath.split("/").filter(_.nonEmpty).drop(2).toList // after /api/<version>
    val query = Option(ex.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
      .collect { case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8") }.toMap
    def named(name: String) = query.get("filter").forall(_ == s"name:eq:$name")
    lazy val body = ex.getRequestBody.readAllBytes()
    (ex.getRequestMethod, path) match {
      case ("POST", List("auth", "signin")) =>
        val c = XML.loadString(new String(body, UTF_8)) \\ "credentials"
        if ((c \@ "name") != user || (c \@ "password") != password)
          throw Refused(401, "401001", "Signin Error", s"Error signing in to Tableau Server: wrong user name or password for '${c \@ "name"}'")
        val site = Some(c \ "site" \@ "contentUrl").filter(_.nonEmpty).getOrElse("Default")
        val token = UUID.randomUUID().toString
        sessions.put(token, site)
        (200, <tsResponse><credentials token={token}><site id={id(site)} contentUrl={site}/><user id={id("user", user)}/></credentials></tsResponse>)

      case ("POST", List("auth", "signout")) =>
        Option(ex.getRequestHeaders.getFirst("X-Tableau-Auth")).foreach(sessions.remove)
        (200, <tsResponse/>)

      case (method, "sites" :: siteId :: rest) =>
        val site = Option(ex.getRequestHeaders.getFirst("X-Tableau-Auth")).flatMap(t => Option(sessions.get(t)))
          .getOrElse(throw Refused(401, "401002", "Unauthorized Access", "Invalid authentication credentials were provided"))
        if (id(site) != siteId) throw Refused(403, "403000", "Forbidden", s"Not signed in to site '$siteId'")
        val siteDir = new File(state, site)
        val projects = files(siteDir).filter(_.isDirectory).map(_.getName)
        val dataSources = for (p <- projects; f <- files(new File(siteDir, s"$p/datasources"))) yield (p, f)
        def dataSource(dsId: String) = dataSources.collectFirst { case (p, f) if id(site, p, base(f)) == dsId => f }
          .getOrElse(throw Refused(404, "404011", "Datasource Not Found", s"No data source '$dsId'"))
        def kind(f: File) = TableauDataSourceType.withName(FilenameUtils.getExtension(f.getName).toLowerCase)

        (method, rest) match {
          case ("GET", List("projects")) =>
            (200, <tsResponse><projects>{projects.filter(named).map(p => <project id={id(site, p)} name={p}/>)}</projects></tsResponse>)

          case ("POST", List("projects")) =>
            val name = XML.loadString(new String(body, UTF_8)) \\ "project" \@ "name"
            if (projects.contains(name)) throw Refused(409, "409006", "Resource Conflict", s"Project '$name' already exists")
            new File(siteDir, name).mkdirs()
            (201, <tsResponse><project id={id(site, name)} name={name}/></tsResponse>)

          case ("POST", List(items@("datasources" | "workbooks"))) =>
            val item = items.dropRight(1)
            val parts = multipart(ex.getRequestHeaders.getFirst("Content-Type"), body)
            val request = XML.loadString(new String(parts("request_payload")._2, UTF_8)) \ item
            val name = request \@ "name"
            val project = projects.find(p => id(site, p) == (request \ "project" \@ "id"))
              .getOrElse(throw Refused(404, "404005", "Project Not Found", s"No project '${request \ "project" \@ "id"}'"))
            val (fileName, content) = parts(s"tableau_$item")
            val dir = new File(siteDir, s"$project/$items")
            val existing = files(dir).filter(base(_) == name)
            if (existing.nonEmpty && !query.get("overwrite").contains("true"))
              throw Refused(409, "409001", "Resource Conflict", s"'$name' already exists in project '$project'")
            existing.foreach(_.delete())
            dir.mkdirs()
            Files.write(new File(dir, s"$name.${query.getOrElse(item + "Type", FilenameUtils.getExtension(fileName))}").toPath, content)
            val projectElem = <project id={id(site, project)} name={project}/>
            if (item == "workbook") {
              Files.write(new File(dir, s"$name.properties").toPath, s"showTabs=${request \@ "showTabs"}\n".getBytes(UTF_8))
              (201, <tsResponse><workbook id={id(site, project, name)} name={name} showTabs={request \@ "showTabs"}>{projectElem}</workbook></tsResponse>)
            } else (201, <tsResponse><datasource id={id(site, project, name)} name={name}>{projectElem}</datasource></tsResponse>)

          case ("GET", List("datasources")) =>
            (200, <tsResponse><datasources>{dataSources.filter(d => named(base(d._2))).map { case (p, f) =>
              <datasource id={id(site, p, base(f))} name={base(f)}><project id={id(site, p)} name={p}/></datasource>
            }}</datasources></tsResponse>)

          case ("GET", List("datasources", dsId, "connections")) =>
            val f = dataSource(dsId)
            (200, <tsResponse><connections>{TableauDataSourceXml.connections(TableauDataSourceXml.load(f, kind(f))).zipWithIndex.map {
              case ((_, e), i) => <connection id={i.toString} type={e.getAttribute("class")} serverAddress={e.getAttribute("server")}
                                              serverPort={e.getAttribute("port")} userName={e.getAttribute("username")}/>
            }}</connections></tsResponse>)

          case ("PUT", List("datasources", dsId, "connections", connectionId)) =>
            val f = dataSource(dsId)
            val doc = TableauDataSourceXml.load(f, kind(f))
            val e = Try(connectionId.toInt).toOption.flatMap(TableauDataSourceXml.connections(doc).lift).map(_._2)
              .getOrElse(throw Refused(404, "404020", "Connection Not Found", s"No connection '$connectionId'"))
            val given = XML.loadString(new String(body, UTF_8)) \\ "connection"
            for ((attribute, key) <- Seq("server" -> "serverAddress", "port" -> "serverPort", "username" -> "userName")
                 if (given \@ key).nonEmpty) e.setAttribute(attribute, given \@ key)
            TableauDataSourceXml.save(doc, f, f, kind(f))
            (200, <tsResponse><connection id={connectionId} serverAddress={e.getAttribute("server")}
                                          serverPort={e.getAttribute("port")} userName={e.getAttribute("username")}/></tsResponse>)

          case _ => throw Refused(404, "404000", "Not Found", s"No resource $method ${ex.getRequestURI.getPath}")
        }

      case (method, _) => throw Refused(404, "404000", "Not Found", s"No resource $method ${ex.getRequestURI.getPath}")
    }
  }

  /** The parts of a multipart body by name: (file name, content). */
  private def multipart(contentType: String, body: Array[Byte]): Map[String, (String, Array[Byte])] = {
    val boundary = contentType.split("boundary=", 2)(1).trim.stripPrefix("\"").stripSuffix("\"")
    new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary)).drop(1).takeWhile(!_.startsWith("--")).map { part =>
      val Array(head, content) = part.stripPrefix("\r\n").split("\r\n\r\n", 2)
      def field(name: String) = s"""\\b$name="([^"]*)"""".r.findFirstMatchIn(head).map(_.group(1)).getOrElse("")
      field("name") -> (field("filename"), content.stripSuffix("\r\n").getBytes(ISO_8859_1))
    }.toMap
  }
}
