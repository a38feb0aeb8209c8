/*
 * Defines the Kafka property keys and a lazy wrapper that reads them from a PropertyReader.
 * KafkaPropertiesProvider, mixed into a ConfigProvider, narrows the root properties to a prefix
 * path and gives that scoped reader to KafkaProperties. Each field then looks up its key on first
 * access only.
 */
package com.valbedex.installer.kafka

import com.valbedex.installer.config.ConfigProvider
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.config.PropertyReader

object KafkaConstants extends Enumeration() {
  type KafkaProp = Value
  val KafkaBrokers = Value("brokers")
  val TopicConfigurations = Value("topic.configurations")
  val SaslMechanism = Value("sasl.mechanism")
  val SecurityProtocol = Value("security.protocol")
  val User = Value("user")
  val Password = Value("password")
  val TrustStoreLocation = Value("ssl.truststore.location")
  val TrustStorePassword = Value("ssl.truststore.password")
  val KeyStoreLocation = Value("ssl.keystore.location")
  val KeyStorePassword = Value("ssl.keystore.password")

  import scala.language.implicitConversions
  /**
   * Lets a value such as User stand in for its key name "user" wherever a String is expected.
   */
  implicit def KafkaPropToString(x: KafkaProp) = x.toString
}

import KafkaConstants._

class KafkaProperties(propReader:PropertyReader) {

  /**
   * Optional keys fall back to an empty string when absent.
   */
  lazy val kafkaBrokers: String = propReader.propOpt(KafkaBrokers).getOrElse("")
  /**
   * Read with prop rather than propOpt, so there is no empty-string fallback.
   */
  lazy val topicConfigurations: String = propReader.prop(TopicConfigurations)

  lazy val saslMechanism: String = propReader.propOpt(SaslMechanism).getOrElse("")
  lazy val securityProtocol: String = propReader.propOpt(SecurityProtocol).getOrElse("")

  lazy val user: String = propReader.prop(User)
  lazy val password: String = propReader.prop(Password)

  lazy val trustStoreLocation: String = propReader.propOpt(TrustStoreLocation).getOrElse("")
  lazy val trustStorePassword: String = propReader.propOpt(TrustStorePassword).getOrElse("")
  lazy val keyStoreLocation: String = propReader.propOpt(KeyStoreLocation).getOrElse("")
  lazy val keyStorePassword: String = propReader.propOpt(KeyStorePassword).getOrElse("")
}

trait KafkaPropertiesProvider {
  // The self-type requires a ConfigProvider, which supplies rootProperties.
  this: ConfigProvider =>
  def prefixedKafkaProps(prefix:Path) = new KafkaProperties(rootProperties.prefixed(prefix))
}
