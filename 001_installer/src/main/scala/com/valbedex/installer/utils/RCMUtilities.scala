/*
 * Builds argument lists for RCM command-line utilities and runs them through an implicit
 * ProcessLauncher. Each wrapper appends flag and value pairs, wraps the password in a hidden
 * SingleParameter, adds the caller's SSL parameters last and calls executeRCMUtility. That method
 * picks an OS-specific subdirectory of the base path before launching. ManageProductInfo takes its
 * connection settings from RcmProperties and reuses one RCMUtilities to run manage_product_info
 * with a get, add or delete action.
 */
package com.valbedex.installer.utils

import java.io.File

import com.valbedex.installer.processlauncher.{ParametersList, ProcessLauncher}
import com.valbedex.installer.rcm.RcmProperties
import com.valbedex.installer.step.Assertions
import com.valbedex.installer.processlauncher.SingleParameter

/**
 * Every utility call goes through the implicit processLauncher, which is also used to choose the
 * OS-specific directory.
 */
class RCMUtilities(implicit val processLauncher: ProcessLauncher) extends Assertions {
	/**
	 * The policies are sent by their Value names, so the defaults produce "-importPolicy=" then
	 * "Selective" and "-brokenlinkpolicy=" then "Permissive". Because sslParameters has no default
	 * and comes after defaulted ones, a caller that keeps the defaults must pass sslParameters by
	 * name.
	 */
	def importToRCM(basePath: File, rcmUrl: String, rcmUser: String, rcmPassword: String, fileName: String,
	                importPolicy: ImportPolicy.ImportPolicy = ImportPolicy.Selective,
	                brokenLinkPolicy: BrokenLinkPolicy.BrokenLinkPolicy = BrokenLinkPolicy.Permissive,
	                sslParameters: ParametersList): Unit = {
		executeRCMUtility(basePath, "import", ParametersList.empty
			.appendString("-acm=").appendString(rcmUrl)
			.appendString("-user=").appendString(rcmUser)
			.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
			.appendString("-filename=").appendString(fileName)
			.appendString("-importPolicy=").appendString(importPolicy.toString)
			.appendString("-brokenlinkpolicy=").appendString(brokenLinkPolicy.toString)
			.concat(sslParameters))
	}

	/**
	 * Builds the same arguments as importToRCM without a broken-link flag, and runs
	 * import_resource_strings.
	 */
	def importResourceStrings(basePath: File, rcmUrl: String, rcmUser: String, rcmPassword: String, fileName: String,
	                          importPolicy: ImportPolicy.ImportPolicy = ImportPolicy.Selective,
	                          sslParameters: ParametersList): Unit = {
		executeRCMUtility(basePath, "import_resource_strings", ParametersList.empty
			.appendString("-acm=").appendString(rcmUrl)
			.appendString("-user=").appendString(rcmUser)
			.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
			.appendString("-filename=").appendString(fileName)
			.appendString("-importPolicy=").appendString(importPolicy.toString)
			.concat(sslParameters))
	}

	/**
	 * Passes action and zipFile to manage_virtual_plugin exactly as given, with no check against a
	 * fixed set.
	 */
	def manageVirtualPlugin(basePath: File, rcmUrl: String, rcmUser: String,
	                        rcmPassword: String, pluginId:String, action:String, zipFile:String, sslParameters: ParametersList): Unit = {
		executeRCMUtility(basePath, "manage_virtual_plugin", ParametersList.empty
				.appendString("-acm=").appendString(rcmUrl)
				.appendString("-user=").appendString(rcmUser)
				.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
				.appendString("-pluginId=").appendString(pluginId)
				.appendString("-action=").appendString(action)
				.appendString("-zipFile=").appendString(zipFile)
				.concat(sslParameters)
		)
	}

	/**
	 * The out path is sent as the caller's string, without resolving it to a canonical path.
	 */
	def exportPlatformList(basePath: File, rcmUrl: String, rcmUser: String, rcmPassword: String, identifier:String, out:String,
	                       sslParameters: ParametersList): Unit = {
		executeRCMUtility(basePath, "export_platform_list", ParametersList.empty
				.appendString("-acm=").appendString(rcmUrl)
				.appendString("-user=").appendString(rcmUser)
				.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
				.appendString("-identifier=").appendString(identifier)
				.appendString("-out=").appendString(out)
				.concat(sslParameters)
		)
	}

	/**
	 * Every RCM utility runs from "/bin" when the Windows branch is chosen and from "/unix"
	 * otherwise; winDir goes first in the call to doForWindowsOrLinux.
	 */
	def executeRCMUtility(basePath: File, commandNameNoExtension: String, params: ParametersList): Unit =
		executeUtility(basePath, commandNameNoExtension, params, "/unix", "/bin")

	// Runs the utility from the OS-specific subdirectory of basePath
	def executeUtility(basePath: File, commandNameNoExtension: String, params: ParametersList, unixDir: String="/", winDir: String="/"): Unit = {
		// java.io.File resolves the child against the parent even when it starts with "/", so
		// basePath /opt/rcm with "/unix" gives /opt/rcm/unix, and the default "/" gives basePath
		// itself.
		val finalBaseDir = new File(basePath, processLauncher.doForWindowsOrLinux(winDir, unixDir))
		processLauncher.executeUtility(finalBaseDir, commandNameNoExtension, params)
	}

	/**
	 * Note that this utility takes "-fileName=" rather than the "-filename=" spelling used by
	 * importToRCM.
	 */
	def importPlatformListToRCM(basePath: File, rcmUrl: String, rcmUser: String, rcmPassword: String, identifier: String, fileName: String, sslParameters: ParametersList, onlyIfEmpty: Boolean = false): Unit = {
		val params = ParametersList.empty
				.appendString("-acm=").appendString(rcmUrl)
				.appendString("-user=").appendString(rcmUser)
				.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
				.appendString("-identifier=").appendString(identifier)
				.appendString("-fileName=").appendString(fileName)
				.concat(sslParameters)
		// "-onlyIfEmpty" is a bare flag with no value and lands after the SSL parameters, at the
		// end of the list.
		val paramsList = if (onlyIfEmpty) params.appendString("-onlyIfEmpty") else params
		executeRCMUtility(basePath, "import_platform_list", paramsList)
	}
}

/**
 * Each Value is given an explicit name so that toString yields the exact text placed on the
 * command line.
 */
object ImportPolicy extends Enumeration {
	type ImportPolicy = Value
	val Selective: Value = Value("Selective")
	val Overwrite: Value = Value("Overwrite")
}

object BrokenLinkPolicy extends Enumeration {
	type BrokenLinkPolicy = Value
	val Permissive: Value = Value("Permissive")
	val Strict: Value = Value("Strict")
}

/**
 * The connection fields are lazy, so rcmProp.rcmApp is read only when a command first needs them.
 * rcmUtility is built eagerly and uses the same implicit launcher.
 */
case class ManageProductInfo(rcmProp: RcmProperties, productName: String, infoType:ManageProductInfoInfoType.infoType) (implicit val processLauncher: ProcessLauncher) {
	lazy val rcmUrl: String = rcmProp.rcmApp.url
	lazy val rcmUser: String = rcmProp.rcmApp.user
	lazy val rcmPassword: String = rcmProp.rcmApp.password
	lazy val sslParameters: ParametersList = rcmProp.rcmApp.sslParams
	val rcmUtility = new RCMUtilities()

	/**
	 * The file is sent as its canonical path, and getCanonicalPath can throw IOException before
	 * anything runs. overwrite becomes the literal "true" or "false".
	 */
	def add(filePath:File, overwrite: Boolean = false):Unit= {
		rcmUtility.executeRCMUtility(rcmProp.utilitiesBasePath, "manage_product_info", ParametersList.empty
				.appendString("-acm=").appendString(rcmUrl)
				.appendString("-user=").appendString(rcmUser)
				.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
				.appendString("-action=").appendString(ManageProductInfoAction.add.toString)
				.appendString("-productName=").appendString(productName)
				.appendString("-infoType=").appendString(infoType.toString)
				.appendString("-filePath=").appendString(filePath.getCanonicalPath)
				.appendString("-overwrite=").appendString(if (overwrite) "true" else "false")
				.concat(sslParameters)
				)
}

	/**
	 * files is passed through as one string, and the overwrite argument does not reach the command
	 * line.
	 */
	def delete(files:String, overwrite: Boolean = false):Unit= {
		rcmUtility.executeRCMUtility(rcmProp.utilitiesBasePath, "manage_product_info", ParametersList.empty
			.appendString("-acm=").appendString(rcmUrl)
			.appendString("-user=").appendString(rcmUser)
			.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
			.appendString("-action=").appendString(ManageProductInfoAction.delete.toString)
			.appendString("-productName=").appendString(productName)
			.appendString("-infoType=").appendString(infoType.toString)
			.appendString("-files=").appendString(files)
			.concat(sslParameters)
		)
	}

	/**
	 * The output file is resolved to its canonical path before it is passed as "-out=".
	 */
	def get(out:File, overwrite: Boolean = false):Unit= {
		rcmUtility.executeRCMUtility(rcmProp.utilitiesBasePath, "manage_product_info", ParametersList.empty
			.appendString("-acm=").appendString(rcmUrl)
			.appendString("-user=").appendString(rcmUser)
			.appendString("-password=").append(new SingleParameter(rcmPassword, hidden = true))
			.appendString("-action=").appendString(ManageProductInfoAction.get.toString)
			.appendString("-productName=").appendString(productName)
			.appendString("-infoType=").appendString(infoType.toString)
			.appendString("-out=").appendString(out.getCanonicalPath)
			.concat(sslParameters)
		)
	}

}

/**
 * thirdParty is named "third-party", so that hyphenated text is what gets sent as "-infoType=".
 */
object ManageProductInfoInfoType extends Enumeration{
	type infoType = Value
	val version = Value("version")
	val thirdParty = Value("third-party")
	val all = Value("all")
}

/**
 * The lowercase names are sent as the "-action=" value by add, delete and get in
 * ManageProductInfo.
 */
object ManageProductInfoAction extends Enumeration {
	type action = Value
	val get = Value("get")
	val add = Value("add")
	val delete = Value("delete")
}
