package com.valbedex.installer.utils

import javax.xml.xpath.{XPath, XPathFactory}
import javax.xml.parsers.DocumentBuilderFactory

/**
  * Common helper routines for XML manipulation.
  */
object XmlHelpers {

  /**
    * @return a DOM document builder for XML parsing
    */
  def docBuilder = {
    val factory = DocumentBuilderFactory.newInstance()
    // The factory defaults to namespace-unaware parsing, which leaves nodes without namespace URIs
    // for namespace-qualified XPath lookups.
    factory.setNamespaceAware(true)
    // keep parsed documents from pulling in external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // A factory that does not recognise this Xerces feature makes setFeature throw
    // ParserConfigurationException.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.newDocumentBuilder()
  }

  /**
    * @return a new xpath object.
    */
  def xpath : XPath = XPathFactory.newInstance().newXPath()
}
