/*
 * Runs the Debezium Connector Step against a Kafka Connect stub on a free port and checks the
 * connector JSON it received, which it keeps as one file per connector in its state folder.
 * appHome writes conf/debezium.conf with the endpoint, the postgresql db type and the DB_HOST and
 * DB_PORT values. connector gives a body whose fields carry @env markers.
 */
package com.valbedex.installer.generic

import java.io.File
import java.net.ServerSocket
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import com.valbedex.stubs.connect.ConnectStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Debezium connector upload against the Kafka Connect stand-in. */
class DebeziumJobTest {
  private val task = "Debezium Connector Step"
  private val connectors = "image/Acme Solution 1.0/Debezium_Connectors"

  private def appHome(tmp: Path, endpoint: String, dbHost: String = "dbhost"): File = {
    val home = newAppHome(tmp)
    write(home, "image/Acme Solution 1.0/Manifest/1.0.mf", "Version=1.0\n")
    write(home, "conf/debezium.conf", s"debezium-connector.endpoint=$endpoint\ndebezium-connector.db-type=postgresql\n" +
      s"debezium-connector.env-param.DB_HOST=$dbHost\ndebezium-connector.env-param.DB_PORT=5432\n")
    home
  }

  private def connector(name: String) = s"""{"name":"$name","config":{"database.hostname":"@env:DB_HOST@","database.port":"@env:DB_PORT@"}}"""

  private def withStandIn(tmp: Path)(body: (String, File) => Unit): Unit = {
    val state = tmp.resolve("connect-state").toFile
    val server = ConnectStandIn.start(state, 0)
    // Port 0 lets the system pick a free port; the endpoint handed to the body is that port's
    // /connectors path, and stop(0) runs even when an assert fails.
    try body(s"http://localhost:${server.getAddress.getPort}/connectors", state) finally server.stop(0)
  }

  @Test
  def installUploadsTheConnectorsOfTheDbType(@TempDir tmp: Path): Unit = withStandIn(tmp) { (endpoint, state) =>
    val home = appHome(tmp, endpoint)
    write(home, s"$connectors/Overwrite/postgresql/inventory.json", connector("inventory"))
    write(home, s"$connectors/Keep_Current/postgresql/sub/orders.json", connector("orders"))
    write(home, s"$connectors/Overwrite/mysql/other.json", connector("other"))
    write(home, s"$connectors/New_Only/postgresql/fresh.json", connector("fresh"))
    val first = run(home, "install", "-i", task)
    assertEquals(0, first.exitCode, first.toString)
    val sent = """{"name":"%s","config":{"database.hostname":"%s","database.port":"5432"}}"""
    assertEquals(sent.format("inventory", "dbhost"), read(state, "inventory.json"))
    assertEquals(sent.format("orders", "dbhost"), read(state, "orders.json"))
    // The work copy under work/1.0 holds the same substituted body that was sent.
    assertEquals(sent.format("inventory", "dbhost"), read(home, "work/1.0/Debezium_Connectors/inventory.json"))
    // Only the postgresql folders of Overwrite and Keep_Current are sent, sub folders included;
    // the mysql and New_Only connectors are not uploaded by this install.
    assertEquals(Set("inventory.json", "orders.json"), state.list.toSet)

    // on a rerun Overwrite replaces the connector, and the existing Keep_Current one (409) stays
    write(home, "conf/debezium.conf", read(home, "conf/debezium.conf").replace("=dbhost", "=newhost"))
    val again = run(home, "install", "-i", task)
    assertEquals(0, again.exitCode, again.toString)
    assertEquals(sent.format("inventory", "newhost"), read(state, "inventory.json"))
    assertEquals(sent.format("orders", "dbhost"), read(state, "orders.json"))
  }

  @Test
  def anUnreachableOrRefusingEndpointFailsTheStep(@TempDir tmp: Path): Unit = {
    // Binding port 0 and closing the socket gives a port with no listener, so the connection is
    // refused.
    val closedPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val unreachable = s"http://localhost:$closedPort/connectors"
    val home = appHome(tmp, unreachable)
    write(home, s"$connectors/Keep_Current/postgresql/orders.json", connector("orders"))
    val down = run(home, "install", "-i", task)
    assertNotEquals(0, down.exitCode, down.toString)
    assertTrue(down.has("ConnectException: Connection refused"), down.toString)
    // The console shows the exception, and the tech log names the endpoint that failed.
    assertTrue(read(home, "logs/installer-tech.log").contains(s"Failed uploading debezium connector to end-point: '$unreachable'"))

    withStandIn(tmp) { (endpoint, state) =>
      write(home, "conf/debezium.conf", read(home, "conf/debezium.conf").replace(unreachable, endpoint))
      // broken.json has no name, so the stub answers 400 and the step fails with its message.
      write(home, s"$connectors/Overwrite/postgresql/broken.json", """{"config":{}}""")
      val refused = run(home, "install", "-i", task)
      assertNotEquals(0, refused.exitCode, refused.toString)
      assertTrue(refused.has("""The body is not a JSON object with a \"name\""""), refused.toString)
      assertTrue(refused.has("(400)"), refused.toString)
    }
  }
}
