// Stand-in for the AIS host utility ais_admin: answers the installer's commands on the state folder of AisStandIn.
package com.valbedex.stubs.ais

import java.io.{File, StringReader, StringWriter}
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import com.valbedex.bs.utils.FileOpsImplicits.RichFileOps
import com.valbedex.stubs.ais.AisStandIn.{compareVersions, fail, files, readProperties}
import org.apache.commons.io.FileUtils
import org.w3c.dom.{Document, Element}
import org.xml.sax.InputSource

class AisAdmin(state: AisState, o: Options) {
  private val baseName = if (o.has("--to-group")) "group" else "instance"
  private val base = state.baseDir(baseName)
  private val packagesDir = state.file("packages")

  def run(): Unit = {
    state.login(o)
    if (o.has("--list-packages")) listPackages()
    else if (o.has("--import")) importPackage()
    else if (o.has("--delete-package")) deletePackage()
    else if (o.has("--import-object")) importObject()
    else if (o.has("-j")) javaSolution()
    else if (o.has("--release-java-class-loaders")) state.appendLine("class-loader-releases.log", o.get("--class-loader-path"))
    else if (o.has("--deploy-configuration")) deployConfiguration(xml = false)
    else if (o.has("--deploy-solution-configuration")) deployConfiguration(xml = true)
    else if (o.has("--deploy-file")) deployFile()
    else if (o.has("--list-files")) printCsv(List("Name", "Type") :: selected(listedDir()).map { case (rel, f) =>
      List(rel, if (f.isDirectory) "d" else "f") })
    else if (o.has("--export-files")) exportFiles()
    else if (o.has("--configure")) configure()
    else if (o.has("--encrypt-configuration-value")) {
      println("Encrypted value:")
      println(KeyStoreCipher.encrypt(state.file("instance/ais.keystore"), state.setting("keystore.access"), o.get("--value")))
    }
    else fail("ais_admin: no command given")
  }

  // ---- packages: a package file holds properties name (default: the file name), version, ais.version, description

  private case class Pkg(name: String, description: String, imported: String, version: String, aisVersion: String)

  private def pkg(f: File, imported: String): Pkg = {
    val p = readProperties(f)
    Pkg(p.getOrElse("name", f.getName.replaceAll("\\.[^.]*$", "")), p.getOrElse("description", ""),
      p.getOrElse("imported", imported), p.getOrElse("version", ""), p.getOrElse("ais.version", ""))
  }

  private def installed: List[Pkg] =
    Pkg("System", "AIS platform", "yes", state.version, state.version) :: files(packagesDir).map(pkg(_, ""))

  /** CSV with a header row; column 4 is the package version, column 5 the AIS version it needs. */
  private def listPackages(): Unit = {
    val rows = o.opt("--package-file") match {
      case Some(f) => List(pkg(new File(f), "no"))
      case None => installed.filter(p => o.opt("--package-name").forall(_ == p.name))
    }
    printCsv(List("Name", "Description", "Imported", "Version", "AIS Version") ::
      rows.map(p => List(p.name, p.description, p.imported, p.version, p.aisVersion)))
  }

  private def importPackage(): Unit = {
    val file = new File(o.get("-f"))
    val p = pkg(file, "")
    if (compareVersions(p.aisVersion, state.version) > 0)
      fail(s"Package ${p.name} needs AIS ${p.aisVersion}; this server runs AIS ${state.version}")
    val record = new File(packagesDir, p.name + ".properties")
    if (o.has("--new-objects-only") && record.isFile) println(s"Package ${p.name} exists: its objects are kept")
    else {
      val props = AisState.load(file)
      props.setProperty("name", p.name)
      props.setProperty("imported", if (o.has("--new-objects-only")) "new-objects-only" else "overwrite")
      AisState.store(props, record)
      println(s"Package ${p.name} ${p.version} imported")
    }
  }

  private def deletePackage(): Unit = {
    val record = new File(packagesDir, o.get("--name") + ".properties")
    if (!record.delete()) fail(s"Package ${o.get("--name")} is not installed")
  }

  private def importObject(): Unit = {
    val f = new File(o.get("--file-name"))
    if (!f.isFile) fail(s"file not found: $f")
    FileUtils.copyFile(f, state.file(s"objects/${o.get("--target-path")}/${f.getName}"))
  }

  // ---- java solutions, under the "Java Solutions Path"

  private def javaSolution(): Unit = {
    val target = new File(state.baseDir("Java Solutions Path"), o.get("--solution-name"))
    if (o.has("--delete")) {
      if (!target.exists) fail(s"Java solution ${o.get("--solution-name")} not found")
      FileUtils.deleteQuietly(target)
    } else {
      val src = new File(o.get("--solution-path"))
      if (!src.isDirectory) fail(s"solution folder not found: $src")
      if (o.has("--overwrite")) FileUtils.deleteQuietly(target)
      else if (!o.has("--update")) fail("-j needs --overwrite, --update or --delete")
      FileUtils.copyDirectory(src, target)
    }
  }

  // ---- files under the instance or group base dir

  private def deployFile(): Unit = {
    val target = new File(base, o.get("--target-file"))
    if (target.exists && !o.has("--overwrite")) fail(s"${o.get("--target-file")} exists")
    FileUtils.copyFile(new File(o.get("--source-file")), target)
  }

  /**
   * Ini (`--deploy-configuration`) or xml (`--deploy-solution-configuration`): with
   * `--keep-current-values` the values the current target holds win over the new file's.
   */
  private def deployConfiguration(xml: Boolean): Unit = {
    val src = new File(o.get("--source-file"))
    if (!src.isFile) fail(s"file not found: $src")
    val target = new File(base, o.get("--target-file"))
    val vars = o.opt("--variables-file").map(f => variables(new File(f))).getOrElse(Map.empty)
    val text = vars.foldLeft(src.read()) { case (t, (k, v)) => t.replace("${" + k + "}", v) }
    if (!o.has("--overwrite") && !o.has("--keep-current-values")) fail("needs --overwrite or --keep-current-values")
    target.overwrite(
      if (o.has("--keep-current-values") && target.isFile) (if (xml) mergeXml(target.read(), text) else mergeIni(target.read(), text))
      else text)
  }

  private val iniEntry = """\s*([^=\[#;\s][^=]*?)\s*=(.*)""".r

  private def mergeIni(current: String, incoming: String): String = {
    def sections(text: String): List[(String, String)] = {
      var section = ""
      text.split("\r?\n", -1).toList.map { l => if (l.trim.startsWith("[")) section = l.trim; section -> l }
    }
    val currentValues = sections(current).collect { case (s, iniEntry(k, v)) => (s, k) -> v }.toMap
    sections(incoming).map {
      case (s, iniEntry(k, _)) if currentValues.contains((s, k)) => s"$k=${currentValues((s, k))}"
      case (_, l) => l
    }.mkString("\n")
  }

  private def parseXml(text: String): Document =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)))

  private def children(e: Element): List[Element] = {
    val nodes = e.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect { case c: Element => c }.toList
  }

  /** A variables file: every element with a `name` attribute gives `${name}` its `value` attribute or text. */
  private def variables(f: File): Map[String, String] = {
    if (!f.isFile) fail(s"variables file not found: $f")
    def all(e: Element): List[Element] = e :: children(e).flatMap(all)
    all(parseXml(f.read()).getDocumentElement).filter(_.hasAttribute("name")).map { e =>
      e.getAttribute("name") -> (if (e.hasAttribute("value")) e.getAttribute("value") else e.getTextContent.trim)
    }.toMap
  }

  /** The new file's elements, with the attributes and texts that the current file has at the same place. */
  private def mergeXml(current: String, incoming: String): String = {
    def key(e: Element) = e.getTagName + "|" + e.getAttribute("name")
    def merge(in: Element, cur: Element): Unit = {
      val attrs = in.getAttributes
      (0 until attrs.getLength).map(attrs.item(_).getNodeName).filter(cur.hasAttribute).foreach(a => in.setAttribute(a, cur.getAttribute(a)))
      val (inKids, curKids) = (children(in), children(cur))
      if (inKids.isEmpty && curKids.isEmpty) in.setTextContent(cur.getTextContent)
      else inKids.groupBy(key).foreach { case (k, same) => same.zip(curKids.filter(key(_) == k)).foreach { case (i, c) => merge(i, c) } }
    }
    val (cur, in) = (parseXml(current), parseXml(incoming))
    if (key(cur.getDocumentElement) == key(in.getDocumentElement)) merge(in.getDocumentElement, cur.getDocumentElement)
    val out = new StringWriter()
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(in), new StreamResult(out))
    out.toString
  }

  // ---- listing and export: the pattern must match a file's whole path below the listed folder, or its name

  private def listedDir(): File = {
    val root = state.baseDir(o.opt("--base-dir").getOrElse(baseName))
    o.opt("--relative-target-dir").map { d =>
      val dir = new File(root, d)
      if (!dir.isDirectory) fail(s"""The "$d" directory does not exist""")
      dir
    }.getOrElse(root)
  }

  private def selected(dir: File): List[(String, File)] = {
    def walk(d: File, prefix: String): List[(String, File)] = files(d).flatMap { f =>
      (prefix + f.getName, f) :: (if (f.isDirectory && o.has("--include-sub-directories")) walk(f, prefix + f.getName + "/") else Nil)
    }
    walk(dir, "").filter { case (rel, f) => o.opt("--filter-pattern").forall(p => rel.matches(p) || f.getName.matches(p)) }
  }

  private def exportFiles(): Unit = {
    val out = new File(o.get("--output-dir"))
    val exported = selected(listedDir()).filter(_._2.isFile)
    exported.foreach { case (rel, f) => FileUtils.copyFile(f, new File(out, rel)) }
    println(s"${exported.size} file(s) exported")
  }

  private def configure(): Unit = {
    val kind = o.opt("--configuration-type") match {
      case None => ""
      case Some("external") => "-external"
      case Some(other) => fail(s"unknown configuration type '$other'")
    }
    val f = state.file(s"configuration/$baseName$kind.properties")
    val props = AisState.load(f)
    props.setProperty(o.get("--key"), o.get("--value"))
    AisState.store(props, f)
  }

  private def printCsv(rows: List[List[String]]): Unit = rows.foreach { r =>
    println(r.map(v => if (v.exists(",\"\n".contains(_))) "\"" + v.replace("\"", "\"\"") + "\"" else v).mkString(","))
  }
}
