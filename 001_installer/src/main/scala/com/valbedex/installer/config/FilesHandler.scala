/*
 * Gathers the files of an installer repository from its Overwrite, Keep_Current and New_Only
 * subfolders, tagging each with its folder and whether it overwrites. getFiles walks each folder
 * with recursiveListFiles and wraps each hit as an AnnotatedFile. It sorts each group by lowercase
 * name and rejects the set when two files share a destination path. AbstractAnnotatedFile derives
 * every path from canonicalPath, baseDir and typeFolder, so a subclass only supplies those.
 */
package com.valbedex.installer.config

import java.io.File

import com.valbedex.installer.step.Assertions
import com.valbedex.installer.config.FilesHandler.{AbstractAnnotatedFile, recursiveListFiles}

object FilesHandler extends Assertions {

  def recursiveListFiles(f: File, filterFunction: File => Boolean): List[File] = {
    // validate path
    assertValidPath(f)

    // listFiles gives null when f is not a readable directory, and that becomes an empty list
    // rather than a failure.
    val these = Option(f.listFiles).map(_.toList).getOrElse(List())
    // Directories bypass filterFunction and are always descended into; matching files of a folder
    // come before those of its subfolders.
    these.filter(x => filterFunction(x) && !x.isDirectory) ++ these.filter(_.isDirectory).flatMap(recursiveListFiles(_, filterFunction))
  }

  def getRelativePath(file1: File, file2: File): String = {
    file1.toURI.relativize(file2.toURI).getPath
  }

  trait AbstractAnnotatedFile {
    def canonicalPath: String
    def isOverwrite: Boolean

    def baseDir: File
    def typeFolder: String
    final def getToPath: String = {
      // The destination path is relative to the type folder, so /repo/Overwrite/conf/a.xml with
      // baseDir /repo gives conf/a.xml.
      getRelativePath(new File(baseDir.getCanonicalFile + "/" + typeFolder), new File(canonicalPath))
    }
    final def getFileName: String = new File(canonicalPath).getName
    final def relativePath: String = getRelativePath(baseDir.getCanonicalFile, new File(canonicalPath))
    final def relativeFile: File = new File(relativePath)
    final def canonicalFile: File = new File(canonicalPath)
  }

}

class FilesHandler(isUpgradeMode: Boolean, val path: File) {

  def this(isUpgradeMode: Boolean, path: String = "AIS_Repository") {
    this(isUpgradeMode, new File(path))
  }

  case class AnnotatedFile(canonicalPath: String, isOverwrite: Boolean, typeFolder: String)
    extends AbstractAnnotatedFile {
    override def baseDir: File = path

    // The same file placed at its relative path under the given work directory
    def annotatedWorkFile(workDir: File) = {
      val self = this
      new AbstractAnnotatedFile {
        // relativePath still holds the type folder, so for the example above the copy lands at
        // workDir/Overwrite/conf/a.xml.
        val canonicalPath: String = new File(workDir, self.relativePath).getCanonicalPath
        def baseDir = workDir
        def isOverwrite = self.isOverwrite
        def typeFolder = self.typeFolder
      }
    }
  }

  def getFiles(filterFunction: File => Boolean): List[AnnotatedFile] = {

    val overwriteFiles = recursiveListFiles(new File(path + "/Overwrite"), filterFunction).
      map(f => AnnotatedFile(f.getCanonicalPath, isOverwrite = true, typeFolder = FolderTypes.overwrite)).
      sortBy(_.getFileName.toLowerCase())
    val keepCurrentFiles = recursiveListFiles(new File(path + "/Keep_Current"), filterFunction).
      map(f => AnnotatedFile(f.getCanonicalPath, isOverwrite = false, typeFolder = FolderTypes.keepCurrent)).
      sortBy(_.getFileName.toLowerCase())

    val newFiles = recursiveListFiles(new File(path + "/New_Only"), filterFunction).
      map(f => AnnotatedFile(f.getCanonicalPath, isOverwrite = true, typeFolder = FolderTypes.newOnly)).
      sortBy(_.getFileName.toLowerCase())

    // Group order is Overwrite, Keep_Current, New_Only, and sorting happens only within each
    // group.
    val concatinated = overwriteFiles ++ keepCurrentFiles ++ newFiles
    validateDuplicateFiles(concatinated)
    concatinated
  }

  def validateDuplicateFiles(filesList: List[AnnotatedFile]) {
    // Overwrite/conf/a.xml and New_Only/conf/a.xml both map to conf/a.xml, so the assert fails and
    // names conf/a.xml.
    val duplicates = filesList.groupBy(_.getToPath).collect { case (name, files) if files.size > 1 => name }
    assert(duplicates.isEmpty, "Installer has duplicate files: " + duplicates.mkString(","))
  }

}

object FolderTypes {
  val newOnly = "New_Only"
  val keepCurrent = "Keep_Current"
  val overwrite = "Overwrite"
}
