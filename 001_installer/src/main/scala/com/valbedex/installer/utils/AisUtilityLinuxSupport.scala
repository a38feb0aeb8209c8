/*
 * On Linux, launched processes get the AIS server path on LD_LIBRARY_PATH. modifiedLauncher wraps
 * the given launcher only when doForWindowsOrLinux yields true. The wrapper reads the existing
 * value, compares canonical entries with the canonical server folder, prepends the server path if
 * it is missing, then delegates.
 */
package com.valbedex.installer.utils
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer.common.AISProperties
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher}
import java.io.File

trait AisUtilityLinuxSupport {
	def aisProps: AISProperties

	protected def isLinux(implicit procLaunch: ProcessLauncher) = procLaunch.doForWindowsOrLinux(false, true)
	protected def canonicalPath(f: File) = f.getCanonicalFile()
	protected def pathSep = File.pathSeparatorChar
	protected def getEnv(k: String) = sys.env.get(k)

	def aisBinFolder = aisProps.serverPath.asFile

	def modifiedLauncher(implicit procLaunch: ProcessLauncher): ProcessLauncher = if (isLinux) decorated(procLaunch) else procLaunch

	// Launcher that puts the AIS server path on LD_LIBRARY_PATH unless it is already there
	def decorated(procLaunch: ProcessLauncher): ProcessLauncher = new ProcessLauncher {
		def runProcess(command: String, params: ParametersList, directory: File, outputHandler: OutputHandler, waitFor: Boolean, envParams: Map[String, String], validError: (Int, String) = Tuple2(0, "")) {
			val canonicalAisBinFolder = canonicalPath(aisBinFolder)

			// A value passed in envParams takes precedence over the inherited environment.
			val origLDPathOptStr = envParams.get("LD_LIBRARY_PATH").orElse(getEnv("LD_LIBRARY_PATH"))
			val origLDPath = for (
				ldpStr <- origLDPathOptStr.toIterable;
				itemStr <- ldpStr.split(pathSep);
				item = canonicalPath(itemStr.asFile)) yield item

			// Canonical comparison lets relative or symlinked entries match. Example: "/usr/lib"
			// becomes "/opt/ais:/usr/lib"; if unset, it becomes just "/opt/ais".
			val modifiedEnv = if (origLDPath.toSet[java.io.File](canonicalAisBinFolder)) envParams else {
				val newLDP = (List(aisProps.serverPath) ++ origLDPathOptStr).mkString(pathSep.toString)
				envParams.updated("LD_LIBRARY_PATH", newLDP)
			}

			// Only the environment differs from the original call.
			procLaunch.runProcess(command, params, directory, outputHandler, waitFor, modifiedEnv, validError)
		}
	}
}
