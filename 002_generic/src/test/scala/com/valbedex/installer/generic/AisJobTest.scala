/*
 * Runs the installer end to end against the stub AIS under ../stubs/ais and checks what each run
 * leaves in the stub's state folder, which sits in the JUnit temp folder. The Ais helper writes
 * conf/ais.conf and server.properties, lays out image versions, runs the installer with
 * AIS_STUB_STATE naming the state folder, and reads that folder back. Each test calls image before
 * run. The first test runs install, upgrade and upgrade again on one state, so each phase sees the
 * previous phase's work.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path
import java.util.Properties

import com.valbedex.bs.infra.cipher.AES
import com.valbedex.installer.generic.InstallerRun._
import com.valbedex.stubs.ais.AisState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The "AIS Steps" task against the AIS stand-in (stubs/ais), whose state folder is a temp folder. */
class AisJobTest {
  /**
   * Resolved against the working directory, so the tests must run from the module folder; ais.conf
   * gets the absolute form.
   */
  private val standIn = new File("../stubs/ais").getCanonicalPath

  /**
   * The state folder is always tmp/ais-state while the home is tmp/<password>. Two Ais built on
   * one tmp with different passwords therefore get separate homes but share one state, and the
   * wrong-password case relies on that.
   */
  private class Ais(tmp: Path, version: String, password: String = "secret", conf: String = "") {
    val state: File = tmp.resolve("ais-state").toFile
    val home: File = newAppHome(tmp.resolve(password))
    // server.properties always holds the same admin password, so only an Ais built with the
    // default password gets past the login; version is the platform version the installer reports.
    write(state, "server.properties", s"user=admin\npassword=secret\nversion=$version\nkeystore.access=ks\n")
    write(home, "conf/ais.conf", s"ais.server.path=$standIn\nais.instance.path=$state/instance\nais.host=localhost\n" +
      s"ais.port=7070\nais.user=admin\nais.password=$password\n$conf")

    def run(args: String*): Result = runWithEnv(home, Map("AIS_STUB_STATE" -> state.getPath), args: _*)
    /**
     * The parameter version shadows the AIS version: it names the image, not the platform. The
     * manifest entry goes first, so image("1.0", "Var_Files/prod.xml" -> c) writes image/Acme
     * 1.0/Manifest/1.0.mf holding Version=1.0, then image/Acme 1.0/Var_Files/prod.xml.
     */
    def image(version: String, files: (String, String)*): Unit =
      ((s"Manifest/$version.mf" -> s"Version=$version\n") +: files).foreach { case (p, c) => write(home, s"image/Acme $version/$p", c) }
    def text(path: String): String = read(state, path)
    def exists(path: String): Boolean = new File(state, path).exists
    def props(path: String): Properties = AisState.load(new File(state, path))
  }

  private def enc(s: String) = AES.getInstance().Encrypt(s)

  @Test
  def installThenUpgradeWithAPatchLeaveTheirWorkInTheStandIn(@TempDir tmp: Path): Unit = {
    val ais = new Ais(tmp, "4.23")
    ais.image("1.0",
      "Configuration_Files/Overwrite/app.ini" -> "[main]\nhost=old\n^secret=\ndbtype=x\n",
      "Resources/replace.resource" -> ("replace.host=newhost\nreplace.secret=s3cret\n" +
        "replace.dbtype.value=postgresql\nreplace.dbtype.specialized=aisDbType\n"),
      "Configuration_Files/Keep_Current/conf/rules.xml" -> """<rules><rule name="a" limit="1"/></rules>""",
      "Configuration_Files/Overwrite/conf/app.xml" -> """<app url="${URL}"/>""",
      "Var_Files/prod.xml" -> """<vars><var name="URL" value="http://localhost/x"/></vars>""",
      "Resources/variable_files.resource" -> "var.prod.install=app.*\\.xml\n",
      "Configuration_Files/Overwrite/scripts/run.sh" -> "echo hi\n",
      "AIS_Repository/Overwrite/Core.apk" -> "version=1.0\nais.version=4.0\n",
      "AIS_Repository/Keep_Current/Extra.apk" -> "version=1.0\n",
      "AIS_Objects/Rules/r1.aro" -> "name=r1\n",
      "Java_Solutions/sol1/a.jar" -> "a", "Java_Solutions/sol1/old-lib.jar" -> "old",
      "Resources/ais_config.resource" -> ("ais_config.max_threads=8\n^ais_config.db_password=" + enc("dbpw") +
        "\nais_external_config_overwrite.ext.key=v1\n"),
      "Executions/AIS_ExecutionPlans/ep.conf" -> ("ais_execution_plan.a.name=LoadData\nais_execution_plan.a.arg1=full\n" +
        "^ais_execution_plan.a.arg2=" + enc("planpw") + "\n"))
    val install = ais.run("install")
    assertEquals(0, install.exitCode, install.toString)

    assertEquals("1.0", ais.props("packages/Core.properties").getProperty("version"))
    assertEquals("new-objects-only", ais.props("packages/Extra.properties").getProperty("imported"))
    assertTrue(ais.exists("objects/Rules/r1.aro") && ais.exists("java_solutions/sol1/old-lib.jar"))
    assertEquals("sol1\nsol1\n", ais.text("class-loader-releases.log"))
    val ini = ais.text("instance/app.ini")
    // replace.host swaps the host and the specialized dbtype turns postgresql into PostgreSQL. The
    // ^secret key keeps its ^ mark, with a value that is neither empty nor the plain text from the
    // resource.
    assertTrue(ini.contains("host=newhost") && ini.contains("dbtype=PostgreSQL") && ini.contains("^secret="), ini)
    assertFalse(ini.contains("s3cret") || ini.contains("^secret=\n"), ini)
    // ${URL} is filled from Var_Files/prod.xml because var.prod.install matches app.xml through
    // the pattern app.*\.xml.
    assertTrue(ais.text("instance/conf/app.xml").contains("http://localhost/x"))
    assertTrue(ais.exists("instance/scripts/run.sh"))
    val config = ais.props("configuration/instance.properties")
    // The ais_config. prefix is dropped and underscores become spaces, so ais_config.max_threads=8
    // comes back as max threads=8. The ^ entry must be stored, but not in plain text.
    assertEquals("8", config.getProperty("max threads"))
    assertFalse(Seq(null, "", "dbpw").contains(config.getProperty("db password")), config.toString)
    assertEquals("v1", ais.props("configuration/instance-external.properties").getProperty("ext.key"))
    // Plan a gives one tab-separated line: its name, then its arguments in order, with the
    // encrypted one decrypted.
    assertEquals("LoadData\tfull\tplanpw\n", ais.text("execution-plans.log"))
    assertTrue(ais.exists("instance/Manifest/Acme/1.0.mf"))

    ais.image("1.1",
      "Resources/prerequisites_solution_version.resource" -> "prerequisites.previous_patch_installed_on_ais=1.0\n",
      "AIS_Repository/Overwrite/Core.apk" -> "version=1.1\nais.version=4.0\n",
      "Java_Solutions_Update/sol1/b.jar" -> "b",
      "Resources/java_solution_delete.resource" -> "javaSolutionDelete.old=old-.*\\.jar\n",
      "Upgrade_XML_Files/rules.xml" -> """<rules><rule name="a" limit="9"/><rule name="b" limit="2"/></rules>""",
      "Resources/upgrade_xml_files.resource" -> "upgrade_xml_files.conf.rules=rules\\.xml\n")
    val upgrade = ais.run("upgrade")
    assertEquals(0, upgrade.exitCode, upgrade.toString)
    assertTrue(upgrade.has("Delete APK Core: step was executed successfully"), upgrade.toString)
    assertEquals("1.1", ais.props("packages/Core.properties").getProperty("version"))
    assertTrue(ais.exists("java_solutions/sol1/a.jar") && ais.exists("java_solutions/sol1/b.jar"))
    assertFalse(ais.exists("java_solutions/sol1/old-lib.jar"))
    val rules = ais.text("instance/conf/rules.xml")
    // rules.xml came from Keep_Current, so the merge keeps rule a with its installed limit 1 and
    // only adds rule b from the upgrade file. The attributes are written back with limit before
    // name.
    assertTrue(rules.contains("""<rule limit="1" name="a"/>""") && rules.contains("""name="b""""), rules)
    assertTrue(ais.exists("instance/Manifest/Acme/1.1.mf"))

    // Every step of the upgrade is recorded as done, so this run executes none, and the execution
    // plan log still holds its single line from the install.
    val rerun = ais.run("upgrade")
    assertEquals(0, rerun.exitCode, rerun.toString)
    assertTrue(rerun.has("step was already executed, skipping"), rerun.toString)
    assertFalse(rerun.has("step was executed successfully"), rerun.toString)
    assertEquals("LoadData\tfull\tplanpw\n", ais.text("execution-plans.log"))
  }

  @Test
  def platformVersionNewerPackageAndWrongPasswordStopTheImage(@TempDir tmp: Path): Unit = {
    val ais = new Ais(tmp, "4.10")
    ais.image("1.0",
      "Resources/prerequisites_platform.resource" -> "prerequisites.ais_minimum_version=4.20\n",
      "AIS_Repository/Overwrite/New.apk" -> "version=1.0\nais.version=4.30\n")
    val old = ais.run("install")
    assertEquals(1, old.exitCode, old.toString)
    assertTrue(old.has("Incompatible version: AIS minimum version:4.20; currently installing on AIS 4.10"), old.toString)

    // --ignorePlatformPrereqs gets past the 4.20 minimum, but New.apk asks for AIS 4.30, so its
    // precondition fails and nothing is imported into packages.
    val ignored = ais.run("install", "--ignorePlatformPrereqs")
    assertEquals(1, ignored.exitCode, ignored.toString)
    assertTrue(ignored.has("evaluating preconditions failed (The AIS server version is older from the APK file.)"), ignored.toString)
    assertFalse(ais.exists("packages"))

    // This Ais uses the same tmp, so it rewrites the shared state but has its own home under
    // tmp/wrong. The console only says the version could not be read; the login failure is in
    // installer.log.
    val wrong = new Ais(tmp, "4.10", password = "wrong")
    wrong.image("1.0")
    val refused = wrong.run("install")
    assertEquals(1, refused.exitCode, refused.toString)
    assertTrue(refused.has("Error Getting AIS Version."), refused.toString)
    assertTrue(read(wrong.home, "logs/installer.log").contains("Login failed: wrong user name or password"))
  }

  @Test
  def belowAis416JavaUpdatesAreSkippedWithInstructionsAndPasswordManagerEncrypts(@TempDir tmp: Path): Unit = {
    val ais = new Ais(tmp, "4.15", conf = s"ais.passwordManager.keystorePath=${tmp.resolve("pm.keystore")}\n" +
      "ais.passwordManager.keystoreAccess=pm\n")
    ais.image("1.0",
      "Java_Solutions_Update/sol1/b.jar" -> "b",
      "Resources/java_solution_delete.resource" -> "javaSolutionDelete.old=old-.*\\.jar\n",
      "manualInstructions/deployJarUpdate.txt" -> "Copy the solution jars by hand.\n",
      "Resources/ais_config.resource" -> ("^ais_config.db_password=" + enc("dbpw") + "\n"))
    val install = ais.run("install")
    assertEquals(0, install.exitCode, install.toString)
    // The steps below 4.16 are reported, not run, and the text of
    // manualInstructions/deployJarUpdate.txt from the image is printed; sol1 never reaches the
    // state.
    assertTrue(install.has("Skipping Step: Update sol1. (Supported from AIS 4.16; currently installing on AIS 4.15)"), install.toString)
    assertTrue(install.has("Skipping Step: Delete old-.*\\.jar."), install.toString)
    assertTrue(install.has("Copy the solution jars by hand."), install.toString)
    assertFalse(ais.exists("java_solutions/sol1"))
    assertTrue(tmp.resolve("pm.keystore").toFile.isFile)
    assertFalse(Seq(null, "", "dbpw").contains(ais.props("configuration/instance.properties").getProperty("db password")))

    // no key store path: the instance's key store; a package step that has no version to check
    // and did not run keeps the manifest back
    val plain = new Ais(tmp.resolve("plain"), "4.15", conf = "ais.passwordManager.keystoreAccess=ks\n")
    plain.image("1.0", "AIS_Repository/Overwrite/NoVersion.apk" -> "description=x\n",
      "Resources/ais_config.resource" -> ("^ais_config.db_password=" + enc("dbpw") + "\n"))
    // -x Overwrite/NoVersion.apk leaves that package step out of the run, so it is still not done
    // when the manifest is to be updated.
    val excluded = plain.run("install", "-x", "Overwrite/NoVersion.apk")
    assertEquals(0, excluded.exitCode, excluded.toString)
    assertTrue(plain.exists("instance/ais.keystore"))
    assertTrue(excluded.has("not updated, steps are not done"), excluded.toString)
    assertFalse(plain.exists("instance/Manifest/Acme/1.0.mf"))
  }
}
