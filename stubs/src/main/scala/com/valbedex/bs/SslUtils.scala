// Stand-in for the maker's com.valbedex.bs library (not served by any registry): only the members
// the installer calls.
package com.valbedex.bs

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.{HttpsURLConnection, KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.valbedex.bs.utils.Control.using

object SslUtils {

  private def load(path: String, password: String, storeType: String): KeyStore = {
    val ks = KeyStore.getInstance(Option(storeType).filter(_.nonEmpty).getOrElse(KeyStore.getDefaultType))
    using(new FileInputStream(path))(in => ks.load(in, Option(password).map(_.toCharArray).orNull))
    ks
  }

  /**
   * Makes the given trust store (and the key store, when one is given) the JVM's default SSL
   * context, for the HTTPS calls that follow.
   */
  def initSSL(trustStore: String, trustStorePassword: String, trustStoreType: String,
              keyStore: String, keyStorePassword: String, keyStoreType: String): Unit = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(load(trustStore, trustStorePassword, trustStoreType))
    val keyManagers = if (keyStore == null || keyStore.isEmpty) null else {
      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      kmf.init(load(keyStore, keyStorePassword, keyStoreType), Option(keyStorePassword).map(_.toCharArray).orNull)
      kmf.getKeyManagers
    }
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(keyManagers, tmf.getTrustManagers, null)
    SSLContext.setDefault(ctx)
    HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory)
  }
}
