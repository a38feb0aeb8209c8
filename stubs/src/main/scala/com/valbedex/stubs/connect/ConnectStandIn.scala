// Stand-in for Kafka Connect's REST endpoint (the host that runs the Debezium connectors, not rebuilt
// here): keeps connector configurations by their name in a state folder named on the command line.
package com.valbedex.stubs.connect

import java.io.File
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.util.Try

/**
 * Serves `/connectors` on localhost. A body is a JSON object with a string `name`; any other body
 * gets 400. POST stores a new connector and answers 409 when the name exists, PUT stores or
 * replaces one, GET lists the names. Each connector is kept as `<state folder>/<name>.json`,
 * holding the body as it came.
 *
 * Start: `ConnectStandIn <state folder> [port]` (port 8083 by default, 0 takes a free one).
 */
object ConnectStandIn {
  private val mapper = new ObjectMapper()

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: ConnectStandIn <state folder> [port]")
      sys.exit(2)
    }
    val server = start(new File(args(0)), if (args.length > 1) args(1).toInt else 8083)
    println(s"Kafka Connect stand-in on http://localhost:${server.getAddress.getPort}/connectors, state in ${args(0)}")
  }

  def start(stateDir: File, port: Int): HttpServer = {
    stateDir.mkdirs()
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/connectors", (ex: HttpExchange) => handle(ex, stateDir))
    server.start()
    server
  }

  private def stateFile(stateDir: File, name: String) = new File(stateDir, URLEncoder.encode(name, "UTF-8") + ".json")

  private def error(code: Int, message: String): (Int, String) =
    (code, mapper.createObjectNode().put("error_code", code).put("message", message).toString)

  private def answer(method: String, body: String, stateDir: File): (Int, String) = method match {
    case "GET" =>
      val names = Option(stateDir.listFiles).toList.flatten.map(_.getName).filter(_.endsWith(".json")).sorted
      (200, mapper.writeValueAsString(names.map(n => URLDecoder.decode(n.stripSuffix(".json"), "UTF-8")).toArray))
    case "POST" | "PUT" =>
      Try(mapper.readTree(body)).toOption.filter(n => n != null && n.path("name").isTextual).map(_.get("name").asText) match {
        case None => error(400, "The body is not a JSON object with a \"name\"")
        case Some(name) =>
          val f = stateFile(stateDir, name)
          if (method == "POST" && f.exists) error(409, s"Connector $name already exists")
          else {
            val existed = f.exists
            Files.write(f.toPath, body.getBytes(UTF_8))
            (if (existed) 200 else 201, body)
          }
      }
    case other => error(405, s"Method $other is not allowed")
  }

  private def handle(ex: HttpExchange, stateDir: File): Unit = {
    val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
    val (code, out) = synchronized(Try(answer(ex.getRequestMethod, body, stateDir)).recover {
      case e => error(500, String.valueOf(e.getMessage))
    }.get)
    val bytes = out.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }
}
