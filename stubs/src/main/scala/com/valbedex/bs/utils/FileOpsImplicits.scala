// Stand-in for the maker's com.valbedex.bs library (not served by any registry): only the members
// the installer calls.
package com.valbedex.bs.utils

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import org.apache.commons.io.FileUtils
import org.zeroturnaround.zip.ZipUtil

object FileOpsImplicits {

  implicit class RichFileOps(f: File) {
    /** The child may hold several levels, e.g. "RCM_VFS/app_gui_items". */
    def /(child: String): File = new File(f, child)

    def name: String = f.getName

    /** The text after the last dot, without the dot; "" when the name has none. */
    def extension: String = {
      val i = f.getName.lastIndexOf('.')
      if (i < 0) "" else f.getName.substring(i + 1)
    }

    def nameWithoutExtension: String = {
      val i = f.getName.lastIndexOf('.')
      if (i < 0) f.getName else f.getName.substring(0, i)
    }

    def copyFile(dest: File): Unit = FileUtils.copyFile(f, dest)

    def copyFileToDir(dir: File): Unit = FileUtils.copyFileToDirectory(f, dir)

    /** Copies the folder with its content into `dir`, as `dir/<name>`. */
    def copyDirToDir(dir: File): Unit = FileUtils.copyDirectoryToDirectory(f, dir)

    def read(): String = FileUtils.readFileToString(f, UTF_8)

    def overwrite(content: String): File = {
      FileUtils.writeStringToFile(f, content, UTF_8)
      f
    }

    /** Zips a file, or the content of a folder (entries relative to it), into `dest`. */
    def zip(dest: File): File = {
      if (f.isDirectory) ZipUtil.pack(f, dest) else ZipUtil.packEntry(f, dest)
      dest
    }
  }

  implicit class StringAsFilePath(s: String) {
    def asFile: File = new File(s)
  }
}
