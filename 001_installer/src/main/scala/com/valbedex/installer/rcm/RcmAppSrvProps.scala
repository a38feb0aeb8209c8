/*
 * Holds the RCM application server connection settings, each read lazily from the PropertyReader
 * on first use, and derives URL parts and command-line SSL flags from them. sslParams turns the
 * trust store and key store properties into a ParametersList, with both passwords marked hidden.
 * The two assertions poll through the implicit ProcessLauncher and turn timeouts and exceptions
 * into FailedAssertion values. Version lookup goes through an RCMVersionGetter; the default one
 * builds an RcmWsClient and, when SSL is on, calls SslUtils.initSSL before querying.
 */
package com.valbedex.installer.rcm

import java.net.URL

import com.valbedex.bs.SslUtils
import com.valbedex.installer.config.PropertyReader
import com.valbedex.installer.processlauncher.{ParametersList, ProcessLauncher, SingleParameter}
import com.valbedex.installer.rcm.RCMAppServerConstants._
import com.valbedex.installer.step.{AssertionResult, Assertions, FailedAssertion, PassedAssertion}

class RcmAppSrvProps(propReader: PropertyReader)(implicit processLauncher: ProcessLauncher) extends Assertions {

  import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter
  import com.valbedex.installer.utils.implicits.URLOpsImplicits._

  import scala.concurrent.duration._

  /**
   * Plain values come from prop and the Opt variants from propOpt; rcmVersionOpt checks the Opt
   * forms to decide whether to contact RCM at all.
   */
  lazy val user: String = propReader.prop(User.toString)

  lazy val password: String = propReader.prop(Password.toString)

  lazy val userOpt: Option[String] = propReader.propOpt(User.toString)

  lazy val passwordOpt: Option[String] = propReader.propOpt(Password.toString)

  lazy val url: String = propReader.prop(Url.toString)

  lazy val urlOpt: Option[String] = propReader.propOpt(Url.toString)

  lazy val host: String = new URL(url).getHost

  lazy val port: Int = new URL(url).getPort

  lazy val protocol: String = new URL(url).getProtocol

  lazy val useWindowsAuth: String = propReader.prop(UseWindowsAuth.toString)

  /**
   * The raw string form uses prop, while this flag goes through boolPropOrFalse.
   */
  lazy val isUseWindowsAuth: Boolean = propReader.boolPropOrFalse(UseWindowsAuth.toString)

  lazy val useSSL: String = propReader.prop(UseSSL.toString)

  lazy val isUseSSL: Boolean = propReader.boolPropOrFalse(UseSSL.toString)

  lazy val connectionTimeot: String = propReader.prop(ConnectionTimeout.toString)

  // The first path segment of the RCM URL is the web application context
  lazy val context: String =
    // The first match of the regex supplies group 1: path /Context/acegi gives Context, and path /
    // gives an empty string. An empty path has no match, so next() throws NoSuchElementException,
    // which is rethrown with an example URL.
    try {
      """/(\w*)/?""".r.findAllIn(new URL(url).getPath).matchData.next().group(1)
    } catch {
      case e: NoSuchElementException =>
        throw new IllegalArgumentException(
          s"URL is not valid, it should be something like:http://localhost:8080/Context", e)
    }

  lazy val privateKeyName: String = propReader.prop(PrivateKeyName.toString)

  lazy val privateKeyPassword: String = propReader.prop(PrivateKeyPassword.toString)

  lazy val privateKeyType: String = propReader.prop(PrivateKeyType.toString)

  lazy val trustedCertificates: String = propReader.prop(TrustedCertificates.toString)

  lazy val trustedCertificatesPassword: String = propReader.prop(TrustedCertificatesPassword.toString)

  lazy val trustedCertificatesType: String = propReader.prop(TrustedCertificatesType.toString)

  lazy val heartBeatURL = url + "/acegi/heartBeat.jsp"

  /**
   * && short-circuits, so url is read only after propOpt has found a value.
   */
  def isRCMDefined: Boolean = urlOpt.isDefined && !url.isEmpty

  lazy val sslParams: ParametersList = {
    if (isUseSSL) {
      // The trust store and its password are both mandatory under SSL, while the key store and its
      // password must be set together or left out together; a failed require throws
      // IllegalArgumentException.
      require(!trustedCertificates.isEmpty && !trustedCertificatesPassword.isEmpty,
              "Both RCM trust store and trust store password should be defined.")
      require((!privateKeyName.isEmpty && !privateKeyPassword.isEmpty)
                || (privateKeyName.isEmpty && privateKeyPassword.isEmpty),
              "Both RCM key store and key store password should be defined or empty.")
      // Flag order is trust store, trust store password, trust store type, key store, key store
      // password, key store type. Both passwords are hidden parameters.
      val tsParam =
        ParametersList.empty
          .appendString("-ts=")
          .appendString(trustedCertificates)
          .appendString("-tspassword=")
          .append(new SingleParameter(trustedCertificatesPassword, hidden = true))
      val tsTypeParam =
        // The type flags are optional. With tstype JKS and no key store, the list is -ts=, path,
        // -tspassword=, hidden password, -tstype=, JKS, with each flag and value as a separate
        // entry.
        if (trustedCertificatesType.isEmpty) tsParam
        else tsParam.appendString("-tstype=").appendString(trustedCertificatesType)
      val ksPathParam = if (privateKeyName.isEmpty) tsTypeParam else tsTypeParam.appendString("-ks=").appendString(privateKeyName)
      val ksPasswordParam =
        if (privateKeyPassword.isEmpty) ksPathParam
        else
          ksPathParam
            .appendString("-kspassword=")
            .append(new SingleParameter(privateKeyPassword, hidden = true))
      if (privateKeyType.isEmpty) ksPasswordParam else ksPasswordParam.appendString("-kstype=").appendString(privateKeyType)
    } else ParametersList.empty
  }

  def assertRcmIsUp: AssertionResult = {
    try {
      // A response within 5 seconds is not enough; the page body must also contain ServerUp.
      val gotResponse = processLauncher.waitForURL(heartBeatURL, 5.seconds)
      if (!gotResponse || !new URL(heartBeatURL).get.contains("ServerUp"))
        FailedAssertion("RCM instance at " + heartBeatURL + " is not up yet.")
      else PassedAssertion
    } catch {
      // Any exception becomes a failed assertion. The message here names the configured url,
      // not the heartbeat URL.
      case ex: Exception =>
        FailedAssertion(s"RCM instance at $url is not up yet. ($ex)")
    }
  }

  def assertTomcatUp: AssertionResult =
    try {
      // Only checks that the base url answers within 5 seconds, with no check of the body.
      if (processLauncher.waitForURL(url, 5.seconds)) PassedAssertion
      else FailedAssertion("RCM at " + url + " is not up yet.")
    } catch {
      case ex: Exception =>
        FailedAssertion(s"RCM at $url is not up yet. ($ex)")
    }

  /**
   * The getter resolves implicitly, falling back to RCMVersionGetter.default unless the caller
   * supplies another.
   */
  def rcmVersion(implicit rcmVersionGetter: RCMVersionGetter): String = rcmVersionGetter(this)

  /**
   * Bypasses the implicit getter and calls rcmWSOpt directly.
   */
  def rcmVersionOpt(): Option[String] = RCMVersionGetter.rcmWSOpt(this)

}

object RcmAppSrvProps {

  /**
   * A dedicated trait rather than a bare function type lets implicit search find this getter
   * specifically.
   */
  trait RCMVersionGetter extends (RcmAppSrvProps => String)

  object RCMVersionGetter {

    def apply(f: RcmAppSrvProps => String): RCMVersionGetter = new RCMVersionGetter {
      override def apply(rcmAppSrvProps: RcmAppSrvProps): String = f(rcmAppSrvProps)
    }

    def rcmWS(rcmAppSrvProps: RcmAppSrvProps): String = {
      val rcmWsClient = new RcmWsClient(rcmAppSrvProps.url, rcmAppSrvProps.user, rcmAppSrvProps.password)
      if (rcmAppSrvProps.isUseSSL) {
        // SSL is initialised after the client is built but before getRcmVersion, so the request
        // runs with the configured stores.
        SslUtils.initSSL(rcmAppSrvProps.trustedCertificates,
                         rcmAppSrvProps.trustedCertificatesPassword,
                         rcmAppSrvProps.trustedCertificatesType,
                         rcmAppSrvProps.privateKeyName,
                         rcmAppSrvProps.privateKeyPassword,
                         rcmAppSrvProps.privateKeyType)
      }
      rcmWsClient.getRcmVersion
    }

    def rcmWSOpt(rcmAppSrvProps: RcmAppSrvProps): Option[String] =
      // If any of url, user or password is missing, this returns None without contacting RCM.
      // Option(version) also maps a null version to None. The SSL properties are still read
      // through prop.
      if (rcmAppSrvProps.urlOpt.isDefined && rcmAppSrvProps.userOpt.isDefined && rcmAppSrvProps.passwordOpt.isDefined) {
        val rcmWsClient =
          new RcmWsClient(rcmAppSrvProps.urlOpt.get, rcmAppSrvProps.userOpt.get, rcmAppSrvProps.passwordOpt.get)
        if (rcmAppSrvProps.isUseSSL) {
          SslUtils.initSSL(rcmAppSrvProps.trustedCertificates,
                           rcmAppSrvProps.trustedCertificatesPassword,
                           rcmAppSrvProps.trustedCertificatesType,
                           rcmAppSrvProps.privateKeyName,
                           rcmAppSrvProps.privateKeyPassword,
                           rcmAppSrvProps.privateKeyType)
        }
        val version = rcmWsClient.getRcmVersion
        Option(version)
      } else None

    /**
     * This default sits in the companion of the trait, so it is in implicit scope for rcmVersion
     * without an import.
     */
    implicit val default: RCMVersionGetter = RCMVersionGetter(rcmWS)
  }

}
