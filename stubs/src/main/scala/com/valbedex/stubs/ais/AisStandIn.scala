// Stand-in for the AIS host utilities ais_admin, ais_run and password_manager (stubs/ais/ launches them): keeps the AIS state in the folder named by $AIS_STUB_STATE.
package com.valbedex.stubs.ais

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyStore, SecureRandom}
import java.util.{Base64, Properties}
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.{Cipher, KeyGenerator, SecretKey}

import org.apache.commons.io.FileUtils

import scala.collection.JavaConverters._

/** A refusal: printed on stderr, the tool exits with 1. */
class AisError(msg: String) extends Exception(msg)

/** Command-line options: `--x value` pairs, bare flags and, for ais_run, the `--arguments` rest. */
case class Options(values: Map[String, String], flags: Set[String], rest: List[String]) {
  def has(flag: String): Boolean = flags(flag)
  def opt(name: String): Option[String] = values.get(name)
  def get(name: String): String = values.getOrElse(name, AisStandIn.fail(s"missing option $name"))
}

object Options {
  private val valued = Set("--user", "--password", "--server", "--port", "--connection", "--ssl-trusted-certificates-path",
    "--ssl-certificate-path", "--ssl-private-key-path", "--ssl-private-key-password", "-f", "--name", "--class-loader-path",
    "--solution-name", "--solution-path", "--source-file", "--target-file", "--variables-file", "--package-name",
    "--package-file", "--filter-pattern", "--base-dir", "--relative-target-dir", "--output-dir", "--file-name",
    "--target-path", "--key", "--value", "--configuration-type", "--execution_plan", "-k", "-a", "-v")

  def parse(args: List[String], acc: Options = Options(Map.empty, Set.empty, Nil)): Options = args match {
    case "--arguments" :: rest => acc.copy(rest = rest)
    case name :: value :: rest if valued(name) => parse(rest, acc.copy(values = acc.values + (name -> value)))
    case name :: _ if valued(name) => AisStandIn.fail(s"option $name needs a value")
    case flag :: rest => parse(rest, acc.copy(flags = acc.flags + flag))
    case Nil => acc
  }
}

/** The stand-in's state folder and settings (`server.properties`, written with defaults on first use). */
class AisState(val root: File) {
  private val settingsFile = new File(root, "server.properties")
  val settings: Properties = {
    if (!settingsFile.isFile) {
      val p = new Properties()
      Seq("user" -> "admin", "password" -> "admin", "version" -> "4.23", "keystore.access" -> "password")
        .foreach { case (k, v) => p.setProperty(k, v) }
      AisState.store(p, settingsFile)
    }
    AisState.load(settingsFile)
  }
  def setting(key: String): String = Option(settings.getProperty(key)).getOrElse(AisStandIn.fail(s"$settingsFile has no '$key'"))
  def version: String = setting("version")

  def file(path: String): File = new File(root, path)
  def baseDir(name: String): File = name match {
    case "instance" | "group" => file(name)
    case "Java Solutions Path" => file("java_solutions")
    case other => AisStandIn.fail(s"unknown base dir '$other'")
  }

  /** Checks `--user/--password` against the settings, as a login would. */
  def login(o: Options): Unit = {
    o.get("--server"); o.get("--port")
    // The server and port only have to be given here: nothing is contacted, and the user and
    // password are compared with server.properties, whereas a real login goes to the named server.
    if (!o.opt("--user").contains(setting("user")) || !o.opt("--password").contains(setting("password")))
      AisStandIn.fail("Login failed: wrong user name or password")
  }

  def appendLine(path: String, line: String): Unit = FileUtils.writeStringToFile(file(path), line + "\n", UTF_8, true)
}

object AisState {
  def load(f: File): Properties = {
    val p = new Properties()
    if (f.isFile) { val in = new FileInputStream(f); try p.load(in) finally in.close() }
    p
  }
  def store(p: Properties, f: File): Unit = {
    f.getParentFile.mkdirs()
    val out = new FileOutputStream(f)
    try p.store(out, null) finally out.close()
  }
}

/** AES keys kept in a PKCS12 key store that the access word opens; values become Base64(IV + AES/GCM text). */
object KeyStoreCipher {
  def encrypt(store: File, access: String, value: String): String = {
    val iv = new Array[Byte](12)
    new SecureRandom().nextBytes(iv)
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, key(store, access), new GCMParameterSpec(128, iv))
    Base64.getEncoder.encodeToString(iv ++ c.doFinal(value.getBytes(UTF_8)))
  }

  private def key(store: File, access: String): SecretKey = {
    val ks = KeyStore.getInstance("PKCS12")
    if (store.isFile) {
      val in = new FileInputStream(store)
      try ks.load(in, access.toCharArray)
      catch { case e: java.io.IOException => AisStandIn.fail(s"cannot open key store $store: ${e.getMessage}") }
      finally in.close()
      ks.getKey("ais", access.toCharArray).asInstanceOf[SecretKey]
    } else {
      ks.load(null, null)
      val gen = KeyGenerator.getInstance("AES")
      gen.init(128)
      val k = gen.generateKey()
      ks.setEntry("ais", new KeyStore.SecretKeyEntry(k), new KeyStore.PasswordProtection(access.toCharArray))
      store.getAbsoluteFile.getParentFile.mkdirs()
      val out = new FileOutputStream(store)
      try ks.store(out, access.toCharArray) finally out.close()
      k
    }
  }
}

object AisStandIn {
  def fail(msg: String): Nothing = throw new AisError(msg)

  /** Compares dotted versions number by number ("4.9" < "4.10"); a missing part counts as 0. */
  def compareVersions(a: String, b: String): Int = {
    def parts(v: String) = v.trim.split("\\.").map(p => scala.util.Try(p.toInt).getOrElse(0))
    val (x, y) = (parts(a), parts(b))
    x.zipAll(y, 0, 0).map { case (i, j) => Integer.compare(i, j) }.find(_ != 0).getOrElse(0)
  }

  def main(args: Array[String]): Unit = {
    val code = try {
      val state = new AisState(new File(sys.env.getOrElse("AIS_STUB_STATE",
        fail("AIS stand-in: set AIS_STUB_STATE to the folder that holds its state"))).getAbsoluteFile)
      val o = Options.parse(args.toList.drop(1))
      args.headOption match {
        case Some("ais_admin") => new AisAdmin(state, o).run()
        case Some("ais_run") => runPlan(state, o)
        case Some("password_manager") => passwordManager(o)
        case other => fail(s"unknown tool $other")
      }
      0
    } catch {
      case e: AisError => System.err.println(e.getMessage); 1
    }
    System.out.flush()
    sys.exit(code)
  }

  /** ais_run: records the run of the execution plan with its arguments (tab separated). */
  private def runPlan(state: AisState, o: Options): Unit = {
    state.login(o)
    val plan = o.get("--execution_plan")
    // The plan is never run, unlike with the real ais_run: its name and arguments are only
    // appended to execution-plans.log, and the finished message is printed regardless.
    state.appendLine("execution-plans.log", (plan :: o.rest).mkString("\t"))
    println(s"Execution plan '$plan' finished")
  }

  /** password_manager -g: the encrypted value is the third line of the output. */
  private def passwordManager(o: Options): Unit = {
    if (!o.has("-g")) fail("password_manager: only -g (encrypt a value) is supported")
    val store = new File(o.get("-k"))
    val encrypted = KeyStoreCipher.encrypt(store, o.get("-a"), o.get("-v"))
    println(s"Key store: $store")
    println("Encrypted value:")
    println(encrypted)
  }

  def files(dir: File): List[File] = Option(dir.listFiles).map(_.toList.sortBy(_.getName)).getOrElse(Nil)

  def readProperties(f: File): Map[String, String] = {
    if (!f.isFile) fail(s"file not found: $f")
    AisState.load(f).asScala.toMap
  }
}
