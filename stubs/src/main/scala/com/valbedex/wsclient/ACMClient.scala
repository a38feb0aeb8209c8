// INTERIM: shapes of the maker's generated Axis 1.4 client for the RCM "ACM" services, so that the
// installer compiles; the working client replaces this file (see the RCM issue).
package com.valbedex.wsclient

import java.net.URL
import javax.xml.rpc.holders.StringHolder

class ACMMessage { def getEventMessage: String = throw new UnsupportedOperationException("not written yet") }

class ACMResult {
  def isStatus(): Boolean = throw new UnsupportedOperationException("not written yet")
  def getMessageList(): Array[ACMMessage] = throw new UnsupportedOperationException("not written yet")
}

trait ACMAuthenticationService {
  def login(user: String, password: String): ACMResult
  def logout(): Unit
}

trait ACMCommonService {
  def getVersionInfo(wsdlVersion: StringHolder, acmVersion: StringHolder, dbSchemaVersion: StringHolder): ACMResult
}

class ACMAuthenticationServiceServiceLocator extends org.apache.axis.client.Service {
  def getauthService(url: URL): ACMAuthenticationService = throw new UnsupportedOperationException("not written yet")
}

class ACMCommonServiceServiceLocator extends org.apache.axis.client.Service {
  def getcommonService(url: URL): ACMCommonService = throw new UnsupportedOperationException("not written yet")
}

abstract class CommonServiceSoapBindingStub extends org.apache.axis.client.Stub with ACMCommonService
