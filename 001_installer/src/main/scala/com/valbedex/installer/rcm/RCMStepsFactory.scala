/*
 * Builds installer steps that push RCM content from an image folder into an RCM server: APF
 * packages, resource-string CSVs, platform-list CSVs, GUI items for the virtual file system,
 * plugins, and display-configuration XML taken from AIS. The trait needs RCM properties,
 * configuration and task control mixed in. The inner factory is bound to one image subfolder and
 * one property prefix, and it turns each file or folder it finds into a controlled step of the
 * shared task controller. Each step wraps an RCMUtilities or AISAdmin call in Try, adds a message
 * with decorate and rethrows with get, so a failure aborts that step. Related steps are grouped
 * into MultiSteps. APF deployment first sorts files into vendor groups, by DB folder or by
 * file-name indicator, then imports the common files plus those of the configured database type.
 */
package com.valbedex.installer.rcm

import java.io.{ File, FileFilter }
import java.nio.file.Paths
import javax.xml.parsers.SAXParserFactory

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits
import com.valbedex.installer.step.Step.installOnlyStep
import com.valbedex.installer.common.AISProperties
import com.valbedex.installer.config.FilesHandler.AbstractAnnotatedFile
import com.valbedex.installer.config.{ ConfigProvider, FilesHandler, FolderTypes }
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.db.DBTypeProp.DBTypeProp
import com.valbedex.installer.db.{ DBProperties, DBTypeProp }
import com.valbedex.installer.processlauncher.{ ParametersList, ProcessLauncher, SingleParameter }
import com.valbedex.installer.step.{ Assertions, MultiStep, PassedAssertion, SingleStep, Step }
import com.valbedex.installer.taskcontrol.{ TaskControlManager, WithTaskControl }
import com.valbedex.installer.utils.{ AISAdmin, BrokenLinkPolicy, ImportPolicy, RCMUtilities }
import com.valbedex.installer.utils.BrokenLinkPolicy.BrokenLinkPolicy
import org.zeroturnaround.zip.{ FileSource, ZipEntrySource, ZipUtil }

trait RCMStepsFactory {
  // The self-type lets the factory call prefixedRcmProperties, taskController and folder helpers
  // such as getWorkFolder without inheriting them.
  this: RCMPropertiesProvider with ConfigProvider with WithTaskControl ⇒

  import ImportPolicy._
  import RcmAppSrvProps.RCMVersionGetter

  import scala.util.Try
  import scala.xml.{ Elem, XML }

  import FileOpsImplicits._

  /**
   * Abstract: the concrete class that mixes in this trait has to supply the RCM version getter.
   */
  implicit def rcmVersionGetter: RCMVersionGetter

  /**
   * dir names the subfolder of the image root whose content is deployed, and prefix picks which
   * set of prefixed RCM properties applies; the auxiliary constructor uses "rcm" and an empty
   * prefix.
   */
  class PrefixedRcmStepsFactory(dir: String, prefix: Path) extends Assertions with ExceptionHandling {
    /**
     * Properties are resolved once, when the factory is built, so later property changes are not
     * seen by steps already created.
     */
    val props = prefixedRcmProperties(prefix)

    import props._

    /**
     * imageDir is not checked here; step preconditions and the exists() checks below deal with a
     * missing folder.
     */
    val imageDir = new File(imageRootFolder, dir)

    val rcmUtilities = new RCMUtilities()

    val controller: TaskControlManager = taskController

    def this() = this("rcm", Path.empty)

    /**
     * Returns each immediate subdirectory of imageDir, with files ignored; if imageDir does not
     * exist the list is empty rather than an error.
     */
    def getSolutionList(): List[File] = {
      if (imageDir.exists()) {
        imageDir.listFiles(new FileFilter() {
          override def accept(pathname: File): Boolean = pathname.isDirectory
        }).toList
      } else {
        List()
      }
    }

    /**
     * One step per solution subfolder, but only when an AIS host is configured and the image root
     * has Configuration_Files/Keep_Current/Display Configurations; otherwise the MultiStep has no
     * children. For example, subfolders A and B give the steps "Deploy: A …" and "Deploy: B …".
     */
    def mkDeployDisplayConfigFilesSteps(aisProp: AISProperties,
      name: String = "Deploy XML config files from AIS to app_gui_items") = {
      val solutionsList = getSolutionList
      val steps =
        if (aisProp.hostOpt.isDefined && new File(imageRootFolder, "Configuration_Files/Keep_Current/Display Configurations").exists()) {
          solutionsList.map { f ⇒
            mkDeployDisplayConfigFilesStep(f.getCanonicalPath, f.name, aisProp)
          }
        } else Nil

      new MultiStep(name, steps)
    }

    def mkDeployDisplayConfigFilesStep(filePath: String, solutionName: String, aisProps: AISProperties): SingleStep = {
      // The target is per solution, e.g. solution A lands in <work>/RCM_VFS/app_gui_items/A/xml;
      // it is created only when there is something to copy.
      val dest = new File(s"${getWorkFolder}/RCM_VFS/app_gui_items/$solutionName/xml")
      val taskCtl = taskController

      new taskCtl.ControlledStep with Assertions {
        override def doExecute() = {
          // Any exception inside is wrapped with the copy-failure message and rethrown by get, so
          // the step fails instead of passing silently.
          Try {
            val aisAdmin: AISAdmin = new AISAdmin(aisProps)
            // A negative result means the AIS is older than 4.17 (e.g. "4.16"), so files are read
            // from the local instance folder; from 4.17 on they are listed and fetched through
            // AISAdmin.
            if (processLauncher.compareVersion(aisAdmin.getAisVersion(), "4.17") < 0) {

              val displayConfigFolder = new File(s"${aisProps.instancePath}", "Display Configurations")

              if (displayConfigFolder.exists()) {
                // True when Display Configurations has at least one subfolder; the layout is then
                // treated as per-solution and only this solution's subfolder is copied.
                val multipleFolders = displayConfigFolder.listFiles().map(f ⇒ f.isDirectory).filter(_ == true).nonEmpty
                if (multipleFolders) {

                  val solutionConfigFolder = new File(s"${aisProps.instancePath}", s"Display Configurations/$solutionName")
                  if (solutionConfigFolder.exists()) {
                    if (!dest.exists()) dest.mkdirs
                    solutionConfigFolder.listFiles().foreach(f ⇒ {
                      // The extension is compared in lower case, so .XML files are copied too;
                      // subdirectories of the solution folder are skipped.
                      if (f.isFile && f.extension.toLowerCase() == "xml") {
                        f.copyFileToDir(dest)
                      }
                    })
                  }
                } else {
                  if (!dest.exists()) dest.mkdirs
                  // Flat layout: every solution step copies the same top-level XML files into its
                  // own destination.
                  displayConfigFolder.listFiles().foreach(f ⇒ {
                    if (f.isFile && f.extension.toLowerCase() == "xml") {
                      f.copyFileToDir(dest)
                    }
                  })
                }
              }
            } else {
              // The regex matches an XML path that contains a slash, i.e. a file inside a
              // subfolder, which is the AIS-side version of the local subfolder test above.
              val multipleFolders = aisAdmin.getFilesListFromAisByRegex(Option(s"(.*\\/.*.xml)"), None, Some("Display Configurations")).nonEmpty
              if (multipleFolders) {
                // Files are fetched only when the solution has at least one XML under its own
                // folder, so solutions without files get no destination folder.
                val filesList = aisAdmin.getFilesListFromAisByRegex(Option(s"($solutionName\\/.*.xml)"), None, Some("Display Configurations"))
                if (filesList.nonEmpty) {
                  if (!dest.exists()) dest.mkdirs
                  aisAdmin.getFilesFromAisByRegex("(.*.xml)", Some(s"Display Configurations/$solutionName"), dest.getAbsolutePath)
                }
              } else {
                val filesList = aisAdmin.getFilesListFromAisByRegex(Option("(.*.xml)"), None, Some("Display Configurations"))
                if (filesList.nonEmpty) {
                  if (!dest.exists()) dest.mkdirs
                  aisAdmin.getFilesFromAisByRegex("(.*.xml)", Some("Display Configurations"), dest.getAbsolutePath)
                }
              }
            }
          }.decorate(s"failed copy XML Display Configuration files to ${dest.getCanonicalPath}.").get
        }

        override def name = s"Deploy: $solutionName Display Configurations from AIS"
        // Host and port are part of the identifier, so the same solution deployed from two AIS
        // instances is tracked as two separate steps.
        override def uniqueIdentifier = s"""$name:${aisProps.host}:${aisProps.port}"""

        // No precondition: the AIS checks happen inside doExecute.
        override def preCondition = PassedAssertion

        // An empty recover means no failure is handled here; the decorated exception goes to the
        // task controller.
        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

      }
    }

    /**
     * Zips the given file to <work>/<dir>.zip, then overlays the working copy of the folder onto
     * that archive, then imports the result into the RCM virtual file system under virtualPath.
     */
    def mkDeployAppGuiItemToVFS(appGuiItemFile: File,
      virtualPath: String = "app_gui_items"): SingleStep = {
      val taskCtl = taskController

      new taskCtl.ControlledStep() {
        // Lazy, so the work-folder path is read when the step runs or reports, not when it is
        // built.
        lazy val zipFile = new File(getWorkFolder, s"$dir.zip")

        override def doExecute(): Unit = {
          Try {
            // The parent folder is created only when the zip is missing; an existing zip is taken
            // to already have its folder.
            if (!zipFile.exists()) zipFile.getParentFile.mkdirs()
            val appGuiItemFileZipped = appGuiItemFile.zip(zipFile)

            val guiItemFolderName: String = dir
            val guiItemZipSource = new File(getWorkFolder, guiItemFolderName)

            val workCopyFiles = FilesHandler.recursiveListFiles(new File(getWorkFolder, guiItemFolderName), (f) ⇒ true) // every file under the working copy of the folder
            // Each entry name is the file's path relative to the working-copy folder, so a working
            // file at rcm/a/b.xml replaces the a/b.xml entry taken from the image.
            val addedEntries = workCopyFiles.map(f ⇒ new FileSource(FilesHandler.getRelativePath(guiItemZipSource, f), f.getCanonicalFile)).toArray[ZipEntrySource]
            ZipUtil.addOrReplaceEntries(appGuiItemFileZipped, addedEntries)

            // The password goes in a SingleParameter whose customValue holds a masked form, while
            // the real value is passed to the utility.
            rcmUtilities.executeRCMUtility(utilitiesBasePath, "import_virtualfs",
              ParametersList.empty.appendString(s"-rcm=${rcmApp.url}")
                .appendString(s"-user=${rcmApp.user}")
                .append(SingleParameter(s"-password=${rcmApp.password}", true, customValue = "-password=**********"))
                .appendString(s"-auth_mode=internal")
                .appendString(s"-filename=${appGuiItemFileZipped.getAbsolutePath}")
                .appendString(s"-virtual_path=$virtualPath")
                .concat(rcmApp.sslParams))

          }.decorate(s"""Failed deploying GUI item '${zipFile.getCanonicalPath}' to virtual path '$virtualPath'.""").get

        }

        override def name = s"Deploy GUI Items"

        // When no RCM is configured this returns None rather than asking the controller for the
        // step's executed state.
        override def isStepExecuted = if (rcmApp.isRCMDefined) super.isStepExecuted else None

        override def preCondition = assertValidPath(appGuiItemFile)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // The identifier joins the RCM URL, the source path and the virtual path, so the same
        // folder deployed to another path or server counts as a separate step.
        override def uniqueIdentifier = s"${rcmApp.url}:${appGuiItemFile.getCanonicalPath}:$virtualPath"
      }
    }

    /**
     * Files from the new-only folder type are wrapped with installOnlyStep; every other folder
     * type gives the plain import step.
     */
    def mkImportApfByFolderType(
      apfPath:    String,
      isOverwrite: Boolean,
      typeFolder: String) = {
      lazy val res: SingleStep = mkImportApf(apfPath, isOverwrite)

      typeFolder match {
        case FolderTypes.newOnly ⇒
          installOnlyStep(res)

        case _ ⇒
          res
      }
    }

    /**
     * isOverwrite selects Overwrite, otherwise Selective. Broken links default to Permissive
     * unless the caller passes another policy.
     */
    def mkImportApf(
      apfPath:           String,
      isOverwrite:       Boolean,
      brokenLinkPolicy: BrokenLinkPolicy = BrokenLinkPolicy.Permissive): SingleStep =
      {
        val importPolicy = if (isOverwrite) Overwrite else Selective
        val taskCtl = taskController

        new taskCtl.ControlledStep with Assertions {
          override def doExecute(): Unit = {
            Try(rcmUtilities.importToRCM(utilitiesBasePath, rcmApp.url, rcmApp.user, rcmApp.password,
              apfPath, importPolicy, brokenLinkPolicy, rcmApp.sslParams))
              .decorate(s"""Failed importing apf file '$apfPath' to RCM on address ${rcmApp.url}.""").get
          }

          override def isStepExecuted = if (rcmApp.isRCMDefined) super.isStepExecuted else None

          override def preCondition = assertValidPath(apfPath)

          override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

          // name is the APF path relative to imageDir, so the identifier is stable when the image
          // root moves but changes when the RCM URL does.
          override def uniqueIdentifier = s"${rcmApp.url}:$name"

          override def name = FilesHandler.getRelativePath(imageDir, new File(apfPath))
        }
      }

    /**
     * A null default becomes None through Option, which imports all APFs whatever their vendor.
     */
    def mkDeployApfSteps(dbtype: DBTypeProp = null)(name: String = "RCM Deploy Apfs") = {
      mkDeployApfForVendorSteps(Option(dbtype))(name)
    }
    /**
     * Sorts every .apf under imageDir into vendor folder files, vendor file-name files and common
     * files, then keeps the common files plus those of the requested vendor.
     */
    def mkDeployApfForVendorSteps(dbtype: Option[DBTypeProp])(name: String = "RCM Deploy Apfs") = {
      val filesHandler = new FilesHandler(false, imageDir)
      val allFiles = filesHandler.getFiles(f ⇒ f.extension.toLowerCase == "apf").sortBy(_.getFileName)

      var mssqlFolderFiles: List[AbstractAnnotatedFile] = Nil
      var oracleFolderFiles: List[AbstractAnnotatedFile] = Nil
      var nmssqlFolderFiles: List[AbstractAnnotatedFile] = Nil
      var postgresqlFolderFiles: List[AbstractAnnotatedFile] = Nil

      var mssqlRootFolderFiles: List[AbstractAnnotatedFile] = Nil
      var oracleRootFolderFiles: List[AbstractAnnotatedFile] = Nil
      var nmssqlRootFolderFiles: List[AbstractAnnotatedFile] = Nil
      var postgresqlRootFolderFiles: List[AbstractAnnotatedFile] = Nil

      var commonFiles: List[AbstractAnnotatedFile] = Nil

      // The checks run in a fixed order: folder location before file name, and Mssql before
      // Oracle, NMssql and Postgresql. A file is put in the first group it matches, so each file
      // lands in exactly one list.
      allFiles.foreach(file ⇒ {
        if (fileLocatedInDBFolder(file, DBTypeProp.Mssql, filesHandler.path.toString)) {
          mssqlFolderFiles = mssqlFolderFiles :+ file
        } else if (fileLocatedInDBFolder(file, DBTypeProp.Oracle, filesHandler.path.toString)) {
          oracleFolderFiles = oracleFolderFiles :+ file
        } else if (fileLocatedInDBFolder(file, DBTypeProp.NMssql, filesHandler.path.toString)) {
          nmssqlFolderFiles = nmssqlFolderFiles :+ file
        } else if (fileLocatedInDBFolder(file, DBTypeProp.Postgresql, filesHandler.path.toString)) {
          postgresqlFolderFiles = postgresqlFolderFiles :+ file
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.MssqlApfFileNameIndicator.toLowerCase())) {
          mssqlRootFolderFiles = mssqlRootFolderFiles :+ file
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.OracleApfFileNameIndicator.toLowerCase())) {
          oracleRootFolderFiles = oracleRootFolderFiles :+ file
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.NmssqlApfFileNameIndicator.toLowerCase())) {
          nmssqlRootFolderFiles = nmssqlRootFolderFiles :+ file
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.PostgresqlApfFileNameIndicator.toLowerCase())) {
          postgresqlRootFolderFiles = postgresqlRootFolderFiles :+ file
        } else {
          commonFiles = commonFiles :+ file
        }
      })

      // With no database type the whole unfiltered list is used, including files for every vendor.
      val filtered = if (dbtype.isEmpty) {
        allFiles
      } else {
        // The requested type is matched after conversion through asNVarcharConfiguration, so the
        // result of that conversion picks the vendor lists.
        DBTypeProp.RichVal(dbtype.get).asNVarcharConfiguration match {
          case DBTypeProp.Oracle ⇒
            commonFiles ++ oracleFolderFiles ++ oracleRootFolderFiles

          case DBTypeProp.Mssql ⇒
            commonFiles ++ mssqlFolderFiles ++ mssqlRootFolderFiles

          case DBTypeProp.NMssql ⇒
            commonFiles ++ nmssqlFolderFiles ++ nmssqlRootFolderFiles

          case DBTypeProp.Postgresql ⇒
            commonFiles ++ postgresqlFolderFiles ++ postgresqlRootFolderFiles

        }
      }

      // Sorted again by file name, so common and vendor files are interleaved alphabetically
      // rather than grouped.
      val steps = filtered.sortBy(_.getFileName)
        .map(f ⇒
          mkImportApfByFolderType(f.canonicalPath, f.isOverwrite, f.typeFolder))

      new MultiStep(name, steps)
    }

    /**
     * True when the file's canonical path starts, ignoring case, with
     * <imageDir>/<folderType>/<dbType> for the keep-current, new-only or overwrite folder type.
     * For example, …/rcm/<overwrite>/<Oracle>/x.apf matches Oracle. The imageDir parameter shadows
     * the field of the same name.
     */
    def fileLocatedInDBFolder(file: AbstractAnnotatedFile, dbTypeFolder: DBTypeProp, imageDir: String): Boolean = {
      val foldersList: List[String] = List(FolderTypes.keepCurrent, FolderTypes.newOnly, FolderTypes.overwrite)
      foldersList.exists(folderType ⇒ {
        file.canonicalPath.toLowerCase().startsWith(Paths.get(s"${imageDir}${File.separator}${folderType}${File.separator}${dbTypeFolder}").toString.toLowerCase())
      })
    }

    /**
     * Applies the same folder and file-name tests as the partition above, and returns true as soon
     * as any APF is vendor-specific.
     */
    def isDbTypeApfFileExists(): Boolean = {
      val filesHandler = new FilesHandler(false, imageDir)
      val allFiles = filesHandler.getFiles(f ⇒ f.extension.toLowerCase == "apf").sortBy(_.getFileName)

      allFiles.foreach(file ⇒ {
        if (fileLocatedInDBFolder(file, DBTypeProp.Mssql, filesHandler.path.toString)) {
          // This return inside the foreach closure exits isDbTypeApfFileExists itself, ending the
          // scan at the first match.
          return true
        } else if (fileLocatedInDBFolder(file, DBTypeProp.Oracle, filesHandler.path.toString)) {
          return true;
        } else if (fileLocatedInDBFolder(file, DBTypeProp.NMssql, filesHandler.path.toString)) {
          return true;
        } else if (fileLocatedInDBFolder(file, DBTypeProp.Postgresql, filesHandler.path.toString)) {
          return true;
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.MssqlApfFileNameIndicator.toLowerCase())) {
          return true;
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.OracleApfFileNameIndicator.toLowerCase())) {
          return true;
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.NmssqlApfFileNameIndicator.toLowerCase())) {
          return true;
        } else if (file.getFileName.toLowerCase().contains(DBTypeProp.PostgresqlApfFileNameIndicator.toLowerCase())) {
          return true;
        }
      })
      // Reached only when no APF matched any vendor test, including when there are no APFs.
      false
    }

    /**
     * If no vendor-specific APF exists, only common files are deployed. If one exists, the full
     * vendor filter is used when a DB type is defined; otherwise a partial task is built that
     * cannot run.
     */
    def mkDeployApfForVendorTask(dbProperties: DBProperties)(isDbTypeDefined: Boolean = true) = {

      def deployApfDbTypeDefined(): MultiStep = {
        // The empty argument list uses the default MultiStep name "RCM Deploy Apfs".
        mkDeployApfForVendorSteps(dbProperties.dbTypeOpt)()
      }

      // without a configured DB type only the common APFs are listed and the step refuses to run
      def deployApfDbTypeNotDefined(): MultiStep = {
        new MultiStep("RCM Deploy Apfs", mkDeployCommonApfOnly()) {
          // The error is raised by preProcessCommand when the task is about to run, so the partial
          // step list can still be shown beforehand.
          override val preProcessCommand = () ⇒ sys.error(s"""Failed evaluating task 'RCM Deploy Apfs [Partial]'. Cannot execute partial task. Please  specify <db-common.type> in order to resolve full sub steps list.""")
          override val isUnresolved = true
          override val postfixName = " [Partial]. Please  specify <db-common.type> in order to resolve full sub steps list"
        }
      }

      // An image with no vendor-specific APFs deploys its common files whether or not a DB type
      // was given.
      if (isDbTypeApfFileExists()) {
        if (isDbTypeDefined) {
          deployApfDbTypeDefined()
        } else {
          deployApfDbTypeNotDefined()
        }
      } else {
        new MultiStep("RCM Deploy Apfs", mkDeployCommonApfOnly())
      }
    }

    /**
     * Drops every APF that sits in a vendor folder or whose name holds a vendor indicator, and
     * keeps the same files the partition above calls common.
     */
    def mkDeployCommonApfOnly(): List[Step] = {
      val filesHandler = new FilesHandler(false, imageDir)
      val allFiles = filesHandler.getFiles(f ⇒ f.extension.toLowerCase == "apf").sortBy(_.getFileName)
      val dbTypeFoldersNames: List[DBTypeProp] = List(DBTypeProp.Mssql, DBTypeProp.Oracle, DBTypeProp.NMssql, DBTypeProp.Postgresql)
      val apfFileNameIndicators = List(DBTypeProp.MssqlApfFileNameIndicator, DBTypeProp.OracleApfFileNameIndicator,
        DBTypeProp.NmssqlApfFileNameIndicator, DBTypeProp.PostgresqlApfFileNameIndicator)
      val commonFiles = allFiles
        .filterNot(apfFile ⇒ {
          dbTypeFoldersNames.exists(dbTypeFolder ⇒ fileLocatedInDBFolder(apfFile, dbTypeFolder, filesHandler.path.toString))
        })
        .filterNot(apfFile ⇒ {
          apfFileNameIndicators.exists(dbTypeFileNameIndocator ⇒ apfFile.getFileName.toLowerCase().contains(dbTypeFileNameIndocator.toLowerCase()))
        })
      commonFiles.sortBy(_.getFileName)
        .map(f ⇒
          mkImportApfByFolderType(f.canonicalPath, f.isOverwrite, f.typeFolder))
    }

    /**
     * Same shape as mkImportApf, but without a broken-link policy and with the resource-string
     * import utility.
     */
    def mkImportResourceStrings(
      filePath:    String,
      isOverwrite: Boolean): SingleStep = {
      val importPolicy = if (isOverwrite) Overwrite else Selective
      val taskCtl = taskController

      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          Try(rcmUtilities.importResourceStrings(utilitiesBasePath, rcmApp.url, rcmApp.user, rcmApp.password,
            filePath, importPolicy, rcmApp.sslParams))
            .decorate(s"""Failed importing resource strings from file '$filePath' to RCM on address ${rcmApp.url}.""").get
        }

        override def isStepExecuted = if (rcmApp.isRCMDefined) super.isStepExecuted else None

        override def preCondition = assertValidPath(filePath)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier = s"${rcmApp.url}:$name"

        override def name = FilesHandler.getRelativePath(imageDir, new File(filePath))
      }
    }

    /**
     * One resource-string import per CSV that FilesHandler finds under imageDir, sorted by file
     * name, with the overwrite flag taken from each file's folder type.
     */
    def mkImportResourceStringsMultiStep(name: String = "RCM Import Resource Strings") = {
      val filesHandler = new FilesHandler(false, imageDir)
      val files = filesHandler.getFiles(f ⇒ f.extension.toLowerCase == "csv").sortBy(_.getFileName)
      val steps = files.map(f ⇒
        mkImportResourceStrings(f.canonicalPath, f.isOverwrite))

      new MultiStep(name, steps)
    }

    /**
     * Only the top level of the handler's folder is read. A null from listFiles becomes an empty
     * list, and each CSV's name without extension is the list ID, e.g. countries.csv fills list
     * countries.
     */
    def mkImportPlatformListValuesSteps(name: String = "RCM Import Platform Lists Values", isUpgrade: Boolean = false) = {
      val filesHandler = new FilesHandler(false, imageDir)
      val files = Option(filesHandler.path.listFiles()).map(_.toList).getOrElse(Nil)
      val csvFiles = files.filter(f ⇒ f.extension.toLowerCase == "csv").sortBy(_.getName)
      val steps = csvFiles.map(f ⇒
        mkImportPlatformListValues(f.getCanonicalPath(), f.nameWithoutExtension, isUpgrade))

      new MultiStep(name, steps.toList)
    }

    def mkDeployAppGuiItemMultiStep(name: String = "Deploy app_gui_items") = {
      new MultiStep(name, List(mkDeployAppGuiItemStep()))
    }

    /**
     * The handler's path, which is the folder itself, is passed as the file to zip and deploy.
     */
    def mkDeployAppGuiItemStep() = {
      val filesHandler = new FilesHandler(false, imageDir)
      val file = filesHandler.path
      mkDeployAppGuiItemToVFS(file)
    }

    /**
     * One plugin step per subfolder, in case-insensitive name order; a missing folder gives an
     * empty MultiStep.
     */
    def mkDeployRCMPluginMultiStep(target: String, name: String = "Deploy RCM Plugins") = {
      val filesHandler = new FilesHandler(false, imageDir)
      val file = filesHandler.path
      val steps = if (file.exists()) file.listFiles().filter(p ⇒ p.isDirectory).sortBy(_.getName.toLowerCase()).map(f ⇒ mkDeployRCMPlugin(target, f.getName())).toList else Nil
      new MultiStep(name, steps)
    }

    /**
     * An empty source means the whole of imageDir is deployed as one plugin folder.
     */
    def mkDeployRCMPlugin(target: String, source: String = ""): SingleStep = {
      val taskCtl = taskController

      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          Try {

            // older RCM versions take plugins as plain folders, newer ones as zipped virtual plugins
            if (processLauncher.compareVersion(props.rcmVersion, "5.9") < 0) {

              // The target is <rcmWorkingDir>/<target>, with /<source> added when a source is
              // given.
              val dest = new File(s"${props.rcmWorkingDir}/$target${if (source.isEmpty) "" else "/" + source}")
              if (!dest.exists()) dest.mkdirs
              val filesHandler = new FilesHandler(false, if (source.isEmpty) imageDir else new File(imageDir, source))
              val file = filesHandler.path
              if (file.exists()) {
                file.listFiles().foreach(f ⇒ {
                  if (f.isFile)
                    f.copyFileToDir(dest)
                  else
                    // Subfolders go through copyDirToDir, files through copyFileToDir, keeping the
                    // plugin's tree under dest.
                    f.copyDirToDir(dest)
                })
              }

            } else {
              // Newer RCM: the plugin folder is zipped into the work folder, its id is read from
              // plugin.xml, and the zip is sent with the configured pluginsAction.
              val workingDir = new File(getWorkFolder, s"${imageDir.getName}/${source}")
              if (!workingDir.exists()) {
                workingDir.getParentFile.mkdirs()
                workingDir.mkdir()
              }
              val plugin = new File(imageDir, s"${source}")
              lazy val pluginZip = new File(workingDir, s"$source.zip")
              val pluginsFileZipped = plugin.zip(pluginZip)

              val pluginPath = plugin.getCanonicalPath()
              val parserFactory = SAXParserFactory.newInstance()
              // These three features stop the parser from loading external entities or an external
              // DTD while it reads plugin.xml.
              parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
              parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
              parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
              val xml: Elem = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(s"$pluginPath/plugin.xml")

              // Reads the id attribute of the root element; if the attribute is absent the text is
              // empty.
              val pluginId = (xml \ "@id").text

              val zipFileName = s"${workingDir.getCanonicalPath}/${pluginsFileZipped.getName}"
              rcmUtilities.manageVirtualPlugin(utilitiesBasePath, props.rcmApp.url, props.rcmApp.user, props.rcmApp.password,
                pluginId, props.pluginsAction, zipFileName, props.rcmApp.sslParams)

            }
          }.decorate(s"""Failed importing RCM Plugins '${imageDir.getCanonicalPath}/${source}' to RCM on address ${props.rcmWorkingDir}.""").get
        }

        override def isStepExecuted = if (rcmApp.isRCMDefined) super.isStepExecuted else None

        // The precondition checks imageDir, not the source subfolder, so a missing plugin
        // subfolder surfaces only when the step runs.
        override def preCondition = assertValidPath(imageDir)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // The identifier joins the image folder, working dir, source and target, so each plugin
        // and target pair is tracked on its own.
        override def uniqueIdentifier = s"${imageDir.getCanonicalPath}:${props.rcmWorkingDir}:${source}:$target"

        override def name = s"deploy ${source} RCM plugin"
      }
    }

    def mkImportPlatformListValues(
      csvFilePath: String,
      listId:      String,
      isUpgrade:   Boolean): SingleStep = {
      val taskCtl = taskController

      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          Try(rcmUtilities.importPlatformListToRCM(utilitiesBasePath, rcmApp.url, rcmApp.user, rcmApp.password,
            listId, csvFilePath, rcmApp.sslParams, isUpgrade))
            .decorate(s"""Failed import values from file '$csvFilePath' into Platform List ID '$listId' to RCM on utility folder $utilitiesBasePath.""").get
        }

        override def isStepExecuted = if (rcmApp.isRCMDefined) super.isStepExecuted else None

        override def preCondition = assertValidPath(csvFilePath)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // The identifier uses the RCM URL and the list ID, through name.
        override def uniqueIdentifier = s"${rcmApp.url}:$name"

        override def name = s"import into List ID $listId"
      }
    }
  }

  /**
   * A factory method with the class's name, so code mixing in the trait can build a prefixed
   * factory without writing new.
   */
  def PrefixedRcmStepsFactory(dir: String, propsPrefix: Path): PrefixedRcmStepsFactory = {
    new PrefixedRcmStepsFactory(dir, propsPrefix)
  }

}
