/*
 * Tests the Kafka Topic Creation Steps task against an embedded broker in the test JVM, while the
 * installer runs in a child JVM and reaches the broker through the port written into kafka.conf.
 * withBroker hands the broker's config to each test as an implicit value. topics() uses that value
 * to read the broker's real state with an AdminClient, so assertions compare partitions and
 * replicas as the broker holds them, not as the installer reports them.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.admin.AdminClient
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.JavaConverters._

/** Kafka topic creation against a real broker, started in this JVM on a free port. */
class KafkaJobTest {
  /**
   * Used both to look for the task in show output and to select it with -i.
   */
  private val task = "Kafka Topic Creation Steps"

  private def withBroker(body: EmbeddedKafkaConfig => Unit): Unit =
    // Ports of 0 let the library pick free ports; the config passed to body carries the ports
    // actually used.
    EmbeddedKafka.withRunningKafkaOnFoundPort(EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0))(body)

  /**
   * Writes only a manifest besides kafka.conf, so kafka.conf alone decides whether the task is in
   * the tree; later calls on the same tmp reuse the folder and overwrite kafka.conf.
   */
  private def appHome(tmp: Path, kafkaConf: String): File = {
    val home = newAppHome(tmp)
    write(home, "image/Acme Solution 1.0/Manifest/1.0.mf", "Version=1.0\n")
    write(home, "conf/kafka.conf", kafkaConf)
    home
  }

  /** name -> (partitions, replicas of the first partition) */
  private def topics(implicit cfg: EmbeddedKafkaConfig): Map[String, (Int, Int)] = {
    // A new client per call, closed in finally, so each read sees the broker's current topics.
    val admin = AdminClient.create(Map[String, AnyRef]("bootstrap.servers" -> s"localhost:${cfg.kafkaPort}").asJava)
    try admin.describeTopics(admin.listTopics().names().get()).all().get().asScala.toMap
      .map { case (name, d) => name -> (d.partitions.size, d.partitions.get(0).replicas.size) }
    finally admin.close()
  }

  @Test
  def installCreatesTheMissingTopicsOnce(@TempDir tmp: Path): Unit = withBroker { implicit cfg =>
    // Entries are name#partitions#replicas, separated by commas; the space after one comma is
    // accepted, as the expected map shows.
    val topicsConf = "kafka.topic.configurations=alerts#3#1, audit#5#1,events#1#1\n"
    // Without kafka.brokers, the task is absent from the tree.
    val absent = run(appHome(tmp, topicsConf), "show")
    assertEquals(0, absent.exitCode, absent.toString)
    assertFalse(absent.has(task), absent.toString)
    val saslSsl = run(appHome(tmp, s"kafka.brokers=localhost:${cfg.kafkaPort}\nkafka.security.protocol=SASL_SSL\n" +
      s"kafka.sasl.mechanism=PLAIN\nkafka.user=u\nkafka.password=p\n$topicsConf"), "show")
    assertEquals(0, saslSsl.exitCode, saslSsl.toString)
    assertTrue(saslSsl.has(task), saslSsl.toString)

    // Made before the install with 2 partitions; the expected map keeps 2, not the 5 asked for, so
    // an existing topic is left as it is.
    EmbeddedKafka.createCustomTopic("audit", partitions = 2).get
    val home = appHome(tmp, s"kafka.brokers=localhost:${cfg.kafkaPort}\n$topicsConf")
    val expected = Map("alerts" -> (3, 1), "audit" -> (2, 1), "events" -> (1, 1))
    val first = run(home, "install", "-i", task)
    assertEquals(0, first.exitCode, first.toString)
    assertEquals(expected, topics)

    // The second run exits 0 and leaves the same topics, so existing topics are not created again.
    val again = run(home, "install", "-i", task)
    assertEquals(0, again.exitCode, again.toString)
    assertEquals(expected, topics)
  }

  @Test
  def aTopicTheBrokerRefusesFailsTheStep(@TempDir tmp: Path): Unit = withBroker { implicit cfg =>
    // wide asks for 3 replicas on a single broker, which the broker refuses.
    val home = appHome(tmp, s"kafka.brokers=localhost:${cfg.kafkaPort}\nkafka.topic.configurations=ok#1#1, wide#1#3\n")
    val refused = run(home, "install", "-i", task)
    assertNotEquals(0, refused.exitCode, refused.toString)
    assertTrue(refused.has("InvalidReplicationFactorException: Replication factor: 3 larger than available brokers: 1"), refused.toString)
    assertTrue(read(home, "logs/installer-tech.log").contains("Failed creating topic(s)"))
    // The refused topic is not on the broker.
    assertFalse(topics.contains("wide"), topics.toString)
  }
}
