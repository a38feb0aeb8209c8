/*
 * Builds a Kafka admin client from connection and security settings and uses it to create the
 * topics named in a configuration string, as an installer step. KafkaUtil builds its admin client
 * as soon as it is constructed, translating the security protocol and SASL mechanism into client
 * properties. createTopics returns a step whose execute lists the existing topics, creates only
 * the missing ones in one batch, and waits for that batch to finish.
 */
package com.valbedex.installer.kafka

import java.util.Properties

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.config.ConfigProvider
import com.valbedex.installer.logging.InstallerLoggerProvider.defaultLogger
import com.valbedex.installer.step.{AssertionResult, Assertions, Context, PassedAssertion, SingleStep}
import org.apache.kafka.clients.admin.{AdminClient, CreateTopicsResult, NewTopic}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * The self-type means this trait can only be mixed into a class that also provides
 * KafkaPropertiesProvider and ConfigProvider.
 */
trait KafkaStepsFactory {
  this: KafkaPropertiesProvider with ConfigProvider =>

  /**
   * Each call constructs a new KafkaUtil, and with it a new admin client.
   */
  def kafkaUtil(kafkaProp: KafkaProperties): KafkaUtil = new KafkaUtil(kafkaProp)

  class KafkaUtil(kafkaProp: KafkaProperties) extends ExceptionHandling {
    val TOPICS_DELIMITER = ","
    val TOPIC_CONFIGS_DELIMITER = "#"
    val SASL_PLAIN_TEXT = "SASL_PLAINTEXT"
    val SASL_SSL = "SASL_SSL"
    val SSL = "SSL"
    val PLAIN = "PLAIN"
    val SCRAM = "SCRAM"
    val AWS_MSK_IAM = "AWS_MSK_IAM"

    val adminClient: AdminClient = {
      val props = new Properties()

      props.put("bootstrap.servers", kafkaProp.kafkaBrokers)
      // the PLAIN mechanism, logged in with the configured user and password
      def putPlainSasl(): Unit = {
        props.put("sasl.mechanism", PLAIN)
        props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required "
          + s"""username="${kafkaProp.user}" """
          + s"""password="${kafkaProp.password}";""")
      }
      kafkaProp.securityProtocol match {
        case SASL_SSL =>
          props.put("security.protocol", SASL_SSL)
          kafkaProp.saslMechanism match {
            // Any mechanism name starting with SCRAM is passed through unchanged, so both SCRAM
            // variants reach the ScramLoginModule.
            case scram if scram.startsWith(SCRAM) =>
              props.put("sasl.mechanism", kafkaProp.saslMechanism)
              props.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required "
                + s"""username="${kafkaProp.user}" """
                + s"""password="${kafkaProp.password}";""")
            case AWS_MSK_IAM =>
              props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;")
              props.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler")
              props.put("sasl.mechanism", AWS_MSK_IAM)
            // PLAIN, also when no mechanism is set, as with SASL_PLAINTEXT
            case PLAIN | "" => putPlainSasl()
          }
          // Truststore settings are added only when non-empty, so the client's default truststore
          // applies otherwise.
          if (!kafkaProp.trustStoreLocation.isEmpty) {
            props.put("ssl.truststore.location", kafkaProp.trustStoreLocation)
          }

          if (!kafkaProp.trustStorePassword.isEmpty) {
            props.put("ssl.truststore.password", kafkaProp.trustStorePassword)
          }
        case SASL_PLAIN_TEXT =>
          putPlainSasl()
          props.put("security.protocol", SASL_PLAIN_TEXT)
        case SSL =>
          props.put("security.protocol", SSL)
          // Unlike SASL_SSL, SSL always sets both truststore keys, even when their values are
          // empty.
          props.put("ssl.truststore.location", kafkaProp.trustStoreLocation)
          props.put("ssl.truststore.password", kafkaProp.trustStorePassword)
          if (!kafkaProp.keyStoreLocation.isEmpty) {
            props.put("ssl.keystore.location", kafkaProp.keyStoreLocation)
          }

          if (!kafkaProp.keyStorePassword.isEmpty) {
            props.put("ssl.keystore.password", kafkaProp.keyStorePassword)
          }
        case "" =>
        // Setting no parameters, relying on default values
      }
      // Secrets are masked before the properties are logged
      val loggedProps = props.asScala.map { case (key, value) =>
        // Keys containing "password" and the JAAS line, which embeds user and password, are
        // replaced by asterisks.
        key -> (if (key.contains("password") || key == "sasl.jaas.config") "******" else value)
      }
      defaultLogger.info(s"Properties used to create admin client: $loggedProps")
      AdminClient.create(props)
    }

    /**
     * Blocks on the future until the broker returns the topic names.
     */
    def listTopics(): mutable.Set[String] = {
      adminClient.listTopics().names().get().asScala
    }

    /**
     * The step's execute throws on failure, so a failed creation stops the step instead of passing
     * silently.
     */
    def createTopics(): SingleStep = new SingleStep with Assertions {
      override def execute(context: Context): Unit = {
        val topicsList = ListBuffer.empty[NewTopic]
        val topics = listTopics()
        Try {
          // The setting is a comma-separated list of name#partitions#replication entries;
          // "orders#3#2, logs#1#1" yields two topics, with 3 partitions and replication 2, and 1
          // and 1.
          kafkaProp.topicConfigurations.split(TOPICS_DELIMITER).map(_.trim).foreach(topicConfs => {
            val topicConf = topicConfs.split(TOPIC_CONFIGS_DELIMITER).map(_.trim)
            val topicName = topicConf(0)
            // An existing topic is only logged, so its partition and replication fields are never
            // parsed.
            if (topics.exists(_.equals(topicName))) {
              defaultLogger.info(s"Topic [$topicName] already exists.")
            } else {
              // A missing or non-numeric field here throws inside the Try, failing the whole step
              // before any topic is created.
              val numPartitions = topicConf(1).toInt
              val replicationFactor = topicConf(2).toShort
              topicsList += new NewTopic(topicName, numPartitions, replicationFactor)
            }
          })
          val topicResult: CreateTopicsResult = adminClient.createTopics(topicsList.result().asJava)
          // Waits for every topic in the batch; a failure is passed to decorate with the message
          // below, and get then throws it.
          topicResult.all().get()
        }.decorate("Failed creating topic(s)").get
      }

      override def uniqueIdentifier: String = name

      override def name: String = "create kafka topic(s)"

      // Returning None means the step does not report itself as already done; existing topics are
      // skipped within execute instead.
      override def isStepExecuted: Option[AssertionResult] = None

      override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

      override def preCondition: AssertionResult = PassedAssertion
    }
  }

}
