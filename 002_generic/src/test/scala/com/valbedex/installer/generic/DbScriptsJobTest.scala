/*
 * Runs the DB Scripts and Graph-DB Scripts tasks on a local PostgreSQL with the example image's
 * scripts, then checks the rows, versions and psql runs they leave. copyScripts lays out an image
 * version, conf writes conf/db.conf with the profiles, script mappings and env values, and query
 * reads the database over JDBC. Each test instance takes a random schema name, so its schemas
 * don't meet those of other runs.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.file.{Files, Path, StandardCopyOption}
import java.sql.DriverManager
import java.util.UUID

import com.valbedex.bs.infra.cipher.AES
import com.valbedex.installer.generic.InstallerRun._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.JavaConverters._

/**
 * DB Scripts and Graph-DB Scripts on the local PostgreSQL (`.ci/run` starts it), with the example
 * image's generator script; every test works in schemas of its own.
 */
class DbScriptsJobTest {

  /**
   * Eight hex characters of a random UUID. JUnit makes a new instance for each test, so each test
   * gets its own name.
   */
  private val schema = "dbjob_" + UUID.randomUUID.toString.take(8)
  private val exampleScripts = new File("../example/app.home/image/Acme Solution 1.0/DB_Scripts").toPath
  private val pgUrl = "jdbc:postgresql://localhost:5432/valbedex"

  /**
   * Files.walk yields a folder before its contents, so each directory exists before files are
   * copied into it. Files.copy is not told to replace, so the destination must not already hold
   * these files.
   */
  private def copyScripts(home: File, version: String, to: String): File = {
    val dest = new File(home, s"image/Acme Solution $version/$to")
    Files.walk(exampleScripts).iterator.asScala.foreach { p =>
      val target = dest.toPath.resolve(exampleScripts.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(target)
      else Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES)
    }
    write(home, s"image/Acme Solution $version/Manifest/$version.mf", s"Version=$version\n")
    dest
  }

  /**
   * typed=false leaves out both type keys, so the tasks stay unresolved. The password goes in
   * encrypted under a ^ key. envSchema feeds both.env.SCHEMA, while db_env.eu gives the graph
   * entry the schema with _g added.
   */
  private def conf(home: File, typed: Boolean = true, password: String = "valbedex", envSchema: String = schema): Unit = {
    val types = if (typed) "db-common.type=postgresql\ngraph-common.type=postgresql\n" else ""
    write(home, "conf/db.conf", types +
      s"""db-common.host=localhost
         |db-common.user=valbedex
         |^db-common.password=${AES.getInstance().Encrypt(password)}
         |db-common.schema-name=$schema
         |db-common.postgresql.port=5432
         |db-common.postgresql.name=valbedex
         |graph-common.host=localhost
         |graph-common.user=valbedex
         |graph-common.password=valbedex
         |graph-common.postgresql.port=5432
         |graph-common.postgresql.name=valbedex
         |db_script.acme_schema=db-common
         |db_script.acme_usersAndRoles=db-common
         |graph_db_script.acme_schema.eu=graph-common
         |db_env.eu.both.env.SCHEMA=${schema}_g
         |both.env.SCHEMA=$envSchema
         |both.env.REGION=both-region
         |postgresql.env.REGION=pg-region
         |both.env.API_KEY=secret-key
         |both.env.OWNER=ops
         |""".stripMargin)
  }

  /** Base image 1.0 with the example's DB scripts under DB_Scripts and Graph_DB_Scripts. */
  private def baseHome(tmp: Path): File = {
    val home = newAppHome(tmp)
    copyScripts(home, "1.0", "DB_Scripts")
    copyScripts(home, "1.0", "Graph_DB_Scripts")
    conf(home)
    home
  }

  private def query(sql: String, params: String*): List[String] = {
    val con = DriverManager.getConnection(pgUrl, "valbedex", "valbedex")
    try {
      val st = con.prepareStatement(sql)
      params.zipWithIndex.foreach { case (p, i) => st.setString(i + 1, p) }
      val rs = st.executeQuery()
      // takeWhile advances the cursor with next(), and map then reads the first column of that
      // row, one row at a time, before the next advance.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
    } finally con.close()
  }

  /**
   * The schema goes into the SQL text, since a table name can't be a bound parameter; mkString
   * joins the values and gives "" when no row matches.
   */
  private def setting(name: String): String =
    query(s"SELECT value FROM $schema.settings WHERE name = ?", name).mkString

  private def versions(s: String): List[String] = query(s"SELECT version FROM $s.db_version ORDER BY version")

  /**
   * The tech log keeps every run on this home, so the count is cumulative: 2 after install, still
   * 2 after the rerun, 3 after the upgrade.
   */
  private def psqlRuns(home: File): Int =
    "cmd=psql".r.findAllMatchIn(read(home, "logs/installer-tech.log")).size

  @Test
  def installUpgradeAndRerun(@TempDir tmp: Path): Unit = {
    val home = baseHome(tmp)
    val install = run(home, "install")
    assertEquals(0, install.exitCode, install.toString)
    // the postgresql.env value wins over both.env; ^API_KEY reaches the env file encrypted
    assertEquals("pg-region", setting("region"))
    assertEquals("secret-key", AES.getInstance().Decrypt(setting("api_key")))
    assertEquals(List("1.0"), versions(schema))
    // the graph task ran its postfixed entry on its own env file (postgresql_eu.env)
    assertEquals(List("1.0"), versions(schema + "_g"))
    assertEquals(2, psqlRuns(home), install.toString)

    val rerun = run(home, "install")
    assertEquals(0, rerun.exitCode, rerun.toString)
    assertTrue(rerun.has("exec SQL file 'acme_schema.sql': step was already executed"), rerun.toString)
    assertEquals(2, psqlRuns(home), rerun.toString)

    val patch = copyScripts(home, "1.1", "DB_Scripts")
    // OWNER= in the patch's env file has no value, so the OWNER=ops from both.env in db.conf is
    // the value that 1.1.sql inserts.
    write(patch, "Infrastructure/postgresql.env", read(patch, "Infrastructure/postgresql.env") + "OWNER=\n")
    write(patch, "Infrastructure/bin/acme_schema/1.1.sql",
      "INSERT INTO :\"SCHEMA\".settings (name, value) VALUES ('owner', :'OWNER');\n")
    val upgrade = run(home, "upgrade", "-i", "DB Scripts Steps")
    assertEquals(0, upgrade.exitCode, upgrade.toString)
    assertTrue(upgrade.has("generate SQL upgrade file 'acme_schema'"), upgrade.toString)
    assertEquals("ops", setting("owner"))
    assertEquals(List("1.0", "1.1"), versions(schema))
    // The upgrade's work file records 1.0 as the database version it started from.
    assertTrue(read(home, "work/1.1/acme_schema.sql.json").contains("\"lastDBversion\": \"1.0\""))

    // forced: every step runs again, but the summaries say the database holds each version
    assertEquals(3, psqlRuns(home), upgrade.toString)
    val forced = run(home, "upgrade", "-f")
    assertEquals(0, forced.exitCode, forced.toString)
    assertTrue(forced.has("exec SQL file 'acme_schema_eu.sql': step was executed successfully"), forced.toString)
    // The forced run reports the eu step as executed, yet no psql call is added.
    assertEquals(3, psqlRuns(home), forced.toString)
    assertEquals(List("1.0", "1.1"), versions(schema))
  }

  @Test
  def resolutionAndFailures(@TempDir tmp: Path): Unit = {
    val home = baseHome(tmp)
    // Without the type keys both tasks show as unresolved, and the install stops with exit code 1,
    // naming <db-common.type>.
    conf(home, typed = false)
    val show = run(home, "show")
    assertTrue(show.has("DB Scripts Steps [Unresolved]"), show.toString)
    assertTrue(show.has("Graph-DB Scripts Steps [Unresolved]"), show.toString)
    val unresolved = run(home, "install", "-i", "DB Scripts Steps")
    assertEquals(1, unresolved.exitCode, unresolved.toString)
    assertTrue(unresolved.has("Cannot execute unresolved task. Please  specify <db-common.type>"), unresolved.toString)

    // a usersAndRoles script keeps the install form in upgrade mode
    conf(home, password = "wrong")
    // An empty acme_usersAndRoles.sh is enough here; it is deleted again before the install runs
    // below.
    val usersAndRoles = write(home, "image/Acme Solution 1.0/DB_Scripts/Infrastructure/bin/acme_usersAndRoles.sh", "")
    val upgradeTree = run(home, "show", "upgrade", "-V")
    assertTrue(upgradeTree.has("generate SQL file 'acme_usersAndRoles'"), upgradeTree.toString)
    assertTrue(upgradeTree.has("generate SQL upgrade file 'acme_schema'"), upgradeTree.toString)
    usersAndRoles.delete()

    val wrongPassword = run(home, "install", "-i", "DB Scripts Steps")
    assertEquals(1, wrongPassword.exitCode, wrongPassword.toString)
    assertTrue(wrongPassword.has("failed evaluating step exec SQL file 'acme_schema.sql'"), wrongPassword.toString)
    assertTrue(read(home, "logs/installer.log").contains("password authentication failed for user \"valbedex\""))

    // PostgreSQL refuses schema names starting with pg_, so the script fails under -f. The last
    // query checks that no schema starting with this test's name is left.
    conf(home, envSchema = "pg_" + schema)
    val sqlError = run(home, "install", "-f", "-i", "DB Scripts Steps")
    assertEquals(1, sqlError.exitCode, sqlError.toString)
    assertTrue(read(home, "logs/installer.log").contains(s"""ERROR:  unacceptable schema name "pg_$schema""""))
    assertEquals(Nil, query("SELECT schema_name FROM information_schema.schemata WHERE schema_name LIKE ?", schema + "%"))
  }
}
