package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import com.valbedex.stubs.rcm.RcmStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zeroturnaround.zip.ZipUtil

/** The RCM jobs against the RCM stand-in (stubs/rcm): SOAP version check and setup utilities. */
class RcmJobTest {

  private val image = "image/Acme Solution 1.0"

  private def withRcm(tmp: Path, version: String)(test: (File, File) => Unit): Unit = {
    val state = tmp.resolve("rcm-state").toFile
    val rcm = new RcmStandIn("admin", "secret", version, state).start()
    try {
      val home = newAppHome(tmp)
      write(home, "conf/rcm.conf",
        s"""rcm.app.url=http://localhost:${rcm.boundPort}/RCM
           |rcm.app.user=admin
           |rcm.app.password=secret
           |rcm.setup.utilities.path=${new File("../stubs/rcm").getCanonicalPath}
           |rcm.working-dir=${tmp.resolve("rcm-working-dir")}
           |""".stripMargin)
      write(home, s"$image/Manifest/1.0.mf", "Version=1.0\n")
      test(home, state)
    } finally rcm.stop()
  }

  @Test
  def installAndUpgradeLeaveWhatEachJobSentInTheRcm(@TempDir tmp: Path): Unit = withRcm(tmp, "5.9") { (home, state) =>
    write(home, "conf/db.conf", "db-common.type=postgresql\nprerequisites.rcm_minimum_version=5.9\n")
    write(home, s"$image/RCM_Repository/Overwrite/common.apf", "common")
    write(home, s"$image/RCM_Repository/Overwrite/postgresql/pg.apf", "pg")
    write(home, s"$image/RCM_Repository/Keep_Current/list_oracle.apf", "oracle")
    write(home, s"$image/RCM_VFS/app_gui_items/Sol1/menu.xml", "<menu/>")
    write(home, s"$image/RCM_Plugins/p1/plugin.xml", """<plugin id="plugin-one"/>""")
    write(home, s"$image/RCM_Resource_Strings/Keep_Current/strings.csv", "k,v")
    write(home, s"$image/RCM_Platform_Lists/Countries.csv", "FR,France")

    val install = run(home, "install")
    assertEquals(0, install.exitCode, install.toString)
    assertEquals("common", read(state, "apf/common.apf"))
    assertEquals("pg", read(state, "apf/pg.apf"))
    assertFalse(new File(state, "apf/list_oracle.apf").exists, "an APF of another vendor is left out")
    assertEquals("<menu/>", read(state, "vfs/app_gui_items/Sol1/menu.xml"))
    // The plugin is zipped under the id from its plugin.xml, with plugin.xml inside.
    assertTrue(ZipUtil.containsEntry(new File(state, "plugins/plugin-one.zip"), "plugin.xml"))
    assertEquals("k,v", read(state, "resource_strings/strings.csv"))
    assertEquals("FR,France", read(state, "platform_lists/Countries.csv"))
    assertEquals("Version=1.0\n", read(state, "products/Acme Solution/versions_and_patches/1.0.mf"))
    val journal = read(state, "journal.log")
    // The journal holds the APF's canonical path with the Overwrite policy.
    assertTrue(journal.contains("-filename=" + new File(home, s"$image/RCM_Repository/Overwrite/common.apf").getCanonicalPath +
      " -importPolicy=Overwrite"), journal)
    // The strings file from Keep_Current is imported with the Selective policy.
    assertTrue(journal.contains("strings.csv -importPolicy=Selective"), journal)

    // a patch: New_Only files are install-only, platform lists are imported only into empty lists
    val patch = "image/Acme Solution 1.1"
    // A 1.1 patch next to the 1.0 image; the upgrade below runs it.
    write(home, s"$patch/Manifest/1.1.mf", "Version=1.1\n")
    write(home, s"$patch/RCM_Repository/New_Only/fresh.apf", "fresh")
    write(home, s"$patch/RCM_Repository/Overwrite/more.apf", "more")
    write(home, s"$patch/RCM_Platform_Lists/Countries.csv", "DE,Germany")
    val upgrade = run(home, "upgrade")
    assertEquals(0, upgrade.exitCode, upgrade.toString)
    assertEquals("more", read(state, "apf/more.apf"))
    // New_Only files are not deployed on upgrade.
    assertFalse(new File(state, "apf/fresh.apf").exists, upgrade.toString)
    // The list is sent with -onlyIfEmpty; it already held the installed row, so the content stays
    // FR,France.
    assertTrue(read(state, "journal.log").contains("-identifier=Countries -onlyIfEmpty"), read(state, "journal.log"))
    assertEquals("FR,France", read(state, "platform_lists/Countries.csv"))
    assertTrue(new File(state, "products/Acme Solution/versions_and_patches/1.1.mf").exists)
  }

  @Test
  def olderRcmTakesPluginsAndManifestsInItsWorkingDir(@TempDir tmp: Path): Unit = withRcm(tmp, "5.8") { (home, state) =>
    write(home, s"$image/RCM_Plugins/p1/plugin.xml", """<plugin id="plugin-one"/>""")
    val install = run(home, "install")
    assertEquals(0, install.exitCode, install.toString)
    assertEquals("""<plugin id="plugin-one"/>""", read(tmp.toFile, "rcm-working-dir/plugins/p1/plugin.xml"))
    assertTrue(new File(tmp.toFile, "rcm-working-dir/Manifest/Acme Solution/1.0.mf").exists)
    assertFalse(new File(state, "plugins").exists)
  }

  @Test
  def wrongPasswordLowVersionAndUnsetDbTypeStopTheRun(@TempDir tmp: Path): Unit = withRcm(tmp, "5.9") { (home, state) =>
    // A vendor subfolder with no db.conf leaves the db type unset.
    write(home, s"$image/RCM_Repository/Overwrite/oracle/ora.apf", "ora")
    write(home, s"$image/RCM_Repository/Overwrite/common.apf", "common")

    val partial = run(home, "install")
    assertEquals(1, partial.exitCode, partial.toString)
    // The APF task is marked partial and the run exits 1 before any APF is sent.
    assertTrue(partial.has("RCM Deploy Apfs [Partial]") && partial.has("Cannot execute partial task"), partial.toString)
    assertFalse(new File(state, "apf").exists, partial.toString)

    // The minimum 6.0 is above the reported 5.9, so the run stops.
    write(home, "conf/db.conf", "db-common.type=oracle\nprerequisites.rcm_minimum_version=6.0\n")
    val low = run(home, "install")
    assertEquals(1, low.exitCode, low.toString)
    assertTrue(low.has("Incompatible version: RCM minimum version:6.0; currently installing on RCM 5.9"), low.toString)
    assertFalse(new File(state, "apf").exists, low.toString)

    write(home, "conf/db.conf", "db-common.type=oracle\n")
    // A wrong password makes the version query, the first RCM call, fail at login.
    write(home, "conf/rcm.conf", read(home, "conf/rcm.conf").replace("password=secret", "password=wrong"))
    val denied = run(home, "install")
    assertEquals(1, denied.exitCode, denied.toString)
    assertTrue(denied.has("Failed getting RCM version from: http://localhost:") && denied.has("RCM login failed"), denied.toString)
  }
}
