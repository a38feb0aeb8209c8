/*
 * Runs the AVA tasks against a TableauServer stub started on a free port and checks the data
 * sources and workbooks it stores in its state folder. appHome writes conf/ava.conf with two
 * database profiles, the resource files that map each data source connection to a profile, and the
 * .tds, .tdsx and workbook files of image 1.0. withServer keeps the stub up for one test body
 * only.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import com.valbedex.stubs.tableau.TableauServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zeroturnaround.zip.ZipUtil

/** AVA Steps: data sources and workbooks published to the Tableau Server stand-in. */
class AvaJobTest {

  private val image = "image/Acme Solution 1.0"

  /**
   * caption is the connection name that a resource key ends with, and cls is its class. Every
   * connection starts on devhost, devdb and dev, so the asserts can see the rewrite. For example,
   * tds("main", "postgres") gives caption 'main' and name 'postgres.0a1'.
   */
  private def tds(caption: String, cls: String) =
    s"""<?xml version='1.0' encoding='utf-8' ?>
       |<datasource formatted-name='ds' inline='true' version='18.1'>
       |  <connection class='federated'>
       |    <named-connections>
       |      <named-connection caption='$caption' name='$cls.0a1'>
       |        <connection class='$cls' dbname='devdb' server='devhost' username='dev' />
       |      </named-connection>
       |    </named-connections>
       |  </connection>
       |</datasource>
       |""".stripMargin

  /** An app.home against a stand-in on `port` that signs in admin/secret; `resources` adds image resources. */
  private def appHome(tmp: Path, port: Int, password: String, resources: String = ""): File = {
    val home = newAppHome(tmp)
    write(home, s"$image/Manifest/1.0.mf", "Version=1.0\n")
    write(home, "conf/ava.conf",
      s"""ava.url=http://localhost:$port
         |ava.user=admin
         |ava.password=$password
         |ava.connection-timeout=
         |ava.read-timeout=
         |db-pg.type=postgresql
         |db-pg.host=pghost
         |db-pg.postgresql.port=5432
         |db-pg.postgresql.name=appdb
         |db-pg.user=app
         |db-pg.password=apppw
         |db-pg.schema-name=public
         |db-ora.type=oracle
         |db-ora.host=orahost
         |db-ora.oracle.port=1521
         |db-ora.oracle.service-name=ORCL
         |db-ora.user=rep
         |db-ora.password=reppw
         |db-ora.schema-name=REP
         |""".stripMargin)
    // A key reads ava_datasource.<project>.<data source>.<connection caption>=<profile>, so
    // Sales.SalesDS.main takes db-pg; resources appends more such lines.
    write(home, s"$image/Resources/ava_datasource.resource",
      "ava_datasource.Sales.SalesDS.main=db-pg\nava_datasource.Finance.Ledger.ora=db-ora\n" + resources)
    write(home, s"$image/Resources/ava_workbook.resource", "ava_workbook.Sales.Overview.tabbed=true\n")
    write(home, s"$image/AVA_Datasources/Sales/postgresql/SalesDS.tds", tds("main", "postgres"))
    // write first creates the empty Ledger.tdsx, then packEntry turns it into an archive whose
    // single entry is Ledger.tds.
    ZipUtil.packEntry(write(tmp.toFile, "Ledger.tds", tds("ora", "oracle")),
      write(home, s"$image/AVA_Datasources/Finance/oracle/Ledger.tdsx", ""))
    write(home, s"$image/AVA_Workbooks/Sales/Overview.twbx", "overview workbook")
    write(home, s"$image/AVA_Workbooks/Finance/Ledger Book.twb", "<workbook/>")
    home
  }

  private def withServer(tmp: Path)(f: (Int, File) => Unit): Unit = {
    val state = new File(tmp.toFile, "tableau-state")
    val server = TableauServer.start(0, state, "admin", "secret")
    // Port 0 lets the system pick a free port; stop(0) in finally shuts the stub down even when an
    // assert fails.
    try f(server.getAddress.getPort, state) finally server.stop(0)
  }

  @Test
  def installPublishesDataSourcesAndWorkbooks(@TempDir tmp: Path): Unit = withServer(tmp) { (port, state) =>
    val home = appHome(tmp, port, "secret")
    val install = run(home, "install")
    assertEquals(0, install.exitCode, install.toString)

    // the work copy names each connection; the connection update then points it at the real server
    val sales = read(state, "valbedex/Sales/datasources/SalesDS.tds")
    // For postgres the host and port land together in server, as pghost,5432.
    for (a <- Seq("server=\"pghost,5432\"", "dbname=\"appdb\"", "username=\"app\"", "schema=\"public\""))
      assertTrue(sales.contains(a), a + " in " + sales)
    val ledger = new String(ZipUtil.unpackEntry(new File(state, "valbedex/Finance/datasources/Ledger.tdsx"), "Ledger.tds"), UTF_8)
    // The oracle connection inside the .tdsx keeps the port apart and takes the service name from
    // db-ora.
    for (a <- Seq("server=\"orahost\"", "port=\"1521\"", "service=\"ORCL\"", "username=\"rep\"", "schema=\"REP\""))
      assertTrue(ledger.contains(a), a + " in " + ledger)

    assertEquals("overview workbook", read(state, "valbedex/Sales/workbooks/Overview.twbx"))
    assertEquals("showTabs=true\n", read(state, "valbedex/Sales/workbooks/Overview.properties"))
    // Ledger Book has no ava_workbook key, so it is published with tabs off.
    assertEquals("showTabs=false\n", read(state, "valbedex/Finance/workbooks/Ledger Book.properties"))
  }

  @Test
  def unresolvedConnectionAndWrongPasswordFail(@TempDir tmp: Path): Unit = withServer(tmp) { (port, _) =>
    // db-none is no profile in ava.conf, which leaves Broken unresolved; the wrong password makes
    // sign-in fail.
    val home = appHome(tmp, port, "wrong", "ava_datasource.Sales.Broken.main=db-none\n")
    write(home, s"$image/AVA_Datasources/Sales/postgresql/Broken.tds", tds("main", "postgres"))

    val show = run(home, "show", "-V")
    assertEquals(0, show.exitCode, show.toString)
    assertTrue(show.has("Publish Data Sources [Unresolved]"), show.toString)
    assertTrue(show.has("Data Source 'Broken' cannot be published. Please specify database type for the following connection(s): 'main' using 'db-none'"), show.toString)

    // -i runs only the named task, and an unresolved one is refused before anything is published.
    val unresolved = run(home, "install", "-i", "Publish Data Sources")
    assertNotEquals(0, unresolved.exitCode, unresolved.toString)
    assertTrue(unresolved.has("Cannot execute task with unresolved steps"), unresolved.toString)

    // Publish Workbooks has no unresolved step, so it runs and stops at sign-in.
    val refused = run(home, "install", "-i", "Publish Workbooks")
    assertNotEquals(0, refused.exitCode, refused.toString)
    assertTrue(refused.has("Signin Error: Error signing in to Tableau Server: wrong user name or password for 'admin' (401001)"), refused.toString)
  }
}
