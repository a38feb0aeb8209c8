/*
 * Reads the Debezium connector settings from a prefixed property reader: the endpoint and source
 * database type as plain strings, and every "env-param."-prefixed key as an environment variable
 * map with the prefix removed.
 */
package com.valbedex.installer.debezium

import com.valbedex.installer.config.{ConfigProvider, PropertyReader}

import scala.collection.mutable

object DebeziumConstants extends Enumeration {
  type DebeziumProp = Value
  val ConnectorEndpoint = Value("endpoint")
  val SourceDBType = Value("db-type")

  implicit def DebeziumPropToString(x: DebeziumProp): String = x.toString
}

class DebeziumProperties(propReader: PropertyReader) {
  import DebeziumConstants._

  /**
   * A missing key yields an empty string rather than an error, and the read happens only on first
   * access.
   */
  lazy val connectorEndpoint: String = propReader.propOpt(ConnectorEndpoint).getOrElse("")
  lazy val sourceDBType: String = propReader.propOpt(SourceDBType).getOrElse("")

  def getDebeziumConnectorEnvVars(): mutable.Map[String, String] = {
    val envMap = mutable.Map[String, String]()

    for ((k, v) <- propReader.iterateTryProps.toMap) {
      val key = k.toString

      if (key.startsWith("env-param.")) {
        // Since the key starts with the prefix, indexOf returns 0 and the substring drops exactly
        // the prefix, e.g. "env-param.DB_HOST" becomes "DB_HOST".
        envMap.put(key.substring(key.indexOf("env-param.") +"env-param.".length), v.get.value)
      }
    }

    envMap
  }
}

trait DebeziumPropertiesProvider { self: ConfigProvider =>
  import com.valbedex.installer.config.ini.Path

  /**
   * The self-type requires a ConfigProvider, which supplies rootProperties.
   */
  def prefixedDebeziumProps(prefix: Path) = new DebeziumProperties(rootProperties.prefixed(prefix))
}
