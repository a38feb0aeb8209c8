package com.valbedex.installer.generic

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import scala.io.Source

/**
 * Test helper: builds an app.home in a temp folder and starts the installer on it as a user does,
 * in its own JVM with the test's class path.
 */
object InstallerRun {

  case class Result(exitCode: Int, output: String) {
    def has(text: String): Boolean = output.contains(text)

    override def toString: String = s"exit $exitCode:\n$output"
  }

  /** Writes `content` to `root/path`, creating the folders on the way. */
  def write(root: File, path: String, content: String): File = {
    val f = new File(root, path)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, content.getBytes(UTF_8))
    f
  }

  def read(root: File, path: String): String = new String(Files.readAllBytes(new File(root, path).toPath), UTF_8)

  /** A new app.home with an empty conf folder. */
  def newAppHome(tmp: Path): File = {
    val home = tmp.resolve("app.home").toFile
    new File(home, "conf").mkdirs()
    home
  }

  private val ansi = "\u001b\\[[0-9;]*[A-Za-z]|\r".r

  def run(appHome: File, args: String*): Result = runWithEnv(appHome, Map.empty, args: _*)

  def runWithEnv(appHome: File, env: Map[String, String], args: String*): Result = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), s"-Dapp.home=$appHome",
      "com.valbedex.installer.generic.ValbedexInstaller") ++ args
    val pb = new ProcessBuilder(cmd: _*).redirectErrorStream(true)
    env.foreach { case (k, v) => pb.environment().put(k, v) }
    val p = pb.start()
    p.getOutputStream.close()
    val out = Source.fromInputStream(p.getInputStream, "UTF-8").mkString
    if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly()
    Result(p.exitValue(), ansi.replaceAllIn(out, "\n"))
  }
}
