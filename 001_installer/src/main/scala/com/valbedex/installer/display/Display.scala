/*
 * Numbers nested step output and formats notes on supported and current AIS and RCM versions. A
 * stack of counters, one per indent level, builds labels like "2.3" that println puts before each
 * line. startIndent pushes a level whose parent label is the current full index, incIndex advances
 * the top counter, and endIndent pops it. updateStackPath seeds the stack from an existing path
 * and must run on an empty stack. Concrete displays supply the print methods and DefaultColor.
 */
package com.valbedex.installer.display

import com.valbedex.installer.step.{PlatformVersions, Step}

trait Display extends ContextDisplay {

  class Counter(private var count: Int = 0, val parent: String = "") {
    def inc() = {
      count = count + 1
      count
    }
    def get = count
  }
  private val counterStack = new collection.mutable.Stack[Counter]()

  /**
   * A top counter still at 0 shows only its parent label; otherwise parent and count are joined
   * with a dot, dropping an empty parent, so parent "2" with count 3 gives "2.3".
   */
  def stepIndex: String = {
    if(counterStack.isEmpty)  ""
    else if (0 == counterStack.top.get) counterStack.top.parent
    else List(counterStack.top.parent, counterStack.top.get.toString).filter(_.nonEmpty).mkString(".")
  }

  /**
   * The outermost level is depth 0, and an empty stack gives -1.
   */
  def depth: Int = {
    counterStack.length - 1
  }

  def updateStackPath(path: String) = {
    assert(counterStack.isEmpty)
    val lastDotIndex = path.lastIndexOf(".")
    // The counter starts one below the path's last number, so the next incIndex reproduces it:
    // "1.4" gives parent "1" and count 3, then incIndex makes "1.4".
    val counter = if(lastDotIndex < 0) new Counter(path.toInt - 1, "")
    else {
      val parent = path.substring(0, lastDotIndex)
      val idx = path.substring(lastDotIndex + 1)
      new Counter(idx.toInt - 1, parent)
    }
    counterStack.push(counter)
  }

  def startIndent(): Unit = {
    val parent = if(counterStack.isEmpty) {""}
      else {
      val grandParent = counterStack.top.parent
      val parentIdx = counterStack.top.get
      List(grandParent, parentIdx.toString).filter(_.nonEmpty).mkString(".")
    }
    counterStack.push(new Counter(parent = parent))
  }

  def endIndent() = {
    if(! counterStack.isEmpty) counterStack.pop
  }

  def incIndex(): Int = {
    if(counterStack.isEmpty) 0
    else counterStack.head.inc()
  }

  def addNumbers(line: String): String = stepIndex + " " + line

  def supportedVersions(minAisVersion: PlatformVersions, minRcmVersion: PlatformVersions) = {
    val str = supportedVersionsForLog(minAisVersion, minRcmVersion)
    if (str.nonEmpty) Console.CYAN + Console.BOLD + str else ""
  }

  def supportedVersionsForLog(minAisVersion: PlatformVersions, minRcmVersion: PlatformVersions) = {
    val ver = (minAisVersion.required, minRcmVersion.required) match {
      case ("", "") => ""
      case (a, "") => s"AIS $a"
      case ("", r) => s"RCM $r"
      case (a, r) => s"AIS $a, RCM $r"
    }
    val currentStr = currentVersionStr(minAisVersion.current, minRcmVersion.current)
    // Current versions appear only alongside a required version; with no requirements the whole
    // note is empty.
    if (ver.nonEmpty) s" (Supported from $ver$currentStr)" else ""
  }

  // An empty or "0.0" version counts as not installed
  def currentVersionStr(ais: String, rcm: String): String = {
    val current = (ais, rcm) match {
      case ("", "") => ""
      case ("0.0", "0.0") => ""
      case ("", "0.0") => ""
      case ("0.0", "") => ""
      case (a, "") => s"AIS $a"
      case (a, "0.0") => s"AIS $a"
      case ("", r) => s"RCM $r"
      case ("0.0", r) => s"RCM $r"
      case (a, r) => s"AIS $a, RCM $r"
    }
    if (current.nonEmpty) s"; currently installing on $current" else ""
  }

  def printSuccess(step: Step, message: String): Unit

  def printError(step: Step, message: String): Unit

  def printWarning(step: Step, message: String): Unit

  def printInfo(step: Step, message: String): Unit

  def print(line: String, color: String = DefaultColor, newLine: Boolean = false): Unit

  def println(line: String, color: String = DefaultColor): Unit = print(addNumbers(line), color, newLine = true)

  val DefaultColor: String
}
