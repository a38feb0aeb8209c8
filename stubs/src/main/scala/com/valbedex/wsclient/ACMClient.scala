// Stand-in for the maker's generated Axis 1.4 SOAP client of the RCM "ACM" services (not served by
// any registry): real Axis client classes, only the members the installer calls (rcm/RcmWsClient).
package com.valbedex.wsclient

import java.net.URL

import javax.xml.namespace.QName
import javax.xml.rpc.ParameterMode
import javax.xml.rpc.holders.StringHolder
import org.apache.axis.Constants
import org.apache.axis.client.{Call, Service, Stub}
import org.apache.axis.encoding.ser.{BeanDeserializerFactory, BeanSerializerFactory}
import org.apache.axis.transport.http.HTTPConstants

import scala.beans.{BeanProperty, BooleanBeanProperty}
import scala.collection.JavaConverters._

object ACM {
  /** The namespace of the services' operations and types (RPC/encoded, Axis's default). */
  val Namespace = "urn:ACM"
  val ResultType = new QName(Namespace, "ACMResult")
  val MessageType = new QName(Namespace, "ACMMessage")
}

class ACMMessage {
  @BeanProperty var eventMessage: String = _
}

class ACMResult {
  @BooleanBeanProperty var status: Boolean = false
  @BeanProperty var messageList: Array[ACMMessage] = _
}

trait ACMAuthenticationService {
  def login(user: String, password: String): ACMResult
  def logout(): Unit
}

trait ACMCommonService {
  def getVersionInfo(wsdlVersion: StringHolder, acmVersion: StringHolder, dbSchemaVersion: StringHolder): ACMResult
}

/** One RPC call per operation, built the way Axis's generated stubs build theirs. */
abstract class ACMStub(endpoint: URL, locator: Service) extends Stub {
  service = locator
  cachedEndpoint = endpoint

  private def bean(call: Call, cls: Class[_], xmlType: QName): Unit =
    call.registerTypeMapping(cls, xmlType, new BeanSerializerFactory(cls, xmlType), new BeanDeserializerFactory(cls, xmlType))

  /** Invokes `operation` with string arguments; returns its result and its string out parameters. */
  protected def invoke(operation: String, in: Seq[(String, String)], out: Seq[String] = Nil): (ACMResult, Map[String, String]) = {
    val call = _createCall()
    if (maintainSessionSet) call.setMaintainSession(maintainSession)
    cachedProperties.entrySet.asScala.foreach(e => call.setProperty(e.getKey.toString, e.getValue))
    call.setTargetEndpointAddress(cachedEndpoint)
    call.setOperationName(new QName(ACM.Namespace, operation))
    bean(call, classOf[ACMResult], ACM.ResultType)
    bean(call, classOf[ACMMessage], ACM.MessageType)
    in.foreach { case (name, _) => call.addParameter(new QName("", name), Constants.XSD_STRING, classOf[String], ParameterMode.IN) }
    out.foreach(name => call.addParameter(new QName("", name), Constants.XSD_STRING, classOf[String], ParameterMode.OUT))
    call.setReturnType(ACM.ResultType, classOf[ACMResult])
    val result = call.invoke(in.map(_._2).toArray[AnyRef]).asInstanceOf[ACMResult]
    // the session cookie set by the server goes with the next calls of this port
    val cookie = call.getMessageContext.getProperty(HTTPConstants.HEADER_COOKIE)
    if (call.getMaintainSession && cookie != null) cachedProperties.put(HTTPConstants.HEADER_COOKIE, cookie)
    val outs = call.getOutputParams.asScala.collect { case (k: QName, v) => k.getLocalPart -> (if (v == null) null else v.toString) }
    (result, outs.toMap)
  }
}

class AuthServiceSoapBindingStub(endpoint: URL, locator: Service) extends ACMStub(endpoint, locator) with ACMAuthenticationService {
  def login(user: String, password: String): ACMResult = invoke("login", Seq("userName" -> user, "password" -> password))._1

  def logout(): Unit = invoke("logout", Nil)
}

class CommonServiceSoapBindingStub(endpoint: URL, locator: Service) extends ACMStub(endpoint, locator) with ACMCommonService {
  def getVersionInfo(wsdlVersion: StringHolder, acmVersion: StringHolder, dbSchemaVersion: StringHolder): ACMResult = {
    val (result, outs) = invoke("getVersionInfo", Nil, Seq("wsdlVersion", "acmVersion", "dbSchemaVersion"))
    outs.get("wsdlVersion").foreach(wsdlVersion.value = _)
    outs.get("acmVersion").foreach(acmVersion.value = _)
    outs.get("dbSchemaVersion").foreach(dbSchemaVersion.value = _)
    result
  }
}

class ACMAuthenticationServiceServiceLocator extends Service {
  def getauthService(url: URL): ACMAuthenticationService = new AuthServiceSoapBindingStub(url, this)
}

class ACMCommonServiceServiceLocator extends Service {
  def getcommonService(url: URL): ACMCommonService = new CommonServiceSoapBindingStub(url, this)
}
