package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import com.valbedex.stubs.rcm.RcmStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The flow with both platforms: manifests on AIS and RCM, and a job that needs both stand-ins. */
class PlatformFlowJobTest {

  private class Platforms(tmp: Path) {
    val ais: File = tmp.resolve("ais-state").toFile
    val rcmState: File = tmp.resolve("rcm-state").toFile
    val home: File = newAppHome(tmp)
    // The AIS stub's credentials match ais.user and ais.password written into platforms.conf.
    write(ais, "server.properties", "user=admin\npassword=secret\nversion=4.23\nkeystore.access=ks\n")

    /**
     * Each image gets a manifest, an app.ini and a strings.csv whose content names its version,
     * plus any extra files; the version in strings.csv shows which image reached RCM last.
     */
    def image(version: String, files: (String, String)*): Unit =
      ((s"Manifest/$version.mf" -> s"Version=$version\n") +:
        ("Configuration_Files/Overwrite/app.ini" -> "host=old\n") +:
        ("RCM_Resource_Strings/Overwrite/strings.csv" -> s"k,$version") +: files).foreach {
        case (p, c) => write(home, s"image/Acme Solution $version/$p", c)
      }

    def run(args: String*): Result = {
      val rcm = new RcmStandIn("admin", "secret", "5.9", rcmState).start()
      try {
        // The stub paths are resolved against the test JVM's working folder and made canonical, so
        // the child JVM gets absolute paths.
        write(home, "conf/platforms.conf",
          s"""ais.server.path=${new File("../stubs/ais").getCanonicalPath}
             |ais.instance.path=$ais/instance
             |ais.host=localhost
             |ais.port=7070
             |ais.user=admin
             |ais.password=secret
             |rcm.app.url=http://localhost:${rcm.boundPort}/RCM
             |rcm.app.user=admin
             |rcm.app.password=secret
             |rcm.setup.utilities.path=${new File("../stubs/rcm").getCanonicalPath}
             |rcm.working-dir=${tmp.resolve("rcm-working-dir")}
             |""".stripMargin)
        // The AIS stub reads its state folder from this variable in the child process.
        runWithEnv(home, Map("AIS_STUB_STATE" -> ais.getPath), args: _*)
      } finally rcm.stop()
    }

    def onAis(version: String) = new File(ais, s"instance/Manifest/Acme Solution/$version.mf").exists
    def onRcm(version: String) = new File(rcmState, s"products/Acme Solution/versions_and_patches/$version.mf").exists
  }

  @Test
  def manifestsMarkWhatIsInstalledOnEachPlatform(@TempDir tmp: Path): Unit = {
    val p = new Platforms(tmp)
    p.image("1.0")
    // 1.1 requires 1.0 to be installed on both AIS and RCM.
    p.image("1.1", "Resources/prerequisites_solution_version.resource" ->
      "prerequisites.previous_patch_installed_on_ais=1.0\nprerequisites.previous_patch_installed_on_rcm=1.0\n")

    // the patch alone: its previous patch is on neither platform
    val alone = p.run("install", "-F", "1.1")
    // Run with -F 1.1 only: 1.0 is on neither platform, so the run exits 1 and no 1.1 manifest is
    // written.
    assertEquals(1, alone.exitCode, alone.toString)
    assertTrue(alone.has("Acme Solution Version 1.0 is required and missing."), alone.toString)
    assertFalse(p.onAis("1.1") || p.onRcm("1.1"), alone.toString)

    // a group whose steps are not all done gets no manifest
    val partial = p.run("install", "-T", "1.0", "-i", "Set Configuration Files")
    // With -T 1.0 and one task, the version's steps are incomplete, so AIS gets no 1.0 manifest.
    assertEquals(0, partial.exitCode, partial.toString)
    assertTrue(partial.has("not updated, steps are not done"), partial.toString)
    assertFalse(p.onAis("1.0"), partial.toString)

    val all = p.run("install")
    assertEquals(0, all.exitCode, all.toString)
    assertTrue(Seq("1.0", "1.1").forall(v => p.onAis(v) && p.onRcm(v)), all.toString)
    // 1.1 ran after 1.0, so RCM holds 1.1's strings.
    assertEquals("k,1.1", read(p.rcmState, "resource_strings/strings.csv"))

    // without the task control files, the manifests on the platforms still mark the steps done
    Seq("1.0", "1.1").foreach(v => new File(p.home, s"work/$v/InstControlFile.log").delete())
    // Removed so that any rerun of the resource strings step would bring it back, which the check
    // after the run rules out.
    new File(p.rcmState, "resource_strings/strings.csv").delete()
    val again = p.run("install")
    assertEquals(0, again.exitCode, again.toString)
    assertTrue(again.has("AIS manifests downloaded successfully - last installed version: 1.1"), again.toString)
    // Every step is skipped and none reports a fresh success.
    assertTrue(again.has("step was already executed, skipping") && !again.has("executed successfully"), again.toString)
    // The RCM manifests are downloaded into the work folder of the latest version.
    assertTrue(new File(p.home, "work/1.1/DownloadedManifest/RCM/products/Acme Solution/versions_and_patches/1.0.mf").exists)
    assertFalse(new File(p.rcmState, "resource_strings/strings.csv").exists, again.toString)
  }

  @Test
  def displayConfigurationsOfEachSolutionGoFromAisIntoTheGuiItems(@TempDir tmp: Path): Unit = {
    val p = new Platforms(tmp)
    // Two solutions on AIS, each with its own view.
    write(p.ais, "instance/Display Configurations/Sol1/view1.xml", "<view1/>")
    write(p.ais, "instance/Display Configurations/Sol2/view2.xml", "<view2/>")
    // The README keeps the AIS display configurations folder in the image, and each solution gets
    // its own menu in the RCM VFS part.
    p.image("1.0", "Configuration_Files/Keep_Current/Display Configurations/README.txt" -> "kept on AIS",
      "RCM_VFS/app_gui_items/Sol1/menu.xml" -> "<menu1/>", "RCM_VFS/app_gui_items/Sol2/menu.xml" -> "<menu2/>")
    // Repeated -i options select both tasks in one run.
    val res = p.run("install", "-i", "Deploy XML config files from AIS to app_gui_items", "-i", "Deploy GUI Items")
    assertEquals(0, res.exitCode, res.toString)
    // Each solution's views land in an xml subfolder of its own gui items folder, next to the menu
    // deployed from the image.
    assertEquals("<view1/>", read(p.rcmState, "vfs/app_gui_items/Sol1/xml/view1.xml"))
    assertEquals("<view2/>", read(p.rcmState, "vfs/app_gui_items/Sol2/xml/view2.xml"))
    assertEquals("<menu2/>", read(p.rcmState, "vfs/app_gui_items/Sol2/menu.xml"))
  }
}
