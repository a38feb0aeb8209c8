/*
 * Checks the flow around the step tree by starting the installer in its own JVM through
 * InstallerRun: version ranges and patches, moved work, conf and logs folders, unknown include and
 * exclude names, and broken manifests. Each test builds an app.home in a JUnit temp folder. It has
 * one image folder per version, each holding a manifest and an Overwrite app.ini, plus a site.conf
 * whose replace.host value the Set Configuration Files task writes into a per-version work copy.
 * The tests then assert the exit code, the console text and which files exist.
 */
package com.valbedex.installer.generic

import java.io.File
import java.nio.file.Path

import com.valbedex.installer.generic.InstallerRun._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The flow around the step tree: images and patches, options and the manifest check. */
class FlowJobTest {

  /**
   * Writes a manifest whose Version key matches the folder's version, and an app.ini set to
   * host=old, then returns the image path relative to home. Passing another product name makes a
   * second product folder, which the last test uses to get "multiple products found".
   */
  private def image(home: File, version: String, product: String = "Acme Solution"): String = {
    val img = s"image/$product $version"
    write(home, s"$img/Manifest/$version.mf", s"Version=$version\n")
    write(home, s"$img/Configuration_Files/Overwrite/app.ini", "host=old\n")
    img
  }

  /**
   * Versions may be given in any order; the first test passes 1.2, 1.0, 1.1, so the order the runs
   * take comes from the installer and not from when the folders were written.
   */
  private def appHome(tmp: Path, versions: String*): File = {
    val home = newAppHome(tmp)
    versions.foreach(image(home, _))
    write(home, "conf/site.conf", "replace.host=newhost\n")
    home
  }

  /**
   * Limits a run to the one task that edits app.ini, so a version's work copy shows whether that
   * version ran.
   */
  private val setFiles = Seq("install", "-i", "Set Configuration Files")

  /**
   * The copy that Set Configuration Files leaves under work/<version>; its existence is the tests'
   * sign that the step ran for that version.
   */
  private def workCopy(work: File, version: String) = new File(work, s"$version/Configuration_Files/Overwrite/app.ini")

  @Test
  def patchesRunAfterTheBaseInUpgradeModeWithinTheVersionRange(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp, "1.2", "1.0", "1.1")
    // With -F and -T both 1.1, only 1.1 falls in the range, so of 1.0, 1.1 and 1.2 only the 1.1
    // work copy may appear.
    val ranged = run(home, setFiles ++ Seq("-F", "1.1", "-T", "1.1"): _*)
    assertEquals(0, ranged.exitCode, ranged.toString)
    assertEquals(Seq(false, true, false), Seq("1.0", "1.1", "1.2").map(workCopy(new File(home, "work"), _).exists))

    // the upgrade-only task exists for the patches only
    val all = run(home, "install", "-i", "AIS Delete Apks")
    assertEquals(0, all.exitCode, all.toString)
    // Text before the first mention of the 1.1 image belongs to the 1.0 base run, and the rest to
    // the patches; if the name never appeared, indexOf gives -1, base is empty and the next
    // assertion fails.
    val (base, patches) = all.output.splitAt(all.output.indexOf("Acme Solution 1.1"))
    assertTrue(base.contains("Include step \"AIS Delete Apks\" does not exists."), all.toString)
    // The delete task starts before the 1.2 image is named, so it ran inside the 1.1 patch.
    assertTrue(patches.indexOf("Acme Solution 1.2") > patches.indexOf("Starting task: AIS Delete Apks"), all.toString)

    // A from version later than the to version makes the run exit 1.
    val badRange = run(home, setFiles ++ Seq("-F", "1.2", "-T", "1.0"): _*)
    assertEquals(1, badRange.exitCode)
    assertTrue(badRange.has("Invalid [from, to] version range"), badRange.toString)
  }

  @Test
  def workConfAndLogsFoldersCanBeMoved(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp, "1.0")
    val (work, conf, logs) = (tmp.resolve("w").toFile, tmp.resolve("c").toFile, tmp.resolve("l").toFile)
    // This file sits only in the moved conf folder, so getting otherhost instead of newhost shows
    // that -c replaces home/conf as the source of properties.
    write(conf, "other.conf", "replace.host=otherhost\n")
    val res = run(home, setFiles ++ Seq("-w", work.getPath, "-c", conf.getPath, "-l", logs.getPath): _*)
    assertEquals(0, res.exitCode, res.toString)
    assertEquals("host=otherhost", read(work, "1.0/Configuration_Files/Overwrite/app.ini").trim)
    assertTrue(read(logs, "installer.log").contains("set properties to file:Configuration_Files/Overwrite/app.ini"))
    assertTrue(new File(logs, "installer-tech.log").length > 0)
    // With all three folders moved, neither default folder under home is created.
    assertFalse(new File(home, "work").exists || new File(home, "logs").exists)
    // a logs folder that cannot be made is reported on the console
    val lost = run(home, setFiles ++ Seq("-l", new File(logs, "installer.log/logs").getPath): _*)
    // The requested logs path lies under installer.log, which is a file, so its parent folders
    // cannot be created.
    assertTrue(lost.has("Failed to create parent directories"), lost.toString)

    // Each pair holds an option and the wording of its error; with show, each option must make the
    // run exit 1.
    for ((opt, msg) <- Seq(Seq("-l", logs.getPath) -> "logs path option", Seq("-f") -> "force option",
      Seq("-w", work.getPath) -> "work folder path option")) {
      val show = run(home, "show" +: opt: _*)
      assertEquals(1, show.exitCode, show.toString)
      assertTrue(show.has(s"The $msg is only for install/upgrade commands."), show.toString)
    }
  }

  @Test
  def unknownIncludeAndExcludeNamesAreReported(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp, "1.0")
    val res = run(home, setFiles ++ Seq("-i", "No Such Task", "-x", "Nothing Here"): _*)
    assertEquals(0, res.exitCode, res.toString)
    // Unknown names are reported, yet the run exits 0 and the known task still runs; the exclude
    // message shows the name in lower case.
    assertTrue(res.has("Include step \"No Such Task\" does not exists."), res.toString)
    assertTrue(res.has("Exclude step \"nothing here\" does not exists."), res.toString)
    assertTrue(workCopy(new File(home, "work"), "1.0").exists)
  }

  @Test
  def invalidImagesStopTheRun(@TempDir tmp: Path): Unit = {
    val home = appHome(tmp, "1.0")
    // Rewrites the manifest without its Version key.
    write(home, "image/Acme Solution 1.0/Manifest/1.0.mf", "Name=Acme\n")
    val missingKey = run(home, setFiles: _*)
    assertEquals(1, missingKey.exitCode, missingKey.toString)
    assertTrue(missingKey.has("Missing properties in Manifest file: \"Version\""), missingKey.toString)

    new File(home, "image/Acme Solution 1.0/Manifest/1.0.mf").delete()
    val missingFile = run(home, setFiles: _*)
    assertEquals(1, missingFile.exitCode, missingFile.toString)
    assertTrue(missingFile.has("Missing Manifest File"), missingFile.toString)
    // Neither failed run made the work copy, so a bad manifest stops the run before any step.
    assertFalse(workCopy(new File(home, "work"), "1.0").exists)

    // A second product folder next to the first makes even show exit 1.
    image(home, "2.0", "Other Product")
    val twoProducts = run(home, "show")
    assertEquals(1, twoProducts.exitCode, twoProducts.toString)
    assertTrue(twoProducts.has("multiple products found"), twoProducts.toString)
  }
}
