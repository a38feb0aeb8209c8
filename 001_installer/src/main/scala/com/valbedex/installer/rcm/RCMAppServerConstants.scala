/*
 * Lists the property keys for an RCM application server connection: credentials, URL, Windows
 * authentication, SSL, timeout, and the private key and trusted certificate files with their
 * passwords and types.
 */
package com.valbedex.installer.rcm

object RCMAppServerConstants  extends Enumeration {

  /**
   * Alias so callers can type a parameter as one of these keys; each toString gives its dotted
   * key.
   */
  type AppServerProp = Value

  val User = Value("user")
  val Password = Value("password")
  val Url = Value("url")
  val UseWindowsAuth = Value("use-windows-auth")
  val UseSSL = Value("use-ssl")
  val ConnectionTimeout = Value("connection-timeout")
  val PrivateKeyName = Value("private-key.filename")
  val PrivateKeyPassword = Value("private-key.password")
  val PrivateKeyType =  Value("private-key.type")
  val TrustedCertificates = Value("trusted-certificates.filename")
  val TrustedCertificatesPassword = Value("trusted-certificates.password")
  val TrustedCertificatesType =  Value("trusted-certificates.type")

}
