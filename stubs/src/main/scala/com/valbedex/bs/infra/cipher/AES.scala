// Stand-in for the maker's com.valbedex.bs library (not served by any registry): only the members
// the installer calls. Its key is this replacement's own, so values encrypted by the maker's
// library do not decrypt here.
package com.valbedex.bs.infra.cipher

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

/**
 * AES/CBC with a random IV; the text form is Base64 of the IV followed by the cipher text.
 */
class AES private (key: SecretKeySpec) {
  private val random = new SecureRandom

  def Encrypt(s: String): String = {
    val iv = new Array[Byte](16)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv))
    Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(s.getBytes(UTF_8)))
  }

  def Decrypt(s: String): String = {
    val bytes = Base64.getDecoder.decode(s.trim)
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes.take(16)))
    new String(cipher.doFinal(bytes.drop(16)), UTF_8)
  }
}

object AES {
  private lazy val instance = new AES(new SecretKeySpec(
    MessageDigest.getInstance("SHA-256").digest("valbedex-installer-stub".getBytes(UTF_8)).take(16), "AES"))

  def getInstance(): AES = instance
}
