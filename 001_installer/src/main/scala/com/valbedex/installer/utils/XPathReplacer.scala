/*
 * Parses an XML string, selects nodes with an XPath expression and overwrites each match with a
 * replacement string, returning the modified document. One document builder and one XPath
 * evaluator are built at construction and reused for every call. parseXml installs a namespace
 * context taken from the parsed document's declarations, so it must run before the expression is
 * compiled. Elements in the default namespace are matched through the prefix DEFAULT.
 */
package com.valbedex.installer.utils

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom
import org.w3c.dom.{Node, NodeList}
import org.xml.sax.InputSource
import javax.xml.xpath._

class XPathReplacer() {
  /**
   * Any setup failure surfaces at construction as an IllegalStateException that carries the cause.
   */
  val (docBuilder, xpath, transformer) =
    try {
      val factory = DocumentBuilderFactory.newInstance
      // prefixed expressions resolve through the document's namespace declarations
      factory.setNamespaceAware(true)
      // keep external entities and DTDs from being resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val docBuilder = factory.newDocumentBuilder
      val xpath = XPathFactory.newInstance.newXPath
      val transformer = javax.xml.transform.TransformerFactory
        .newInstance()
        .newTransformer()
      (docBuilder, xpath, transformer)
    } catch {
      case e: Exception =>
        throw new IllegalStateException("Unable to initialise XML processing: "
          + e.getMessage, e)
    }

  def replace(xml: String,
              xpath: String,
              replacement: String): dom.Node =
    try {
      val doc = parseXml(xml)
      val replacementTargets = findReplacementNodes(doc, xpath)
      replaceContent(replacementTargets, replacement)
      doc
    } catch {
      case e: Exception =>
        val message =
          // Falls back to the cause's message when the exception itself has none.
          if (e.getMessage == null && e.getCause != null) e.getCause.getMessage else e.getMessage
        throw new RuntimeException("Error during XML replacement: " + message, e)
    }

  private def replaceContent(replacementNodes: NodeList,
                             replacement: String): Unit = {
    var i = 0
    while (i < replacementNodes.getLength) {
      val replacementNode = replacementNodes.item(i)
      replacementNode.getNodeType match {
        // Attribute and text nodes just take the new value. Any other node is replaced by the
        // root element parsed from the replacement, which must be well-formed XML.
        case Node.ATTRIBUTE_NODE | Node.TEXT_NODE =>
          replacementNode.setNodeValue(replacement)
        case _ =>
          val parent = replacementNode.getParentNode
          // When the match is the root element, its parent is the Document, whose owner document
          // is null, so the root cannot be swapped.
          if (parent.getOwnerDocument == null) {
            throw new UnsupportedOperationException(
              "Cannot replace a node's content not part of a parent node."
            )
          }
          // The replacement is parsed again for each match, so every replaced node gets its own
          // copy.
          val replacedNode = convertXmlToNode(replacement)
          // The replacement was parsed into its own document, so it must be imported before
          // replaceChild will accept it.
          val newNode = parent.getOwnerDocument.importNode(replacedNode, true)
          parent.replaceChild(newNode, replacementNode)
      }
      i += 1
    }
  }

  /**
   * defaultPrefix is the name that XPath expressions use to refer to the document's default
   * namespace.
   */
  private def parseXml(content: String,
                       defaultPrefix: String = "DEFAULT"): Node = {
    val doc = docBuilder.parse(new InputSource(new StringReader(content)))
    xpath.setNamespaceContext(
      new UniversalNamespaceCache(doc, false, defaultPrefix)
    )
    doc
  }

  private def findReplacementNodes(doc: Node,
                                   xpathString: String): NodeList = {
    val xpathExpr = xpath.compile(xpathString)
    xpathExpr
      .evaluate(doc, XPathConstants.NODESET)
      .asInstanceOf[NodeList]
  }

  private def convertXmlToNode(xml: String): Node = {
    val docSource = new InputSource(new java.io.StringReader(xml))
    val doc = docBuilder.parse(docSource)
    // Only the root element is kept, and anything outside it in the replacement string is dropped.
    doc.getDocumentElement
  }
}
