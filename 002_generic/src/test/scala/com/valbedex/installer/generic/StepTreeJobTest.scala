/*
 * Tests how show prints the step tree and how the task control skips or reruns a step, on an image
 * holding only a manifest and an app.ini. appHome writes an app.ini with a section header, a
 * quoted value holding a dollar sign and a non-ASCII city. It also writes a site.conf line chosen
 * by the caller, so a run should change only host. Runs check the console text, or the work copy
 * byte for byte.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path

import com.valbedex.bs.infra.cipher.AES
import com.valbedex.installer.generic.InstallerRun._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The step tree and the task control, on an image with configuration files only. */
class StepTreeJobTest {

  /**
   * The default replaces host; the encryption test passes a multi-line text of its own.
   */
  private def appHome(tmp: Path, replaceHost: String = "replace.host=newhost"): File = {
    val home = newAppHome(tmp)
    val image = "image/Acme Solution 1.0"
    write(home, s"$image/Manifest/1.0.mf", "Version=1.0\n")
    // The string has no s prefix, so $HOME stays literal and must reach the work copy unexpanded.
    write(home, s"$image/Configuration_Files/Overwrite/app.ini", "[main]\nhost=oldhost\nport=1\nhome=\"$HOME\"\ncity=Z\u00fcrich\n")
    write(home, "conf/site.conf", replaceHost + "\n")
    home
  }

  @Test
  def showPrintsTheTreeWithoutPlaceholders(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp)
    val show = run(home, "show")
    assertEquals(0, show.exitCode, show.toString)
    // Plain show lists the task with its sub step count but not the step itself, and no
    // placeholder entries.
    assertTrue(show.has("Task: Set Configuration Files. There is 1 sub step"), show.toString)
    assertFalse(show.has("Dummy"), show.toString)
    assertFalse(show.has("Step: set properties"), show.toString)

    val help = run(home, "-h")
    assertEquals(0, help.exitCode, help.toString)
    assertTrue(help.has("Usage: valbedex-installer"), help.toString)

    val verbose = run(home, "show", "-V")
    // -V adds the step lines.
    assertTrue(verbose.has("Step: set properties to file:Configuration_Files/Overwrite/app.ini"), verbose.toString)

    // Delete Apks and Upgrade Xml Files are upgrade-only tasks
    assertFalse(show.has("AIS Delete Apks"), show.toString)
    // Adding upgrade to show brings in the upgrade-only tasks.
    val upgrade = run(home, "show", "upgrade")
    assertTrue(upgrade.has("Task: AIS Delete Apks"), upgrade.toString)
    assertTrue(upgrade.has("Task: AIS Upgrade Xml Files"), upgrade.toString)

    // -x drops the task from the tree while the other tasks stay.
    val excluded = run(home, "show", "-x", "Set Configuration Files")
    assertEquals(0, excluded.exitCode, excluded.toString)
    assertFalse(excluded.has("Set Configuration Files"), excluded.toString)
    assertTrue(excluded.has("Task: AIS Deploy Ini Files"), excluded.toString)

    // A Debezium connector file makes that task appear, and steps_order.conf puts it first, ahead
    // of AIS Steps.
    write(home, "image/Acme Solution 1.0/Debezium_Connectors/Overwrite/postgresql/c.json", "{}")
    write(home, "image/Acme Solution 1.0/Resources/steps_order.conf", "stepsOrder.Debezium_Connector_Step=1\n")
    val ordered = run(home, "show")
    assertTrue(ordered.has("1 Task: Debezium Connector Step") && ordered.has("2 Task: AIS Steps"), ordered.toString)
  }

  @Test
  def setConfigurationFilesRunsOnceUnlessForced(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp)
    // a quoted value stays quoted, and the file is UTF-8 whatever the machine's charset
    val first = runWithEnv(home, Map("JAVA_TOOL_OPTIONS" -> "-Dfile.encoding=ISO-8859-1"), "install", "-i", "Set Configuration Files")
    assertEquals(0, first.exitCode, first.toString)
    assertTrue(first.has("step was executed successfully"), first.toString)
    // Lines are written with the platform's separator; only the host line differs from the image.
    assertEquals("[main]\nhost=newhost\nport=1\nhome=\"$HOME\"\ncity=Z\u00fcrich\n".replace("\n", System.lineSeparator),
      read(home, "work/1.0/Configuration_Files/Overwrite/app.ini"))

    val second = run(home, "install", "-i", "Set Configuration Files")
    assertEquals(0, second.exitCode, second.toString)
    // The task control from the first run makes the step skip.
    assertTrue(second.has("step was already executed, skipping"), second.toString)

    // -f runs the step again despite the task control.
    val forced = run(home, "install", "-i", "Set Configuration Files", "-f")
    assertEquals(0, forced.exitCode, forced.toString)
    assertTrue(forced.has("step was executed successfully"), forced.toString)
  }

  @Test
  def encryptedValuesAreDecryptedAndMasked(@TempDir tmp: Path): Unit = {
    // a value that does not decrypt would show as [Error]; the DB job test sees the decrypted value
    val home = appHome(tmp, "^replace.host=" + AES.getInstance().Encrypt("secrethost") +
      // references into trees that other references rewrite or copy
      "\nlink.url=${link.rcm.url}\nlink.rcm.url=${plain.url}\nplain.url=http://localhost/x" +
      "\nbroken.y=${missing.key}\ncopy=${broken}\nalias=${copy.y}")
    // The value after the ^ key is encrypted with the stub AES, so it must decrypt and then print
    // masked. The chained references resolve to the final URL, and references to missing keys do
    // not stop the run.
    val props = run(home, "show", "properties")
    assertEquals(0, props.exitCode, props.toString)
    assertTrue(props.has("link.url = http://localhost/x") && props.has("link.rcm.url = http://localhost/x"), props.toString)
    assertTrue(props.has("^replace.host = **********"), props.toString)
    assertFalse(props.has("secrethost") || props.has("[Error]"), props.toString)
  }
}
