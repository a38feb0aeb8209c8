/*
 * Reads Tableau server settings from a prefixed section of the installer configuration and turns
 * them into typed values. The provider trait is mixed into a ConfigProvider: it scopes the root
 * properties by a prefix and wraps them in TableauProperties. Each setting is read lazily on first
 * access, so a bad value only fails when that setting is used. Keys are the string names of the
 * enumeration values.
 */
package com.valbedex.installer.tableau

import com.valbedex.installer.config.{ConfigProvider, PropertyReader}
import com.valbedex.installer.config.ini.Path

trait TableauPropertiesProvider {

  // The self-type gives access to rootProperties, so this trait can only be mixed into a
  // ConfigProvider.
  configProvider: ConfigProvider =>

  def prefixedTableauProps(prefix: Path) =
    new TableauProperties(configProvider.rootProperties.prefixed(prefix))
}

class TableauProperties (propReader: PropertyReader) {

  lazy val user = propReader.prop(TableauServerConstants.User.toString)
  lazy val password = propReader.prop(TableauServerConstants.Password.toString)
  lazy val url = propReader.prop(TableauServerConstants.Url.toString)
  lazy val urlOpt = propReader.propOpt(TableauServerConstants.Url.toString)
  /**
   * A missing key and an empty value both resolve to "valbedex".
   */
  lazy val site = siteNameValidator(propReader.propOpt(TableauServerConstants.Site.toString).getOrElse("valbedex"))
  /**
   * An empty value gives 10000. Any other value must parse as an integer, or toInt throws
   * NumberFormatException. For example, "5000" gives 5000.
   */
  lazy val connectionTimeout = if(propReader.prop(TableauServerConstants.ConnectionTimeout.toString).isEmpty) 10000 else propReader.prop(TableauServerConstants.ConnectionTimeout.toString).toInt
  /**
   * This follows the same rule as connectionTimeout, with 60000 as the default.
   */
  lazy val readTimeout = if(propReader.prop(TableauServerConstants.ReadTimeout.toString).isEmpty) 60000 else propReader.prop(TableauServerConstants.ReadTimeout.toString).toInt
  lazy val isUseSSL = propReader.boolPropOrFalse(TableauServerConstants.UseSSL.toString)
  lazy val trustedCertificates = propReader.prop(TableauServerConstants.TrustedCertificates.toString)
  lazy val trustedCertificatesPassword = propReader.prop(TableauServerConstants.TrustedCertificatesPassword.toString)
  lazy val trustedCertificatesType = propReader.prop(TableauServerConstants.TrustedCertificatesType.toString)

  /**
   * Because of short-circuit evaluation, url is read only when urlOpt is present.
   */
  def isAVADefined: Boolean = urlOpt.isDefined && !url.isEmpty
  lazy val sslParams: SSLParameters = {
    if ( isUseSSL ) {
      // With SSL on, a missing filename or password makes require throw IllegalArgumentException.
      // The store type is not checked.
      require(!trustedCertificates.isEmpty && !trustedCertificatesPassword.isEmpty, "Both AVA trust store and trust store password should be defined.")
    SSLParameters(trustedCertificates, trustedCertificatesPassword, trustedCertificatesType)
  } else SSLParameters("","","")
  }

  // The whole site name must consist of alphanumerics and '_'; empty or null falls back to the default site
  def siteNameValidator( siteV:String ): String ={
    if(siteV != null && !siteV.isEmpty){
      // The quantifier equals the string's length, so "my_site" is tested against [a-zA-Z0-9_]{7}.
      // "my-site" fails that test and throws.
      if (!siteV.matches( """[a-zA-Z0-9_]{""" + siteV.length + "}"))
        throw new TableauConfigurationException("Configuration error: AVA site name contains non-allowed symbols (only alpha-numeric and '_' are allowed).")
      siteV
    } else {
      "valbedex"
    }
  }

}

object TableauServerConstants extends Enumeration {
  type TableauServerProp = Value

  /**
   * Each value's name is its config key, so ConnectionTimeout.toString yields
   * "connection-timeout".
   */
  val User = Value("user")
  val Password = Value("password")
  val Url = Value("url")
  val ConnectionTimeout = Value("connection-timeout")
  val ReadTimeout = Value("read-timeout")
  val Site = Value("site")
  val UseSSL = Value("use-ssl")
  val TrustedCertificates = Value("trusted-certificates.filename")
  val TrustedCertificatesPassword = Value("trusted-certificates.password")
  val TrustedCertificatesType = Value("trusted-certificates.type")
}

case class SSLParameters(trustedCertificates:String, trustedCertificatesPassword:String, trustedCertificatesType:String)

class TableauConfigurationException(message:String) extends Exception(message)
