/*
 * Adds blocking HTTP calls to java.net.URL, built on the dispatch library. Each verb builds a Req
 * from the URL's string form and attaches its data: form parameters or a body for POST, and query
 * parameters for GET, DELETE and OPTIONS. handleRequest then sets the redirect flag, headers and
 * cookies, sends the request through Http.default and returns the response body as a String.
 * asFile uses a plain HttpURLConnection instead and writes the response bytes to a file.
 */
package com.valbedex.installer.utils.implicits

import java.io._
import java.net.{HttpURLConnection, URL}

import dispatch._
import io.netty.handler.codec.http.cookie.Cookie

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

object URLOpsImplicits {
  implicit class RichURL(u: URL) {
    //-----------post-------------//
    def post: String = post(Nil, Nil, Nil, followRedirects = true)

    def post(params: Iterable[(String, String)]): String = post(params, Nil, Nil, followRedirects = true)

    def post(params: Iterable[(String, String)], headers: Traversable[(String, String)]): String = post(params, headers, Nil, followRedirects = true)

    def post(body: String, headers: Traversable[(String, String)]): String = post(body, headers, Nil, followRedirects = true)

    /**
     * This overload does not follow redirects, unlike the other POST overloads.
     */
    def post(body: String): String = post(body, Nil, Nil, followRedirects = false)

    def post(params: Iterable[(String, String)], headers: Traversable[(String, String)], cookies: Traversable[Cookie], followRedirects: Boolean): String = {
      // In dispatch, "<<" with pairs makes this a POST whose body is the form-encoded parameters.
      val request = url(u.toString) << params
      handleRequest(request, headers, cookies, followRedirects)
    }

    def post(body: String, headers: Traversable[(String, String)], cookies: Traversable[Cookie], followRedirects: Boolean): String = {
      val request = url(u.toString) << body
      handleRequest(request, headers, cookies, followRedirects)
    }
    //------------------------------//
    
    def get: String = get(Nil, Nil, Nil, followRedirects = true)

    def get(params: Iterable[(String, String)] = Nil, headers: Traversable[(String, String)] = Nil, cookies: Traversable[Cookie] = Nil, followRedirects: Boolean = true): String = {
      // "<<?" adds the pairs to the query string and leaves the method as GET.
      val request = url(u.toString) <<? params
      handleRequest(request, headers, cookies, followRedirects)
    }

    def put(body: String = "", headers: Traversable[(String, String)] = Nil, cookies: Traversable[Cookie] = Nil, followRedirects: Boolean = true): String = {
      val request = url(u.toString).PUT.setBody(body)
      handleRequest(request, headers, cookies, followRedirects)
    }

    def delete(params: Traversable[(String, String)] = Nil, headers: Traversable[(String, String)] = Nil, cookies: Traversable[Cookie] = Nil, followRedirects: Boolean = true): String = {
      val request = url(u.toString).DELETE
      // DELETE and OPTIONS go through queryRequest, so their params become query parameters, not a
      // body.
      queryRequest(params, request, headers, cookies, followRedirects)
    }

    def options(params: Traversable[(String, String)] = Nil, headers: Traversable[(String, String)] = Nil, cookies: Traversable[Cookie] = Nil, followRedirects: Boolean = true): String = {
      val request = url(u.toString).OPTIONS
      queryRequest(params, request, headers, cookies, followRedirects)
    }

    def asFile(fileName: String): Unit = {
      asFile(new File(fileName))
    }

    def asFile(file: File) = {
      var out: OutputStream = null
      var in: InputStream = null

      try {
        val connection = u.openConnection().asInstanceOf[HttpURLConnection]
        connection.setRequestMethod("GET")
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11")

        in = connection.getInputStream

        out = new BufferedOutputStream(new FileOutputStream(file))

        // The body is read one byte at a time until read returns -1. The whole download is held in
        // memory and written in a single call.
        val byteArray = Stream.continually(in.read).takeWhile(-1 !=).map(_.toByte).toArray
        out.write(byteArray)

      }
      catch {
        // Exceptions are rethrown unchanged, and the finally block closes whatever streams were
        // opened.
        case e: Exception => throw e
      }
      finally {

        if (out != null) out.close()
        if (in != null) in.close()
      }

    }

    def queryRequest(params: Traversable[(String, String)], request: Req, headers: Traversable[(String, String)], cookies: Traversable[Cookie], followRedirects: Boolean, http: Http.type = Http): String = {
      // Req is immutable, so each added parameter yields a new request
      var paramRequest = request
      params.foreach {
        param: (String, String) => {
          paramRequest = paramRequest.addQueryParameter(param._1, param._2)
        }
      }
      handleRequest(paramRequest, headers, cookies, followRedirects, http)
    }

    def handleRequest(request: Req, headers: Traversable[(String, String)], cookies: Traversable[Cookie], followRedirects: Boolean, http: Http.type = Http): String = {
      // Req is immutable, so headers and cookies are applied before the request is sent
      var fullRequest = request.setFollowRedirects(followRedirects)
      headers.foreach {
        header: (String, String) => {
          fullRequest = fullRequest.addHeader(header._1, header._2)
        }
      }
      cookies.foreach {
        cookie: Cookie => {
          fullRequest = fullRequest.addCookie(cookie)
        }
      }
      // "> as.String" turns the response into its body text. Await.result blocks the calling
      // thread with no time limit and rethrows the future's failure.
      val response = http.default(fullRequest > as.String)
      Await.result(response, Duration.Inf)
    }
  }
}
