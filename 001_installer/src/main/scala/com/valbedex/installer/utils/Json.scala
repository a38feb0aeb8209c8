/*
 * Parses a JSON summary file into SummaryMapping using one shared Jackson mapper set up for Scala
 * types.
 */
package com.valbedex.installer.utils;

import java.io.File

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper
import com.fasterxml.jackson.databind.DeserializationFeature

/*json object bindings*/
case class SummaryMapping(hasOutput: Boolean, insertedVersions: List[String], lastCMIversion: String, lastDBversion: Option[String])

object JsonParser {
  val jacksonMapper = {
    val res = new ObjectMapper() with ScalaObjectMapper
    // Fields absent from SummaryMapping are skipped rather than failing the read.
    res.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    res.registerModule(DefaultScalaModule)
  }

  def getSummaryMapping(file : File) : SummaryMapping = {
    // Throws if the file is unreadable or its JSON is malformed.
    jacksonMapper.readValue(file,classOf[SummaryMapping]);
  }
}
