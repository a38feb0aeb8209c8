/*
 * Sends JSON payloads to REST endpoints, either by launching curl through the implicit
 * ProcessLauncher or in-process with scalaj-http for POST and PUT. The HTTP methods log the
 * endpoint and the response body. They treat listed status codes as success and turn any other
 * status into a BSException whose text comes from error. The curl path checks no status code; its
 * failure is reported from the process launch, with the endpoint in the message.
 */
package com.valbedex.installer.utils

import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}
import scalaj.http.{Http, HttpResponse}
import com.valbedex.bs.infra.exceptions.BSException
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.tableau.ErrorValues
import com.valbedex.installer.logging.InstallerLoggerProvider

import scala.util.Try

class RESTApiUtil()(implicit processLauncher: ProcessLauncher) extends ExceptionHandling {

  val executableNameNoExtension = "curl"
  /**
   * The flag text and the method are separate entries, and they come ahead of every header and the
   * URL when the arguments are assembled.
   */
  val method: ParametersList = ParametersList.empty.appendString("-i -X").appendString("POST")
  val acceptHeader: ParametersList = ParametersList.empty.appendString("-H").appendString("Accept:application/json")
  val contentTypeHeader: ParametersList = ParametersList.empty.appendString("-H").appendString("Content-Type:application/json")

  def callRESTAPIUsingCURL(endpoint: String, data: String): Unit = {
    val postData = ParametersList.empty.appendString("-d").appendString(data)
    val endpointURL = new SingleParameter(endpoint)
    val arguments: ParametersList = method concat acceptHeader concat contentTypeHeader append endpointURL concat postData

    TryDecorator(Try(processLauncher.runProcess(executableNameNoExtension, arguments, outputHandler = OutputHandler.nop))).decorate(s"Failed executing curl on '$endpoint'").get
  }

  def sendHttpPostRequest(endpoint: String, data: String): Unit = {
    InstallerLoggerProvider.defaultLogger.info("Send Http Post Request (Start)")
    InstallerLoggerProvider.defaultLogger.info(s"REST End-point URL : '$endpoint'")
    // postData makes this a POST, and asString sends it and reads the body as text. getBytes
    // encodes the payload with the platform default charset.
    val httpResponse: HttpResponse[String] = Http(endpoint).header("Content-Type", "application/json").header("Accept", "application/json").postData(data.getBytes()).asString
    // Codes 200, 201 and 409 count as success here, so a 409 response is logged like a normal
    // reply. Every other code is thrown.
    if (httpResponse.code != 200 && httpResponse.code != 201 && httpResponse.code != 409) {
      InstallerLoggerProvider.defaultLogger.info(s"Bad HTTP response: code = ${httpResponse.code}")
      val err = error(httpResponse)
      throw new BSException((s"${err.summary} : (${err.errorCode})"))
    }
    else {
      val response: String = httpResponse.body
      InstallerLoggerProvider.defaultLogger.info("Response Body : " + response)
      InstallerLoggerProvider.defaultLogger.info("Send Http Post Request (End)")
    }
  }

  def sendHttpPutRequest(endpoint: String, data: String): Unit = {
    InstallerLoggerProvider.defaultLogger.info("Send Http Put Request (Start)")
    InstallerLoggerProvider.defaultLogger.info(s"REST End-point URL : '$endpoint'")
    val httpResponse: HttpResponse[String] = Http(endpoint).header("Content-Type", "application/json").header("Accept", "application/json").put(data.getBytes()).asString
    // Unlike the POST method, only 200 and 201 succeed here, so a 409 raises a BSException.
    if (httpResponse.code == 200 || httpResponse.code == 201) {
      val response: String = httpResponse.body
      InstallerLoggerProvider.defaultLogger.info("Response Body : " + response)
      InstallerLoggerProvider.defaultLogger.info("Send Http Put Request (End)")
    }
    else {
      InstallerLoggerProvider.defaultLogger.info(s"Bad HTTP response: code = ${httpResponse.code}")
      val err: ErrorValues = error(httpResponse)
      throw new BSException((s"${err.summary} : (${err.errorCode})"))
    }
  }

  /**
   * A non-empty body fills both descriptive fields. An empty body yields generic text instead, so
   * code 503 gives 'HTTP error' and 'Service returned HTTP error 503'.
   */
  private def error(response: HttpResponse[String]): ErrorValues = {
    if (response.body.nonEmpty) ErrorValues(response.code, response.code.toString, response.body, response.body)
    else ErrorValues(response.code, response.code.toString, "HTTP error", s"Service returned HTTP error ${response.code.toString}")
  }

}

object RESTApiUtil {}
