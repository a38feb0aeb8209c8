// Stand-in for RCM's setup utilities (stubs/rcm/unix/<name>.sh run it): reads their command line
// and hands the call to the RCM stand-in at -acm=/-rcm= (RcmStandIn), which checks the credentials
// and keeps what it is given (README: "RCM stand-in").
package com.valbedex.stubs.rcm

import java.io.File
import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64

import org.apache.commons.io.{FileUtils, IOUtils}

object RcmUtility {

  /** "-key= value" (flag and value as two entries), "-key=value" (one entry) and a bare "-flag". */
  def parse(args: List[String]): List[(String, String)] = args match {
    case k :: v :: rest if k.startsWith("-") && k.endsWith("=") => (k.substring(1, k.length - 1) -> v) :: parse(rest)
    case k :: rest if k.startsWith("-") && k.contains("=") =>
      val i = k.indexOf('=')
      (k.substring(1, i) -> k.substring(i + 1)) :: parse(rest)
    case k :: rest if k.startsWith("-") => (k.substring(1) -> "true") :: parse(rest)
    case other :: _ => throw new IllegalArgumentException(s"unexpected argument '$other'")
    case Nil => Nil
  }

  private def enc(s: String) = URLEncoder.encode(s, "UTF-8")

  def main(args: Array[String]): Unit = try {
    val name = args.head
    val opts = parse(args.tail.toList).toMap
    val url = opts.get("acm").orElse(opts.get("rcm")).getOrElse(sys.error("missing -acm= (or -rcm=)"))
    val upload = Seq("filename", "fileName", "zipFile", "filePath").flatMap(opts.get).headOption.map(new File(_))
    upload.filterNot(_.isFile).foreach(f => sys.error(s"file not found: $f"))
    val query = opts.collect { case (k, v) if k != "password" => enc(k) + "=" + enc(v) }.mkString("&")
    val conn = new URL(s"$url/setup/$name?$query").openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    val credentials = s"${opts.getOrElse("user", "")}:${opts.getOrElse("password", "")}"
    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes(UTF_8)))
    val out = conn.getOutputStream
    upload.foreach(f => Files.copy(f.toPath, out))
    out.close()
    val code = conn.getResponseCode
    val body = IOUtils.toByteArray(if (code < 400) conn.getInputStream else conn.getErrorStream)
    if (code != 200) sys.error(new String(body, UTF_8))
    opts.get("out") match {
      case Some(path) => FileUtils.writeByteArrayToFile(new File(path), body); println(s"Wrote $path")
      case None => println(new String(body, UTF_8))
    }
  } catch {
    case e: Exception =>
      System.err.println(s"ERROR: ${e.getMessage}")
      sys.exit(1)
  }
}
