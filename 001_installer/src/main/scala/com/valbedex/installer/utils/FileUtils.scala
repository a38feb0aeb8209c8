/*
 * Reads a file as text, replaces "@env:<key>@" placeholders in it with values from a map, and
 * writes text into a file under a work folder. Before writing, it creates any missing parent
 * directories of the target file.
 */
package com.valbedex.installer.utils

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.Control
import com.valbedex.bs.utils.Control.using
import com.valbedex.installer.logging.InstallerLoggerProvider
import java.io.File
import java.io.PrintWriter
import java.util.regex.Matcher
import scala.collection.JavaConversions._
import scala.collection.mutable.Map
import scala.io.Source
import scala.util.Try

object FileUtils extends ExceptionHandling{

  def readJSONFile(path : File) : String ={
     InstallerLoggerProvider.defaultLogger.info(s"Reading JSON File: '${path.getName}'")
    using(Source.fromFile(path))(_.mkString)
  }

  // Replaces every "@env:<key>@" placeholder in the file's content with the matching value
  def replaceEnvVars(path : File, envMap : Map[String,String]) : String = {
    var data : String = readJSONFile(path)
    if(envMap.nonEmpty) {
      envMap.entrySet().foreach {
        // The replacement value goes through quoteReplacement, so a value like "a$1" is inserted
        // literally and not read as a regex group reference; each entry rewrites the result of the
        // previous one.
        entry => data = data.replaceAll("@env:" + entry.getKey + "@", Matcher.quoteReplacement(entry.getValue))
      }
    }

    InstallerLoggerProvider.defaultLogger.info(s"Request Body: ${data}")
    data
  }

  def createJSONFileInWorkFolder( workFolderPath : String, fileName : String, data: String): Unit = {
    // With folder "work" and name "a.json", this gives "work/a.json" on Unix, since the platform
    // separator is used.
    val jsonFile: File = new File(workFolderPath +
      File.separator + fileName)

    // PrintWriter cannot create a file whose parent directory is missing, so the directories are
    // made first.
    mkDirForTrgFile(jsonFile)
    Control.using(new PrintWriter(jsonFile)) {
      _.write(data)
    }
  }
  private def mkDirForTrgFile(trgFile: File): Unit = {
    // Any exception from mkdirs is rethrown by get with the directory and file named in the
    // message.
    Try {
      trgFile.getParentFile.mkdirs()
    }.decorate(s"failed creating directory '${trgFile.getParentFile}' (required for file ${trgFile.getName}).").get
  }

}
