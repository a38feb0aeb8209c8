package com.valbedex.installer.utils

import java.util.{HashMap, Iterator, Map}
import javax.xml.namespace.NamespaceContext
import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * Maps prefixes to URIs in both directions. The xmlns default declaration is stored under
 * defaultPrefix, and null or empty prefixes are looked up under that same key.
 */
class UniversalNamespaceCache(document: Document, toplevelOnly: Boolean, defaultPrefix: String) extends NamespaceContext {
  /**
    * This cache has two maps for reverse searching
    */
  private val prefix2Uri: Map[String, String] = new HashMap[String, String]()

  private val uri2Prefix: Map[String, String] = new HashMap[String, String]()

  examineNode(document.getDocumentElement, toplevelOnly)

  /**
   * Stores the declarations of the node and, unless attributesOnly, of every element below it.
   */
  private def examineNode(node: Node, attributesOnly: Boolean): Unit = {
    val attributes = node.getAttributes
    for (i <- 0 until attributes.getLength) storeAttribute(attributes.item(i).asInstanceOf[Attr])
    if (!attributesOnly) {
      val children = node.getChildNodes
      for (i <- 0 until children.getLength if children.item(i).getNodeType == Node.ELEMENT_NODE)
        examineNode(children.item(i), attributesOnly = false)
    }
  }

  /**
    * Extract any namespace declaration/mappings.
    *
    * @param attribute
    * The current attribute.
    */
  private def storeAttribute(attribute: Attr): Unit = {
    if (attribute.getNamespaceURI != null)
      if (attribute.getNamespaceURI == javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI)
        // Only the bare name "xmlns" declares the default namespace. For "xmlns:p" the local name
        // p becomes the prefix.
        if (attribute.getNodeName == "xmlns") // default namespace
          putInCache(defaultPrefix, attribute.getNodeValue)
        else // ns declaration
          putInCache(attribute.getLocalName, attribute.getNodeValue)
  }

  private def putInCache(prefix: String, uri: String): Unit = {
    prefix2Uri.put(
      prefix,
      uri
    )
    // If a prefix or URI is declared twice, the later declaration overwrites the earlier one.
    uri2Prefix.put(uri, prefix)
  }

  /** For xpath resolution. */
  def getNamespaceURI(prefix: String): String =
    if (prefix == null || prefix == javax.xml.XMLConstants.DEFAULT_NS_PREFIX) prefix2Uri.get(defaultPrefix)
    else prefix2Uri.get(prefix)

  /** For xpath resolution */
  def getPrefix(namespaceURI: String): String = uri2Prefix.get(namespaceURI)

  def getPrefixes(namespaceURI: String): java.util.Iterator[String] = null
}
