/*
 * Fetches the ACM version string from an RCM server over SOAP. A login on the auth service opens a
 * session whose cookie is copied onto the common-service stub, and the version call goes out on
 * that session. The login lives inside an anonymous Closeable whose close logs out, and using
 * wraps the work. Failures of any step are wrapped with the base URL in the message and rethrown.
 */
package com.valbedex.installer.rcm

import java.io.Closeable
import javax.xml.rpc.holders.StringHolder

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.Control.using
import com.valbedex.bs.SslUtils
import com.valbedex.wsclient.{ACMAuthenticationServiceServiceLocator, ACMCommonServiceServiceLocator, ACMResult, CommonServiceSoapBindingStub}

import scala.util.Try

class RcmWsClient(baseUrl: String, userName: String,  password: String) extends ExceptionHandling {
  /**
   * Yields the first message's event text, or "" when the list is null or empty.
   */
  private def getMessage(result: ACMResult) = {
    if (result.getMessageList != null && 0 < result.getMessageList.length) {
      val msg = result.getMessageList()(0)
      msg.getEventMessage
    }
    else ""
  }

  /**
   * Argument order differs: SslUtils takes the truststore first, then the keystore.
   */
  def initSSL(keystore: String, keystorePassword: String, truststore: String, truststorePassword: String, ksStoreType: String, tsStoreType: String) {
    SslUtils.initSSL(truststore, truststorePassword,  tsStoreType, keystore, keystorePassword, ksStoreType)
  }

  def getRcmVersion = TryDecorator(Try {
    val wsdlVersion = new StringHolder

    // The holders are out-parameters filled by getVersionInfo; only acmVersion is read back.
    val acmVersion = new StringHolder("")

    val dbSchemaVersion = new StringHolder

    val commonServiceUrl = new java.net.URL(s"${baseUrl}/services/commonService")
    val authServiceUrl = new java.net.URL(s"${baseUrl}/services/authService")
    val authLocator = new ACMAuthenticationServiceServiceLocator
    val authService = authLocator.getauthService(authServiceUrl)
    authLocator.setMaintainSession(true)
    // Login runs in the Closeable's constructor, so a failed login throws before there is an
    // object whose close would log out.
    using(new Closeable {
      val result = authService.login(userName, password)
      require(result.isStatus, "RCM login failed")

      override def close() {
        authService.logout()
      }
    }) { _ =>
      // the session cookie of the login call is handed on to the common service
      val authCall = authLocator.getCall
      val msgContext = authCall.getMessageContext
      // When no cookie was set, the common service is called without the login session.
      val cookie = msgContext.getProperty("Cookie")

      val commonServiceLocator = new ACMCommonServiceServiceLocator
      // The cast is needed because _setProperty is available on the stub class.
      val commonService = commonServiceLocator.getcommonService(commonServiceUrl).asInstanceOf[CommonServiceSoapBindingStub]

      commonService.setMaintainSession(true)
      if (cookie != null) {
        commonService._setProperty("Cookie", cookie)
      }

      val res = commonService.getVersionInfo(wsdlVersion, acmVersion, dbSchemaVersion)
      // A false status becomes an IllegalArgumentException inside the Try, reported with the base
      // URL.
      require(res.isStatus, "RCM getVersionInfo failed")
      acmVersion.value
    }
  }).decorate(s"Failed getting RCM version from: ${baseUrl}.").get

}
