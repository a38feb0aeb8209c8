// Stand-in for the maker's com.valbedex.bs library (not served by any registry): the Tableau data
// source rewriting the installer calls.
package com.valbedex.bs.tableau

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.file.{Files, StandardCopyOption}
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import com.valbedex.bs.infra.exceptions.BSException
import com.valbedex.bs.utils.Control.using
import org.w3c.dom.{Document, Element}
import org.zeroturnaround.zip.ZipUtil

import scala.collection.JavaConverters._

object TableauDataSourceType extends Enumeration {
  val tds, tdsx = Value
}

/** The data source XML of a .tds file, or of the .tds entry inside a .tdsx zip. */
object TableauDataSourceXml {

  private def tdsEntry(zip: File): String = using(new ZipFile(zip)) { z =>
    z.entries().asScala.map(_.getName).find(_.toLowerCase.endsWith(".tds"))
      .getOrElse(throw new BSException(s"No .tds file inside '$zip'."))
  }

  def load(file: File, kind: TableauDataSourceType.Value): Document = {
    val bytes = if (kind == TableauDataSourceType.tdsx) ZipUtil.unpackEntry(file, tdsEntry(file)) else Files.readAllBytes(file.toPath)
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes))
    doc.setXmlStandalone(true)
    doc
  }

  /** Writes `doc` to `to`; a .tdsx is a copy of the zip `from` with its .tds entry replaced. */
  def save(doc: Document, from: File, to: File, kind: TableauDataSourceType.Value): Unit = {
    val out = new ByteArrayOutputStream
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out))
    if (kind == TableauDataSourceType.tdsx) {
      if (from.getCanonicalFile != to.getCanonicalFile) Files.copy(from.toPath, to.toPath, StandardCopyOption.REPLACE_EXISTING)
      ZipUtil.replaceEntry(to, tdsEntry(to), out.toByteArray)
    } else Files.write(to.toPath, out.toByteArray)
  }

  /**
   * The `<connection>` elements that name a server, each with the names it goes by: the `name` and
   * `caption` of the `<named-connection>` around it.
   */
  def connections(doc: Document): Seq[(Set[String], Element)] = {
    val nodes = doc.getElementsByTagName("connection")
    (0 until nodes.getLength).map(nodes.item(_).asInstanceOf[Element]).filter(_.hasAttribute("server")).map { e =>
      val names = e.getParentNode match {
        case p: Element if p.getTagName == "named-connection" => Set(p.getAttribute("name"), p.getAttribute("caption")) - ""
        case _ => Set.empty[String]
      }
      (names, e)
    }
  }
}

/**
 * Sets, on each named connection of a data source, the attributes given for that name. "password"
 * and "realServer" are not connection attributes of the file: they go to the server with the
 * connection update after publishing.
 */
class TableauDataSourceModifier(connections: Map[String, Map[String, String]]) {

  private val notInFile = Set("password", "realServer")

  def updateDataSource(inPath: String, outPath: String, kind: TableauDataSourceType.Value): Unit = {
    val doc = TableauDataSourceXml.load(new File(inPath), kind)
    val found = TableauDataSourceXml.connections(doc)
    for ((name, attributes) <- connections) {
      val matching = found.collect { case (names, e) if names.contains(name) => e }
      if (matching.isEmpty) throw new BSException(s"The data source '$inPath' has no connection named '$name'.")
      for (e <- matching; (k, v) <- attributes if !notInFile(k)) e.setAttribute(k, v)
    }
    TableauDataSourceXml.save(doc, new File(inPath), new File(outPath), kind)
  }
}
