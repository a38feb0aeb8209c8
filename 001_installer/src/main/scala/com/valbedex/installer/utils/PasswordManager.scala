/*
 * Encrypts passwords for an AIS installation. PasswordManager turns an instance path, a server
 * path and a keystore password into AISProperties and delegates to PasswordManager2.
 * PasswordManager2 either asks AISAdmin to encrypt or runs the password_manager tool from the
 * server path and reads its output.
 */
package com.valbedex.installer.utils

import com.valbedex.installer.common.AISProperties
import com.valbedex.installer.config.PropertyReader
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}

case class PasswordManager(instancePath: String, serverPath: String, keyStorePassword: String = "password")(implicit processLauncher: ProcessLauncher) {

  /**
   * The keystore path is always ais.keystore under the instance path, and the access password
   * defaults to "password".
   */
  val aisProperties = new AISProperties(PropertyReader(Map(
    "instance.path" -> instancePath,
    "server.path" -> serverPath,
    "passwordManager.keystoreAccess" -> keyStorePassword,
    "passwordManager.keystorePath" -> s"$instancePath/ais.keystore")
  ))
  val pswdMngr = PasswordManager2(aisProperties)

  def encryptPassword(password: String): String = pswdMngr.encryptPassword(password)

}

case class PasswordManager2(aisProps: AISProperties) ( implicit processLauncher: ProcessLauncher)
  extends AisUtilityLinuxSupport {

  lazy val aisAdmin = new AISAdmin(aisProps)
  /**
   * Queried on the first encryptPassword2 call and cached after that.
   */
  lazy val aisVersion = aisAdmin.getAisVersion()

  @deprecated def encryptPassword(password: String): String = {
    val passwordManagerTool = s"${aisProps.serverPath}/password_manager"
    // Only the keystore access value and the password are wrapped as hidden parameters.
    val params =
      ParametersList.
        empty.
        appendString("-g").
        appendString("-k").
        appendString(aisProps.passwordManagerPath).
        appendString("-a").
        append(SingleParameter(aisProps.passwordManagerAccess, hidden = true)).
        appendString("-v").
        append(SingleParameter(password, hidden = true))

    val(bldr, outputHandler) = OutputHandler.accumulateStdout
    modifiedLauncher.runBatch(passwordManagerTool, additionalParamsAsList = params, outputHandler = outputHandler)
    val lines = scala.io.Source.fromString(bldr.toString).getLines()

    // the tool prints the encrypted value on the third line of its output
    lines.drop(2).next()
  }

  def encryptPassword2(password: String): String = {
     // A result of zero or more, such as for version 4.20 itself, selects AISAdmin.
     if (processLauncher.compareVersion(aisVersion, "4.20") >= 0)
       aisAdmin.encryptPassword(password)
     else
       encryptPassword(password)
  }

}
