// Stand-in for an RCM server (a host program that is not rebuilt here): the SOAP auth/common
// services, the heartbeat page and the back end of the setup utilities (RcmUtility), keeping what
// it is sent in a state folder given on its command line (README: "RCM stand-in").
package com.valbedex.stubs.rcm

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.{Base64, UUID}
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.commons.io.{FileUtils, IOUtils}
import org.w3c.dom.Element
import org.zeroturnaround.zip.ZipUtil

class RcmStandIn(user: String, password: String, version: String, state: File, port: Int = 0) {
  private val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
  private val sessions = ConcurrentHashMap.newKeySet[String]()
  server.createContext("/", (ex: HttpExchange) => try handle(ex) catch {
    case e: Exception => reply(ex, 500, "text/plain", s"${e.getClass.getSimpleName}: ${e.getMessage}")
  } finally ex.close())

  def start(): RcmStandIn = { state.mkdirs(); server.start(); this }
  def stop(): Unit = server.stop(0)
  def boundPort: Int = server.getAddress.getPort

  private def handle(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getPath
    if (path.endsWith("/acegi/heartBeat.jsp")) reply(ex, 200, "text/html", "<html><body>ServerUp</body></html>")
    else if (path.endsWith("/services/authService") || path.endsWith("/services/commonService")) soap(ex)
    else if (path.contains("/setup/")) utility(ex, path.substring(path.lastIndexOf('/') + 1))
    else reply(ex, 404, "text/plain", s"not found: $path")
  }

  private def reply(ex: HttpExchange, code: Int, contentType: String, body: String): Unit =
    replyBytes(ex, code, contentType, body.getBytes(UTF_8))

  private def replyBytes(ex: HttpExchange, code: Int, contentType: String, body: Array[Byte]): Unit = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(code, if (body.isEmpty) -1 else body.length)
    if (body.nonEmpty) ex.getResponseBody.write(body)
  }

  private def journal(line: String): Unit = synchronized {
    FileUtils.writeStringToFile(new File(state, "journal.log"), line + "\n", UTF_8, true)
  }

  // ---- SOAP (RPC/encoded, as the client in com.valbedex.wsclient speaks it)

  private val Env = "http://schemas.xmlsoap.org/soap/envelope/"

  private def xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  private def envelope(body: String) =
    s"""<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="$Env" """ +
      """xmlns:soapenc="http://schemas.xmlsoap.org/soap/encoding/" xmlns:xsd="http://www.w3.org/2001/XMLSchema" """ +
      s"""xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:acm="urn:ACM"><soapenv:Body>$body</soapenv:Body></soapenv:Envelope>"""

  private def str(name: String, v: String) = s"""<$name xsi:type="xsd:string">${xml(v)}</$name>"""

  private def result(name: String, ok: Boolean, messages: String*) = {
    val items = messages.map(m => s"""<item xsi:type="acm:ACMMessage">${str("eventMessage", m)}</item>""").mkString
    s"""<$name xsi:type="acm:ACMResult"><status xsi:type="xsd:boolean">$ok</status>""" +
      s"""<messageList xsi:type="soapenc:Array" soapenc:arrayType="acm:ACMMessage[${messages.size}]">$items</messageList></$name>"""
  }

  private def response(op: String, parts: String*) =
    envelope(s"""<acm:${op}Response soapenv:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">${parts.mkString}</acm:${op}Response>""")

  private def session(ex: HttpExchange): Option[String] =
    Option(ex.getRequestHeaders.get("Cookie")).map(_.toArray.mkString(";")).toSeq
      .flatMap(_.split(";")).map(_.trim).collectFirst { case c if c.startsWith("JSESSIONID=") => c.stripPrefix("JSESSIONID=") }
      .filter(sessions.contains)

  private def soap(ex: HttpExchange): Unit = {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setNamespaceAware(true)
    val doc = factory.newDocumentBuilder().parse(ex.getRequestBody)
    val body = doc.getElementsByTagNameNS(Env, "Body").item(0)
    val kids = body.getChildNodes
    val call = (0 until kids.getLength).map(kids.item).collectFirst { case e: Element => e }
      .getOrElse(throw new IllegalArgumentException("empty SOAP body"))
    def arg(name: String) = {
      val l = call.getElementsByTagName(name)
      if (l.getLength == 0) "" else l.item(0).getTextContent
    }
    val ok = "text/xml; charset=utf-8"
    call.getLocalName match {
      case "login" if arg("userName") == user && arg("password") == password =>
        val id = UUID.randomUUID().toString
        sessions.add(id)
        ex.getResponseHeaders.add("Set-Cookie", s"JSESSIONID=$id; Path=/")
        reply(ex, 200, ok, response("login", result("loginReturn", ok = true)))
      case "login" =>
        reply(ex, 200, ok, response("login", result("loginReturn", ok = false, s"Invalid user name or password for user '${arg("userName")}'.")))
      case "logout" =>
        session(ex).foreach(sessions.remove)
        reply(ex, 200, ok, response("logout", result("logoutReturn", ok = true)))
      case "getVersionInfo" if session(ex).isDefined =>
        reply(ex, 200, ok, response("getVersionInfo", result("getVersionInfoReturn", ok = true),
          str("wsdlVersion", "1.0"), str("acmVersion", version), str("dbSchemaVersion", version)))
      case op =>
        val fault = if (op == "getVersionInfo") "Not logged in: no valid session cookie." else s"Unknown operation '$op'."
        reply(ex, 500, ok, envelope(s"<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>${xml(fault)}</faultstring></soapenv:Fault>"))
    }
  }

  // ---- setup utilities: RcmUtility sends its arguments (query), credentials (basic auth) and file (body)

  private def utility(ex: HttpExchange, name: String): Unit = {
    val args = Option(ex.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { kv =>
      val i = kv.indexOf('=')
      URLDecoder.decode(kv.substring(0, i), "UTF-8") -> URLDecoder.decode(kv.substring(i + 1), "UTF-8")
    }.toMap
    val credentials = Option(ex.getRequestHeaders.getFirst("Authorization")).map(a =>
      new String(Base64.getDecoder.decode(a.stripPrefix("Basic ")), UTF_8))
    if (!credentials.contains(s"$user:$password")) {
      reply(ex, 401, "text/plain", s"Authentication failed: invalid user name or password for user '${args.getOrElse("user", "")}'.")
      return
    }
    val content = IOUtils.toByteArray(ex.getRequestBody)
    def need(key: String) = args.getOrElse(key, throw new IllegalArgumentException(s"$name: missing -$key="))
    def keep(dir: String, fileName: String): File = {
      val f = new File(state, s"$dir/$fileName")
      FileUtils.writeByteArrayToFile(f, content)
      f
    }
    def baseName(key: String) = new File(need(key)).getName
    // Each supported utility only files the uploaded bytes, or unpacks the uploaded archive, under
    // the state folder and answers with a fixed message. Nothing here reads or checks what was
    // sent, as a real import would.
    val message: Either[String, Array[Byte]] = name match {
      case "import" =>
        keep("apf", baseName("filename")); Left(s"Imported ${baseName("filename")}")
      case "import_resource_strings" =>
        keep("resource_strings", baseName("filename")); Left(s"Imported ${baseName("filename")}")
      case "import_virtualfs" =>
        val dir = new File(state, s"vfs/${need("virtual_path")}")
        ZipUtil.unpack(new ByteArrayInputStream(content), dir)
        Left(s"Imported ${baseName("filename")} into ${need("virtual_path")}")
      case "manage_virtual_plugin" if need("action") == "upload" =>
        keep("plugins", need("pluginId") + ".zip"); Left(s"Uploaded plugin ${need("pluginId")}")
      case "import_platform_list" =>
        val list = new File(state, s"platform_lists/${need("identifier")}.csv")
        if (args.contains("onlyIfEmpty") && list.length() > 0) Left(s"List ${need("identifier")} is not empty; nothing imported")
        else { keep("platform_lists", list.getName); Left(s"Imported list ${need("identifier")}") }
      case "manage_product_info" if need("infoType") == "version" && need("action") == "add" =>
        val f = new File(state, s"products/${need("productName")}/versions_and_patches/${baseName("filePath")}")
        if (f.exists && args.get("overwrite").contains("false"))
          throw new IllegalStateException(s"${f.getName} already exists for ${need("productName")}")
        keep(s"products/${need("productName")}/versions_and_patches", f.getName); Left(s"Added ${f.getName}")
      case "manage_product_info" if need("infoType") == "version" && need("action") == "get" =>
        val prefix = s"products/${need("productName")}/versions_and_patches"
        val files = Option(new File(state, prefix).listFiles()).toSeq.flatten.filter(_.getName.toLowerCase.endsWith(".mf"))
        val bytes = new ByteArrayOutputStream()
        val zip = new ZipOutputStream(bytes)
        files.sortBy(_.getName).foreach { f =>
          zip.putNextEntry(new ZipEntry(s"$prefix/${f.getName}"))
          Files.copy(f.toPath, zip)
        }
        zip.close()
        Right(bytes.toByteArray)
      case _ => throw new IllegalArgumentException(s"unsupported call: $name ${args.filter(_._1 != "password")}")
    }
    journal((name +: args.toSeq.sorted.collect { case (k, v) if k != "password" => s"-$k=$v" }).mkString(" "))
    message match {
      case Left(text) => reply(ex, 200, "text/plain", text)
      case Right(bytes) => replyBytes(ex, 200, "application/zip", bytes)
    }
  }
}

object RcmStandIn {
  private val usage = "usage: RcmStandIn --state <folder> [--port 8580] [--user admin] [--password admin] [--version 5.9]"

  def main(args: Array[String]): Unit = {
    val opts = args.grouped(2).collect { case Array(k, v) if k.startsWith("--") => k.drop(2) -> v }.toMap
    val state = new File(opts.getOrElse("state", sys.env.getOrElse("RCM_STANDIN_STATE", { System.err.println(usage); sys.exit(2) })))
    val rcm = new RcmStandIn(opts.getOrElse("user", "admin"), opts.getOrElse("password", "admin"),
      opts.getOrElse("version", "5.9"), state, opts.getOrElse("port", "8580").toInt).start()
    println(s"RCM stand-in on http://localhost:${rcm.boundPort}/RCM, state in ${state.getCanonicalPath}")
  }
}
