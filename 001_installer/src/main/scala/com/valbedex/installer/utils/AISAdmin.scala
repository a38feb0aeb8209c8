/*
 * Drives the AIS admin command-line tool at aisAdminProp. Each operation starts from the base
 * argument list `params` taken from AISProperties, appends its own flags, and runs the tool
 * through `processLauncher`. The operations import and delete packages, deploy Java solutions,
 * configuration files and plain files, set configuration values and encrypt values. Query methods
 * capture the tool's stdout with OutputHandler.accumulateStdout and parse it, either as CSV for
 * package and file listings or line by line. The version assertions compare a package file's
 * versions with the server's package version and with the AIS version, which is read once from the
 * System package and cached.
 */
package com.valbedex.installer.utils

import com.valbedex.installer.InstallerModes.{install, upgrade}
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.common.{AISProperties, StringUtils}
import com.valbedex.installer.config.FolderTypes
import com.valbedex.installer.processlauncher.{OutputHandler, ParametersList, ProcessLauncher, SingleParameter}
import com.valbedex.installer.step._
import com.github.tototoshi.csv._
import org.apache.commons.lang3.SystemUtils

import java.io.{File, StringReader}
import scala.util.Try

class AISAdmin(val aisProps: AISProperties)
              (implicit private val origProcessLauncher: ProcessLauncher) extends Assertions with ExceptionHandling
  with AisUtilityLinuxSupport {

  def this(host: String, user: String, password: String, port: String, aisAdminProp: String, aisProp: AISProperties)(implicit pl: ProcessLauncher) = this(aisProp)

  type AISPackage = String
  type AISObject = String

  lazy val host = aisProps.host
  lazy val user = aisProps.user
  lazy val password = aisProps.password
  lazy val port = aisProps.port
  lazy val aisAdminProp = aisProps.aisAdminProp
  /**
   * Every command below begins from this base list and appends its own flags after it.
   */
  lazy val params = aisProps.adminParams

  /**
   * This is a def, so each access passes the implicit launcher through the inherited
   * modifiedLauncher, and every command in this class runs through the result.
   */
  def processLauncher: ProcessLauncher = modifiedLauncher(origProcessLauncher)

  /**
   * On first access this runs a System package listing (see getAisVersionFromSysPackage) and keeps
   * the result. Later calls to getAisVersion and assertValidAisVersion reuse it. A failure here
   * throws from the first access.
   */
  lazy val aisVersionSysPackage: String = getAisVersionFromSysPackage()

  lazy private val aisVersion: Try[String] = {
    def version: Try[String] = Try {
      val folder = new File(aisAdminProp).getAbsoluteFile.getParentFile
      val executable = if (SystemUtils.IS_OS_WINDOWS) "AISSrv.exe" else "./valbedex_intelligence_server"
      val (bldr, outputHandler) = OutputHandler.accumulateStdout
      assert(folder.exists(), "AIS Folder do not exists")
      processLauncher.runBatch(executable, directory = folder, additionalParamsAsList = ParametersList.empty.appendString("--version"), outputHandler = outputHandler)
      bldr.toString.split(" ").last.trim
    }.decorate("failed getting ais version")
    version
  }

  /**
   * `pkg` is passed as the file argument after -f. `isOverwrite` is called with that package, so
   * the caller decides overwrite behaviour per package.
   */
  def importPkgToAis(pkg: AISPackage, isOverwrite: AISPackage => Boolean): Unit = {
    // The --new-objects-only flag is added only when isOverwrite returns false for this package;
    // otherwise an empty string is appended in its place.
    def newObjectsOnlyOption = if (isOverwrite(pkg)) "" else "--new-objects-only"

    val importParams = params
      .appendString("--import")
      .appendString("-w")
      .appendString("-f")
      .appendString(s"${pkg}")
      .appendString(newObjectsOnlyOption)

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = importParams)
  }

  /**
   * Removes a package by name. No output is captured.
   */
  def deletePkgFromAis(pkg: AISPackage): Unit = {
    def deleteParams = params
      .appendString("--delete-package")
      .appendString("--name")
      .appendString(s"${pkg}")
    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = deleteParams)
  }

  def releaseJavaClasses(path: String): Unit = {
    def releaseParams = params
      .appendString("--release-java-class-loaders")
      .appendString("--class-loader-path")
      .appendString(path)

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = releaseParams)
  }

  /**
   * `deployMode` is inserted directly after -j. The two wrappers below pass "--overwrite" and
   * "--update"; other callers may pass any mode string.
   */
  def baseDeployJavaSolutions(source: String, solutionName: String, deployMode: String): Unit = {
    def deployParams = params
      .appendString("-j")
      .appendString(deployMode)
      .appendString("--solution-name")
      .appendString(solutionName)
      .appendString("--solution-path")
      .appendString(source)

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = deployParams)
  }

  def deployJavaSolutions(source: String, solutionName: String): Unit = baseDeployJavaSolutions(source, solutionName, "--overwrite")

  def deployJavaSolutionsUpdate(source: String, solutionName: String): Unit = baseDeployJavaSolutions(source, solutionName, "--update")

  /**
   * Deletion reuses the -j command with --delete and names only the solution, with no path.
   */
  def deployJavaSolutionsDelete(solutionName: String): Unit = {
    def deleteParams = params
      .appendString("-j")
      .appendString("--delete")
      .appendString("--solution-name")
      .appendString(solutionName)

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = deleteParams)
  }

  /**
   * Stdout is not captured, so this method returns nothing about the test's result itself.
   */
  def testConnector(connectorName: String): Unit = {
    def testParams = params
      .appendString("-j")
      .appendString("--test-connector")
      .appendString(connectorName)
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = testParams)
  }

  /**
   * Exactly one of "--overwrite" or "--keep-current-values" is always appended, depending on
   * `overwrite`.
   */
  def deployConfiguration(source: String, dest: String, overwrite: Boolean): Unit = {
    def deployParams = params
      .appendString("--deploy-configuration")
      .appendString("--source-file")
      .appendString(source)
      .appendString("--target-file")
      .appendString(dest)
      .appendString(if(overwrite) "--overwrite" else "--keep-current-values")
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = deployParams)
  }

  /**
   * Returns the argument list without running it, so a caller can append more flags, such as the
   * variables file, before deploySolutionConfigurationFile runs it.
   */
  def deploySolutionConfigurationBaseCommand(source: String,dest: String, overwrite: Boolean): ParametersList = {
    params
      .appendString("--deploy-solution-configuration")
      .appendString("--source-file")
      .appendString(source)
      .appendString("--target-file")
      .appendString(dest)
      .appendString(if(overwrite) "--overwrite" else "--keep-current-values")
  }

  /**
   * The variables-file pair goes after the overwrite or keep flag chosen by the base command.
   */
  def deploySolutionConfigurationWithVarFile(source: String, dest: String, overwrite: Boolean, varFile: String): Unit = {
    def additionalParamsAsList = deploySolutionConfigurationBaseCommand(source, dest, overwrite)
      .appendString("--variables-file")
      .appendString(varFile)

    deploySolutionConfigurationFile(additionalParamsAsList)
  }

  def deploySolutionConfiguration(source: String, dest: String, overwrite: Boolean): Unit = {
    def additionalParamsAsList = deploySolutionConfigurationBaseCommand(source, dest, overwrite)

    deploySolutionConfigurationFile(additionalParamsAsList)
  }

  /**
   * The only place where deploy-solution-configuration argument lists are actually executed.
   */
  def deploySolutionConfigurationFile(additionalParamsAsList: ParametersList): Unit =
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = additionalParamsAsList)


  /**
   * Unlike the configuration deploys, nothing is appended when `overwrite` is false; "--overwrite"
   * is added only when it is true.
   */
  def deployFile(source: String, dest: String, overwrite: Boolean): Unit = {
    def deployParams = params
      .appendString("--deploy-file")
      .appendString("--source-file")
      .appendString(source)
      .appendString("--target-file")
      .appendString(dest)
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList =
      if (overwrite) deployParams.appendString("--overwrite") else deployParams)
  }

  /**
   * Runs --list-packages and parses stdout as CSV. The first row is dropped as a header, and the
   * first remaining row whose first column equals `pkg` exactly is returned. The result is None
   * when no row matches.
   */
  def getPackageInfoFromServer(pkg: AISPackage): Option[List[String]] = {

    def findPackageRow(x: List[List[String]]) = {
      x.find(_.head == pkg)
    }
    val (bldr, outputHandler) = OutputHandler.accumulateStdout
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = params.appendString("--list-packages"), outputHandler = outputHandler)
    val rows = CSVReader.open(new StringReader(bldr.toString)).all()

    findPackageRow(rows.drop(1))
  }

  /**
   * The version is the fourth column (index 3). For a row ["Pkg", "a", "b", "1.2"] the result is
   * "1.2". A package that is not listed yields "".
   */
  def getPackageVersionFromServer(pkg: AISPackage): String = {
    getPackageInfoFromServer(pkg) match {
      case Some(x) => x.drop(3).head
      case _ => ""
    }
  }

  /**
   * Lists the packages inside a package file and reads only the last CSV row. Index 3 is the
   * package version and index 4 is the AIS version, returned in that order.
   */
  def getPackageVersionFromFile(source: String): (String, String)  = {
    val (bldr, outputHandler) = OutputHandler.accumulateStdout
    val listParams = params.appendString("--list-packages").appendString("--package-file").appendString(source)
    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = listParams, outputHandler = outputHandler)
    val rows = CSVReader.open(new StringReader(bldr.toString)).all()
    val version = rows.last.drop(3).head
    val aisVersion = rows.last.drop(4).head
    (version, aisVersion)
  }

  /**
   * Takes column index 3 of the last row of the System package listing. Empty output or a short
   * row raises an error. The Try is decorated with the message, and `.get` rethrows the failure to
   * the caller.
   */
  def getAisVersionFromSysPackage(): String = {
    TryDecorator(Try {
      val (bldr, outputHandler) = OutputHandler.accumulateStdout
      def packageParams = params.appendString("--list-packages").appendString("--package-name").appendString("System")
      processLauncher.runBatch(aisAdminProp, additionalParamsAsList = packageParams, outputHandler = outputHandler)
      val rows = CSVReader.open(new StringReader(bldr.toString)).all()
      rows.lastOption.getOrElse(List[String]()).drop(3).headOption.getOrElse(sys.error("Error Getting AIS Version."))
    }).decorate("Error Getting AIS Version.").get
  }

  /**
   * Launches the tool only when all five connection settings are present, and returns None
   * otherwise. It calls the uncached method, so each call runs a new process.
   */
  def getAisVersionFromSysPackageOpt: Option[String] = {
    if (aisProps.serverPathOpt.isDefined
      && aisProps.userOpt.isDefined
      && aisProps.passwordOpt.isDefined
      && aisProps.hostOpt.isDefined
      && aisProps.portOpt.isDefined) Option(getAisVersionFromSysPackage())
    else None
  }

  def getAisVersion(): String = aisVersionSysPackage

  /**
   * Flags are appended in this order: filter pattern, base directory, relative target directory.
   * When baseDir is None, "group" is used only if aisProps.group is set; otherwise no base
   * directory is passed.
   */
  def getFilesListFromAisByRegex(regex: Option[String], baseDir: Option[String], targetDir: Option[String]): List[String] = {
    val (bldr, outputHandler) = OutputHandler.accumulateStdout
    val baseParams = params.appendString("--list-files").appendString("--include-sub-directories")
    val withRegEx = regex match {
      case Some(r) => baseParams.appendString("--filter-pattern").appendString(r)
      case None => baseParams
    }
    val withBaseDir = baseDir match {
      case Some(b) => withRegEx.appendString("--base-dir").appendString(b)
      case None => if(aisProps.group) withRegEx.appendString("--base-dir").appendString("group") else withRegEx
    }
    val withTargetDir = targetDir match {
      case Some(t) => withBaseDir.appendString("--relative-target-dir").appendString(t)
      case None => withBaseDir
    }

    val targetDirPath = targetDir match {
      case Some(dir) => s"$dir/"
      case None => ""
    }

    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = withTargetDir, outputHandler = outputHandler)

    // Each kept name gets the target-directory prefix. With targetDir Some("conf") and a row
    // ["a.xml", "f"], the result is "conf/a.xml". With no targetDir the name is returned
    // unchanged.
    val csvReader = CSVReader.open(new StringReader(bldr.toString))
    // keep only named rows whose type column is "f" (file)
    csvReader.all().filterNot(x=>x.head.isEmpty || x(1).trim != "f").map(targetDirPath + _(0))

  }

  /**
   * Unlike the listing, a base directory is always passed here: "group" or "instance".
   * `validError` is handed to runBatch unchanged and defaults to (0, "").
   */
  def getFilesFromAisByRegex(regex: String, source: Option[String], target: String, validError: (Int, String) = (0, "")): Unit = {
    val exportParams = params.appendString("--export-files")
      .appendString("--include-sub-directories")
      .appendString("--filter-pattern")
      .appendString(regex)
      .appendString("--output-dir")
      .appendString(target)
      .appendString("--base-dir")
      .appendString(if(aisProps.group) "group" else "instance")
    val list = source match {
      case Some(s) => exportParams.appendString("--relative-target-dir")
        .appendString(s)
      case None => exportParams
    }

    processLauncher.runBatch(aisAdminProp, additionalParamsAsList = list, validError = validError)

  }


  /**
   * Runs both the server listing and the file listing. When the file's package version is empty,
   * the method returns None without asserting. Otherwise the assertion holds only when
   * compareVersion on the file version against the server version returns less than 1.
   */
  def assertValidApkVersion(source: String, pkg: AISPackage): Option[AssertionResult] = {
    val apkServerVersion = getPackageVersionFromServer(pkg)
    val apkFileVersion = getPackageVersionFromFile(source)

    val compare = StringUtils.compareVersion(apkFileVersion._1.trim, apkServerVersion.trim)

    if (!apkFileVersion._1.trim.isEmpty) {
      Some(assert(compare < 1, s"The package $pkg version already deployed to server is newer or same as APK file."))
    } else {
      None
    }
  }
  /**
   * The check passes when either version string is empty or compareVersion returns at most 0. The
   * file listing runs on each call, while the AIS version comes from the cached value.
   */
  def assertValidAisVersion(source: String): AssertionResult = {
    val apkFileVersion = getPackageVersionFromFile(source)
    val aisVersion = aisVersionSysPackage

    val compare = StringUtils.compareVersion(apkFileVersion._2.trim, aisVersion.trim)

    assert(apkFileVersion._2.isEmpty
      || aisVersion.isEmpty
      || compare <= 0, s"The AIS server version is older from the APK file.")

  }

  /**
   * Because && binds tighter than ||, install mode always passes. Upgrade passes only when
   * typeFolder is not FolderTypes.newOnly, and any other mode fails.
   */
  def assertValidDeployXmlFile(mode: String, typeFolder: String, filePath: String): AssertionResult = {
    assert(mode.equals(install) || mode.equals(upgrade) && !typeFolder.equals(FolderTypes.newOnly),
      s" failed deploy xml file since the deploy file [${filePath}] is configured to be" +
        s" executed in upgrade in variable_files.conf and exists in New_Only folder.")
  }

  /**
   * When `external` is false, two empty strings are appended where "--configuration-type external"
   * would go.
   */
  def setAisConfig(key: String, value: String, external: Boolean = false): Unit = {
    def configParams = params
      .appendString("--configure")
      .appendString("--key").appendString(s"${key}")
      .appendString("--value").appendString(s"${value}")
      .appendString(if(external) "--configuration-type" else "")
      .appendString(if(external) s"external" else "")

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = configParams)
  }

  /**
   * With `fromGroup` false, an empty string is appended in place of --from-group. Stdout is not
   * captured.
   */
  def getAisConfig(key: String, fromGroup: Boolean): Unit = {

    def configParams = params
      .appendString("--get-configuration-value")
      .appendString("--key").appendString(s"${key}")
      .appendString(if(fromGroup) "--from-group" else "")

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = configParams)
  }
  /**
   * Imports one object file, `aisObject`, to the given target path.
   */
  def importObjectToAis(aisObject: AISObject, path: String): Unit = {
    def importParams = params
      .appendString("--import-object")
      .appendString("--file-name").appendString(s"${aisObject}")
      .appendString("--target-path").appendString(s"${path}")

    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = importParams)
  }

  /**
   * The value is wrapped in a SingleParameter constructed with true rather than appended as a
   * plain string.
   */
  def encryptPassword(value: String): String = {
    val (bldr, outputHandler) = OutputHandler.accumulateStdout
    def encryptParams = params
      .appendString("--encrypt-configuration-value")
      .appendString("--value")
      .append(new SingleParameter(s"${value}", true))
    processLauncher.runBatch(s"${aisAdminProp}", additionalParamsAsList = encryptParams, outputHandler = outputHandler)
    // The first stdout line is skipped and the second is returned. If the output has fewer than
    // two lines, `next()` throws NoSuchElementException.
    val encryptedPassword = scala.io.Source.fromString(bldr.toString).getLines().drop(1).next()
    encryptedPassword
  }

}
