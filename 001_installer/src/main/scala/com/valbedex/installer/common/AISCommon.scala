/*
 * Reads a fixed set of configuration keys as lazily evaluated settings and turns them into
 * command-line argument lists for the ais_admin and ais_run executables. The settings come from a
 * property reader, which AISPropertiesProvider builds by applying a path prefix to a config
 * provider's root properties. Each value is read on first access: keys that must be present go
 * through prop, and optional ones go through propOpt or boolPropOrFalse. The argument list is
 * built in stages: connection flags first, then an SSL chain where each optional setting adds its
 * flag only when non-empty, and then the group flag for admin use.
 */
package com.valbedex.installer.common

import com.valbedex.installer.config.{ConfigProvider, PropertyReader, PropertyValue}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.processlauncher._
import org.apache.commons.lang3.SystemUtils

import scala.language.implicitConversions

object AISConstants extends Enumeration {

  type AISProp = Value

  val ServerPath: AISProp = Value("server.path")
  val InstancePath: AISProp = Value("instance.path")
  val Host: AISProp = Value("host")
  val Port : AISProp = Value("port")
  val Password: AISProp = Value("password")
  val User: AISProp = Value("user")
  val SetupPath: AISProp = Value("setup.path")
  val UseSsl: AISProp = Value("use-ssl")
  val Certificate: AISProp = Value("certificate")
  val PrivateKeyFilename: AISProp = Value("private-key.filename")
  val PrivateKeyPassword: AISProp = Value("private-key.password")
  val TrustedCertificates: AISProp = Value("trusted-certificates")
  val PasswordManagerPath: AISProp = Value("passwordManager.keystorePath")
  val PasswordManagerAccess: AISProp = Value("passwordManager.keystoreAccess")
  val Group: AISProp = Value("group")

  /**
   * This implicit conversion lets an enumeration value be passed wherever a String key is
   * expected, as in the reader lookups below, and it yields the label given to Value.
   */
  implicit def AISPropToString(x: AISProp): String = x.toString
}

import com.valbedex.installer.common.AISConstants._

class AISProperties(propReader: PropertyReader) {

  /**
   * The path is the server directory plus the file name, with ".exe" added only on Windows;
   * evaluating it forces serverPath, which reads the key as mandatory.
   */
  lazy val aisAdminProp: String = s"$serverPath/ais_admin${if (SystemUtils.IS_OS_WINDOWS) ".exe" else ""}"
  lazy val aisRunProp: String = s"$serverPath/ais_run${if (SystemUtils.IS_OS_WINDOWS) ".exe" else ""}"
  lazy val serverPath: String = propReader.prop(ServerPath)
  lazy val serverPathOpt: Option[String] = propReader.propOpt(ServerPath)
  lazy val instancePath: String = propReader.prop(InstancePath)
  lazy val host: String = propReader.prop(Host)
  lazy val hostOpt: Option[String] = propReader.propOpt(Host)
  lazy val port: String = propReader.prop(Port)
  lazy val portOpt: Option[String] = propReader.propOpt(Port)
  lazy val password: String = propReader.prop(Password)
  lazy val passwordOpt: Option[String] = propReader.propOpt(Password)
  lazy val user: String = propReader.prop(User)
  lazy val userOpt: Option[String] = propReader.propOpt(User)
  lazy val setupPath: String = propReader.prop(SetupPath)

  lazy val isUseSSL: Boolean = propReader.boolPropOrFalse(UseSsl)
  /**
   * An empty string marks each of these four SSL settings as unset, and the parameter chain below
   * checks isEmpty to decide whether to add that setting's flag.
   */
  lazy val certificate: String = propReader.propOpt(Certificate).getOrElse("")
  lazy val privateKeyFilename: String = propReader.propOpt(PrivateKeyFilename).getOrElse("")
  lazy val privateKeyPassword: String = propReader.propOpt(PrivateKeyPassword).getOrElse("")
  lazy val trustedCertificates: String = propReader.propOpt(TrustedCertificates).getOrElse("")
  // Falls back to a keystore inside the instance directory when no path is configured
  lazy val passwordManagerPath: String = propReader.propOpt(PasswordManagerPath).filter(_.nonEmpty)
    .getOrElse(s"$instancePath/ais.keystore")

  def host_ : String = host

  lazy val passwordManagerAccess: String = propReader.prop(PasswordManagerAccess)

  lazy val group: Boolean = propReader.boolPropOrFalse(Group)

  lazy val groupParam: ParametersList = if (group) {
    ParametersList.empty.appendString("--to-group")
  } else ParametersList.empty

  /**
   * Evaluating this forces user, password, host and port, all read as mandatory keys, and only the
   * password parameter is marked hidden.
   */
  lazy val baseParams: ParametersList =
    ParametersList(List(
      SingleParameter("--user"),
      SingleParameter(user),
      SingleParameter("--password"),
      SingleParameter(password, hidden = true),
      SingleParameter("--server"),
      SingleParameter(host),
      SingleParameter("--port"),
      SingleParameter(port),
      SingleParameter("--connection"),
      SingleParameter("100")
    ))

  lazy val sslParams: ParametersList =
    ParametersList.empty.appendString("--ssl")

  /**
   * Each stage extends the one before it: with trusted certificates "t", certificate "c" and no
   * private key settings, the chain yields --ssl --ssl-trusted-certificates-path t
   * --ssl-certificate-path c.
   */
  lazy val trustedCertificatesParams: ParametersList = if (trustedCertificates.isEmpty) sslParams else
    sslParams.appendString("--ssl-trusted-certificates-path").appendString(trustedCertificates)

  lazy val certificatesParams: ParametersList = if (certificate.isEmpty) trustedCertificatesParams else
    trustedCertificatesParams.appendString("--ssl-certificate-path").appendString(certificate)

  lazy val privateKeyFilenameParams: ParametersList = if (privateKeyFilename.isEmpty) certificatesParams else
    certificatesParams.appendString("--ssl-private-key-path").appendString(privateKeyFilename)

  lazy val privateKeyPasswordParams: ParametersList = if (privateKeyPassword.isEmpty) privateKeyFilenameParams
    else privateKeyFilenameParams.appendString("--ssl-private-key-password").append(SingleParameter(privateKeyPassword, hidden = true))

  /**
   * SSL arguments follow the base arguments only when use-ssl is true, and otherwise none of the
   * SSL settings are read.
   */
  lazy val params: ParametersList = if (isUseSSL) {
    baseParams.concat(privateKeyPasswordParams)
  } else baseParams

  /**
   * When group is true, --to-group is added after all connection and SSL arguments.
   */
  lazy val adminParams: ParametersList = params.concat(groupParam)

  /**
   * hostOpt is checked first, so the mandatory read of host runs only when the key exists; a host
   * that is present but empty still gives false.
   */
  def isAISDefined: Boolean = hostOpt.isDefined && host.nonEmpty
}

case class VarFileValues(varFile: String, mode: String, regex: PropertyValue)
case class UpgradeXmlFiles(fileName: String, filePath: String, targetDir: Option[String], targetRegex: PropertyValue)

/**
 * The self-type limits mixing this trait into ConfigProvider implementations, which supply
 * rootProperties; each call builds a new AISProperties over the root properties with the given
 * prefix applied.
 */
trait AISPropertiesProvider { self: ConfigProvider =>

  def prefixedAISProps(prefix: Path): AISProperties = new AISProperties(rootProperties.prefixed(prefix))
}
