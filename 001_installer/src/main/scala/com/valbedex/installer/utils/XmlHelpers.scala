package com.valbedex.installer.utils

import javax.xml.xpath.{XPath, XPathFactory}
import javax.xml.parsers.{DocumentBuilderFactory => dbf}

/**
  * Common helper routines for XML manipulation.
  */
object XmlHelpers {

  /**
    * @return a DOM document builder for XML parsing
    */
  def docBuilder = {
    val db = dbf.newInstance()
    // The factory defaults to namespace-unaware parsing, which leaves nodes without namespace URIs
    // for namespace-qualified XPath lookups.
    db.setNamespaceAware(true)
    // keep parsed documents from pulling in external entities or DTDs
    db.setFeature("http://xml.org/sax/features/external-general-entities", false)
    db.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // A factory that does not recognise this Xerces feature makes setFeature throw
    // ParserConfigurationException.
    db.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    db.newDocumentBuilder()
  }

  /**
    * @return a new xpath object.
    */
  def xpath : XPath = XPathFactory.newInstance().newXPath()
}
