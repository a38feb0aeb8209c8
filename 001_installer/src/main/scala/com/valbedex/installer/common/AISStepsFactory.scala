/*
 * Builds installer steps that deploy files, packages, Java solutions, configuration and execution
 * plans to an AIS server through the AISAdmin and AISRun clients. Each inner factory is tied to
 * one subfolder name, resolved under both the image root and the work folder, and to a property
 * prefix that selects the AIS connection properties. A typical builder scans its folder for
 * matching files and wraps each one in a ControlledStep from taskController. Each step's doExecute
 * runs one client call through TryDecorator, and the steps are grouped into a MultiStep. Some
 * steps or groups are then restricted with Step.installOnlyStep, Step.upgradeOnlyStep or
 * Step.versionedStep. Each prefixed* method only constructs its class.
 */
package com.valbedex.installer.common

import java.io.{File, FileFilter}

import com.valbedex.installer.InstallerModes
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer.config.FilesHandler.{AbstractAnnotatedFile, getRelativePath, recursiveListFiles}
import com.valbedex.installer.config._
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.processlauncher.{ParametersList, SingleParameter}
import com.valbedex.installer.step._
import com.valbedex.installer.taskcontrol.WithTaskControl
import com.valbedex.installer.utils.{AISAdmin, AISRun}
import scala.util.Try

/**
 * Any concrete instance must also mix in AISPropertiesProvider, ConfigProvider and
 * WithTaskControl. That is why members such as taskController and processLauncher can be used
 * below without being defined here.
 */
trait AISStepsFactory {
  this: AISPropertiesProvider with ConfigProvider with WithTaskControl ⇒

  /**
   * Shared base of every factory. It derives the image and work folders from dir and builds two
   * AIS clients from the properties under propsPrefix, both running through the same
   * processLauncher.
   */
  class PrefixedAISGeneralFactory(dir: String, propsPrefix: Path) extends ExceptionHandling {
    val imageDir : File = new File(imageRootFolder, dir)
    val workDir : File = new File(getWorkFolder, dir)
    val aisAdmin: AISAdmin = new AISAdmin(prefixedAISProps(propsPrefix))(processLauncher)
    val aisRun: AISRun = new AISRun(prefixedAISProps(propsPrefix))(processLauncher)

    /**
     * Exposes the enclosing trait instance, typed with its self-type, so code holding only a
     * factory can still reach the trait's members.
     */
    def outer: AISStepsFactory with AISPropertiesProvider with ConfigProvider with WithTaskControl = AISStepsFactory.this

    /**
     * Returns the immediate subdirectories of imageDir, which the Java-solution factories treat as
     * solutions, or Nil when imageDir does not exist. For example, an imageDir holding foo/, bar/
     * and x.jar yields the foo and bar folders.
     */
    def getSolutionList(): List[File] =
      if (imageDir . exists)
        imageDir.listFiles(new FileFilter {
          override def accept(pathname: File): Boolean =
            pathname.isDirectory
        }).toList
      else
        Nil
  }

  /**
   * Adds generic builders that turn annotated files into deploy steps, driven by whichever client
   * call a subclass passes in.
   */
  class PrefixedAISDeployFactory(dir: String, propsPrefix: Path) extends PrefixedAISGeneralFactory(dir, propsPrefix) {

    /**
     * The arguments are the source canonical path, the target path and the overwrite flag.
     * Subclasses pass aisAdmin.deploySolutionConfiguration, deployConfiguration or deployFile in
     * this shape.
     */
    type DeployFunction = (String, String, Boolean) => Unit

    /**
     * The step calls aisExecution with the file's canonical path, getToPath and isOverwrite. Its
     * precondition only checks that the source path is valid, and the empty recover means a
     * failure is never handled here. The identifier host:port:target keeps the same target on two
     * servers apart.
     */
    def mkDeployStep(file: AbstractAnnotatedFile, aisExecution: DeployFunction): Step = {
      val taskCtl = taskController
      // taskController is copied into a val because ControlledStep is a path-dependent member
      // type, and instantiating it needs a stable prefix.
      val res = new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          // Calling get on the decorated Try rethrows any failure, now carrying the message, so
          // the task controller sees the step fail.
          TryDecorator(Try(aisExecution(file.canonicalPath, file.getToPath, file.isOverwrite))).
            decorate(s"failed deploy file '$file'.").get
        }

        override def preCondition: AssertionResult = assertValidPath(file.canonicalPath)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:${file.getToPath}"

        override def name: String = file.getToPath
      }
      // Files from a newOnly folder are limited to install runs; files from any other folder type
      // get an unrestricted step.
      file.typeFolder match {
        case FolderTypes.newOnly ⇒ Step.installOnlyStep(res)
        case _ ⇒ res
      }
    }

    /**
     * At execution, lists the server files in targetDir that match targetRegex and keeps the names
     * ending in .xml. It then deploys the one source file onto each of them without overwriting.
     * If nothing matches, nothing is deployed and the step still succeeds.
     */
    def mkUpgradeFile(upgradeXmlFiles: UpgradeXmlFiles): Step = {
      val taskCtl = taskController
      lazy val res: taskCtl.ControlledStep with Assertions = new taskCtl.ControlledStep with Assertions {
        override val aisVersion = PlatformVersions("", "4.17")
        override val manualInstructionsFile = "manualInstructions/upgradeXml.txt"

        override def doExecute(): Unit = {
          TryDecorator(Try {
            val targetFiles = aisAdmin.
              getFilesListFromAisByRegex(Option(upgradeXmlFiles.targetRegex.value), None, upgradeXmlFiles.targetDir).filter(f ⇒ f.endsWith(".xml"))
            targetFiles.map(t ⇒ aisAdmin.deploySolutionConfiguration(upgradeXmlFiles.filePath, t, overwrite = false))
          }).decorate(s"failed upgrade file '${upgradeXmlFiles.fileName}'.").get
        }

        override def preCondition: AssertionResult = assertValidPath(upgradeXmlFiles.filePath)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:${upgradeXmlFiles.fileName}"

        // For example, targetDir Some("conf") with fileName "a.xml" gives "Upgrade conf/a.xml",
        // and targetDir None gives "Upgrade a.xml".
        override def name: String = s"Upgrade ${upgradeXmlFiles.targetDir.getOrElse("")}${
          if (upgradeXmlFiles.targetDir.isDefined) "/" else ""
        }${upgradeXmlFiles.fileName}"
      }
      Step.versionedStep(res)
    }

    /**
     * Limits the var-file step to the run mode stored in varFileValues: install gives installOnly
     * and upgrade gives upgradeOnly. A mode matching neither case throws a MatchError.
     */
    def mkDeployStepWithVarFile(varFileValues: VarFileValues, file: AbstractAnnotatedFile, aisExecution: (String, String, Boolean, String) => Unit): ConfigurableStep = {
      val res = mkDeployStepWithVarFileStep(varFileValues, file, aisExecution)
      varFileValues.mode match {
        case InstallerModes.install => Step.installOnlyStep(res)
        case InstallerModes.upgrade => Step.upgradeOnlyStep(res)
      }
    }

    /**
     * Like mkDeployStep, but passes the var file path as a fourth argument and applies no newOnly
     * folder rule. The precondition chains three checks: the source path, the var file path, and
     * aisAdmin's validation of the XML for this mode and folder type.
     */
    def mkDeployStepWithVarFileStep(varFileValues: VarFileValues, file: AbstractAnnotatedFile, aisExecution: (String, String, Boolean, String) => Unit): SingleStep = {
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try(aisExecution(file.canonicalPath, file.getToPath, file.isOverwrite, varFileValues.varFile))).
            decorate(s"failed deploy file '$file'.").get
        }

        override def preCondition: AssertionResult =
          assertValidPath(file.canonicalPath).and(
            assertValidPath(varFileValues.varFile)).and(
            aisAdmin.assertValidDeployXmlFile(varFileValues.mode, file.typeFolder, file.canonicalPath))

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // The identifier depends only on the target path, not on the var file.
        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:${file.getToPath}"

        // For example, target "conf/a.xml" with var file "/v/prod.var" gives the name "conf/a.xml
        // with VAR: prod.var".
        override def name: String = s"${file.getToPath} with VAR: ${new File(varFileValues.varFile).getName}"
      }
    }

    /**
     * FilesHandler over dir, in non-upgrade mode, yields the annotated files accepted by criteria.
     * Each file becomes one step, in the order FilesHandler returns them.
     */
    def mkDeploySteps(name: String, criteria: File => Boolean, makeDeployStep: AbstractAnnotatedFile => Step, dir: File): MultiStep = {
      val filesHandler = new FilesHandler(isUpgradeMode = false, dir)
      val files = filesHandler.getFiles(criteria)
      val steps = files.map(makeDeployStep)
      new MultiStep(name, steps)
    }

    /**
     * Scans imageDir; the work-dir ini factory uses the four-argument overload instead.
     */
    def mkDeploySteps(name: String, criteria: File => Boolean, makeDeployStep: AbstractAnnotatedFile => Step): MultiStep =
      mkDeploySteps(name, criteria, makeDeployStep, imageDir)
  }

  def prefixedAISUpgradeXmlFactory(dir: String, propsPrefix: Path): PrefixedAISUpgradeXmlFactory =
    new PrefixedAISUpgradeXmlFactory(dir, propsPrefix)

  class PrefixedAISUpgradeXmlFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {

    /**
     * Restricts the whole group to upgrade runs; each inner step is also versioned by
     * mkUpgradeFile.
     */
    def mkUpgradeXml(upgradeXmlFiles: List[UpgradeXmlFiles], name: String = "AIS Upgrade Xml Files"): ConfigurableStep = {
      val multiSteps = mkUpgradeXmlSteps(upgradeXmlFiles, name)
      Step.upgradeOnlyStep(multiSteps)
    }

    def mkUpgradeXmlSteps(upgradeXmlFiles: List[UpgradeXmlFiles], name: String = "AIS Upgrade Xml Files"): MultiStep = {
      // Builds one step per entry, so an empty list gives an empty group.
      val steps = upgradeXmlFiles.map(s ⇒ mkUpgradeFile(s))
      new MultiStep(name, steps)
    }
  }

  def prefixedAISDeployXmlFactory(dir: String, propsPrefix: Path): PrefixedAISDeployXmlFactory =
    new PrefixedAISDeployXmlFactory(dir, propsPrefix)

  class PrefixedAISDeployXmlFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {

    /**
     * Deploys XML through deploySolutionConfiguration, so files from newOnly folders still run
     * only on install.
     */
    def mkDeployXmlStep(file: AbstractAnnotatedFile): Step = {
      mkDeployStep(file, aisAdmin.deploySolutionConfiguration)
    }

    /**
     * The comparison ignores case, so both "a.XML" and "a.xml" match.
     */
    def mkDeployXmlStepsPredicate(f: File): Boolean = f.extension.toLowerCase == "xml"

    def mkDeployXmlSteps(name: String = "AIS Deploy Xml Files", predicate: File ⇒ Boolean = mkDeployXmlStepsPredicate): MultiStep =
      mkDeploySteps(name, predicate, mkDeployXmlStep)

    /**
     * Each file's name must fully match a var-file regex, because String.matches tests the whole
     * name. For example, with a.xml and b.xml and two entries whose regex is "a.*", a.xml yields
     * two var-file steps and b.xml one plain step.
     */
    def mkDeployXmlStepsConsiderVarFilesValues(varFileValues: List[VarFileValues], name: String = "AIS Deploy Xml Files", predicate: File ⇒ Boolean = mkDeployXmlStepsPredicate): MultiStep = {
      val filesHandler = new FilesHandler(isUpgradeMode = false, imageDir)
      val files = filesHandler.getFiles(predicate)
      // Keyed by file name only, so two files with the same name in different subfolders share one
      // entry, and the last one wins.
      val varFilesMap = files.map { file ⇒
        val fileName = file.getFileName
        val matchedVarFiles = varFileValues.filter(p ⇒ fileName.matches(p.regex.value))
        fileName → matchedVarFiles
      }.toMap

      // files without a matching var file are deployed as is, otherwise once per matching var file
      val steps = files.flatMap(f ⇒ varFilesMap.get(f.getFileName) match {
        // No var file matched, so the file is deployed once, following the newOnly folder rule.
        case Some(Nil) ⇒ List(mkDeployStep(f, aisAdmin.deploySolutionConfiguration))
        // One step per matching var file, each limited to the install or upgrade mode of its
        // entry.
        case Some(list) ⇒ list.map(v ⇒ mkDeployStepWithVarFile(v, f, aisAdmin.deploySolutionConfigurationWithVarFile))
        case None ⇒ Nil
      })
      new MultiStep(name, steps)
    }
  }

  def prefixedAISDeployIniFactory(dir: String, propsPrefix: Path): PrefixedAISDeployIniFactory =
    new PrefixedAISDeployIniFactory(dir, propsPrefix)

  class PrefixedAISDeployIniFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {

    /**
     * Deploys ini files through deployConfiguration, with the same newOnly rule as mkDeployStep.
     */
    def mkDeployIniStep(file: AbstractAnnotatedFile): Step = {
      mkDeployStep(file, aisAdmin.deployConfiguration)
    }

    def mkDeployIniStepsPredicate(f: File): Boolean = f.extension.toLowerCase == "ini"

    def mkDeployIniSteps(name: String = "AIS Deploy Ini Files", predicate: (File) ⇒ Boolean = mkDeployIniStepsPredicate): MultiStep = {
      mkDeploySteps(name, predicate, mkDeployIniStep)
    }
  }

  def prefixedAISWorkDirDeployIniFactory(dir: String, propsPrefix: Path): PrefixedAISWorkDirDeployIniFactory =
    new PrefixedAISWorkDirDeployIniFactory(dir, propsPrefix)

  /**
   * Uses the same step builder and predicate as the plain ini factory, but scans workDir instead
   * of imageDir.
   */
  class PrefixedAISWorkDirDeployIniFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {
    /**
     * Built when the factory is constructed, from the same dir and prefix. Steps made by
     * mkDeployIniStep use this inner factory's aisAdmin, not this class's own.
     */
    val iniFactory = prefixedAISDeployIniFactory(dir, propsPrefix)

    def mkDeployIniStep(file: AbstractAnnotatedFile): Step = {
      iniFactory.mkDeployIniStep(file)
    }

    def mkDeployIniStepsPredicate(f: File): Boolean = iniFactory.mkDeployIniStepsPredicate(f)

    def mkDeployIniSteps(name: String = "AIS Deploy Ini Files", predicate: (File) ⇒ Boolean = mkDeployIniStepsPredicate): MultiStep = {
      mkDeploySteps(name, predicate, mkDeployIniStep, workDir)
    }
  }

  def prefixedAISDeployFilesFactory(dir: String, propsPrefix: Path): PrefixedAISDeployFilesFactory =
    new PrefixedAISDeployFilesFactory(dir, propsPrefix)

  class PrefixedAISDeployFilesFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {

    def mkDeployFileStep(file: AbstractAnnotatedFile): Step = {
      mkDeployStep(file, aisAdmin.deployFile)
    }

    /**
     * Accepts every other extension, including files with no extension and .mf or .apk files. For
     * example, "run.sh" passes and "a.INI" does not.
     */
    def mkDeployFilesStepsPredicate(f: File): Boolean = f.extension.toLowerCase != "xml" && f.extension.toLowerCase != "ini"

    def mkDeployFilesSteps(name: String = "AIS Deploy Files", predicate: File ⇒ Boolean = mkDeployFilesStepsPredicate): MultiStep = {
      mkDeploySteps(name, predicate, mkDeployFileStep)
    }
  }

  def prefixedAISDeployManifestFilesFactory(dir: String, propsPrefix: Path): prefixedAISDeployManifestFilesFactory =
    new prefixedAISDeployManifestFilesFactory(dir, propsPrefix)

  class prefixedAISDeployManifestFilesFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployFactory(dir, propsPrefix) {

    def mkDeployFileStep(file: AbstractAnnotatedFile): Step = {
      mkDeployStep(file, aisAdmin.deployFile)
    }

    /**
     * Manifest files go through the same deployFile call as the generic file factory; only the
     * predicate is narrower.
     */
    def mkDeployFilesStepsPredicate(f: File): Boolean = f.extension.toLowerCase == "mf"

    def mkDeployManifestSteps(name: String = "AIS Deploy Manifest File", predicate: (File) ⇒ Boolean = mkDeployFilesStepsPredicate): MultiStep = {
      mkDeploySteps(name, predicate, mkDeployFileStep)
    }
  }

  def prefixedAISDeployJavaSolutionFactory(dir: String, propsPrefix: Path): PrefixedAISDeployJavaSolutionFactory =
    new PrefixedAISDeployJavaSolutionFactory(dir, propsPrefix)

  class PrefixedAISDeployJavaSolutionFactory(dir: String, propsPrefix: Path) extends PrefixedAISGeneralFactory(dir, propsPrefix) {

    /**
     * Deploys the folder at source under solutionName. The precondition checks only the local
     * path.
     */
    def mkDeployJavaSolutionStep(source: String, solutionName: String): SingleStep = {
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try(aisAdmin.deployJavaSolutions(source, solutionName))).
            decorate(s"failed deploy java solution '$solutionName'.").get
        }

        override def preCondition: AssertionResult = assertValidPath(source)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$solutionName"

        override def name: String = solutionName
      }
    }

    /**
     * For example, an imageDir holding foo/ and bar/ gives two steps named foo and bar.
     */
    def mkDeployJavaSolutionsSteps(name: String = "AIS Deploy Java Solutions"): MultiStep = {
      val solutionsList = getSolutionList
      val steps = solutionsList.map(f ⇒ mkDeployJavaSolutionStep(f.getCanonicalPath, f.name))
      new MultiStep(name, steps)
    }

    /**
     * The precondition validates source even though only solutionName reaches the release call.
     * The "Release" prefix and the source in the identifier keep this step apart from the deploy
     * step of the same solution.
     */
    def mkReleaseJavaClassesStep(source: String, solutionName: String, stepName: String="Release classes - "): SingleStep = {
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try {
            aisAdmin.releaseJavaClasses(solutionName);
            aisAdmin.releaseJavaClasses(solutionName)
          }).
            decorate(s"failed release java classes '$solutionName'.").get
        }

        override def preCondition: AssertionResult = assertValidPath(source)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"Release ${aisAdmin.host}:${aisAdmin.port}:$solutionName:$source"

        override def name: String = s"$stepName$solutionName"
      }
    }

    /**
     * The step names come from the group name; with the default, folder foo gives "AIS Release
     * Java Classes - foo".
     */
    def mkReleaseJavaClassesSteps(name: String = "AIS Release Java Classes"): MultiStep = {
      val solutionsList = getSolutionList
      val steps = solutionsList.map(f ⇒ mkReleaseJavaClassesStep(f.getCanonicalPath, f.name, name + " - "))
      new MultiStep(name, steps)
    }
  }

  def prefixedAISDeployJavaSolutionUpdateFactory(dir: String, propsPrefix: Path): prefixedAISDeployJavaSolutionUpdateFactory =
    new prefixedAISDeployJavaSolutionUpdateFactory(dir, propsPrefix)

  class prefixedAISDeployJavaSolutionUpdateFactory(dir: String, propsPrefix: Path) extends PrefixedAISDeployJavaSolutionFactory(dir, propsPrefix) {

    /**
     * Versioned step that calls deployJavaSolutionsUpdate. The "Update" suffix gives identifier
     * host:port:fooUpdate, which stays distinct from the plain deploy step's host:port:foo.
     */
    def mkDeployJavaSolutionUpdateStep(source: String, solutionName: String): ConfigurableStep = {
      val taskCtl = taskController
      val res = new taskCtl.ControlledStep with Assertions {
        override val aisVersion = PlatformVersions("", "4.16")
        override val manualInstructionsFile = "manualInstructions/deployJarUpdate.txt"

        override def doExecute(): Unit = {
          TryDecorator(Try(aisAdmin.deployJavaSolutionsUpdate(source, solutionName))).
            decorate(s"failed deploy java solution update '$solutionName'.").get
        }

        override def preCondition: AssertionResult = assertValidPath(source)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:${solutionName}Update"

        override def name: String = s"Update $solutionName"
      }
      Step.versionedStep(res)
    }

    def mkDeployJavaSolutionsUpdateSteps(name: String = "AIS Deploy Java Solutions Update"): MultiStep = {
      val solutionsList = getSolutionList
      val steps = solutionsList.map(f ⇒ mkDeployJavaSolutionUpdateStep(f.getCanonicalPath, f.name))
      new MultiStep(name, steps)
    }

    /**
     * fileToDelete is used as a regex against the server's "Java Solutions Path" listing, and
     * every match is deleted by name. No match means the step does nothing and succeeds. The
     * precondition always passes because no local file is involved.
     */
    def mkDeleteJavaSolutionFileStep(fileToDelete: String): ConfigurableStep = {
      val taskCtl = taskController
      val res = new taskCtl.ControlledStep with Assertions {
        override val aisVersion = PlatformVersions("", "4.17")
        override val manualInstructionsFile = "manualInstructions/deleteJar.txt"

        override def doExecute(): Unit = {
          TryDecorator(Try {
            val jarFilesToDelete = aisAdmin.getFilesListFromAisByRegex(Option(fileToDelete), Option("Java Solutions Path"), None)
            if (jarFilesToDelete.nonEmpty) jarFilesToDelete.foreach(solutionName ⇒ aisAdmin.deployJavaSolutionsDelete(solutionName))
          }).decorate(s"failed deploy java solution delete '$fileToDelete'.").get
        }

        override def preCondition: AssertionResult = PassedAssertion

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$fileToDelete:Delete"

        override def name: String = s"Delete $fileToDelete"
      }
      Step.versionedStep(res)
    }
  }

  def prefixedAISDeployApkFactory(dir: String, propsPrefix: Path): PrefixedAISDeployApkFactory =
    new PrefixedAISDeployApkFactory(dir, propsPrefix)

  class PrefixedAISDeployApkFactory(dir: String, propsPrefix: Path) extends PrefixedAISGeneralFactory(dir, propsPrefix) {

    /**
     * The package name is the file name without its extension, so "/img/apk/Foo.apk" gives "Foo".
     * It is used in the identifier and in the version check.
     */
    def mkDeployApkStep(source: String, isOverwrite: Boolean): SingleStep = {
      val pkg = new File(source).nameWithoutExtension
      val taskCtl = taskController

      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try(aisAdmin.importPkgToAis(source, _ ⇒ isOverwrite))).
            decorate(s"failed to deploy the APK '$source'").get
        }

        // Besides a valid local path, the package must pass aisAdmin's AIS version check.
        override def preCondition: AssertionResult = assertValidPath(source).and(aisAdmin.assertValidAisVersion(source))

        // For overwrite packages, whether the step counts as done is left to aisAdmin's version
        // check on the file and package. For other packages it is decided only by the controller's
        // record of completion.
        override def isStepExecuted: Option[AssertionResult] = {
          if (isOverwrite)
            aisAdmin.assertValidApkVersion(source, pkg)
          else {
            val isDone = taskCtl.isStepDone(this)
            Some(if (isDone) PassedAssertion else FailedAssertion("Not executed yet"))
          }
        }

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$pkg"

        // Shows the APK's path relative to imageDir rather than its full path.
        override def name: String = getRelativePath(imageDir, new File(source))
      }
    }

    /**
     * Upgrade-only step. It deletes the package only when the first entry of the server's package
     * info equals pkg exactly; if the package is absent or the name differs, nothing happens.
     */
    def mkDeleteApkStep(pkg: String, pkgPath: String = ""): ConfigurableStep = {
      val taskCtl = taskController
      val res: taskCtl.ControlledStep with Assertions = new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try {
            val packageInfo = aisAdmin.getPackageInfoFromServer(pkg)
            if (packageInfo.isDefined && packageInfo.get.head == pkg) aisAdmin.deletePkgFromAis(pkg)
          }).decorate(s"failed to delete the APK '$pkg'").get
        }

        override def preCondition: AssertionResult = {
          PassedAssertion
        }

        // pending while the package (or, when a file is given, another version of it) is still on the server
        override def isStepExecuted: Option[AssertionResult] = {
          // Returns None when no AIS is defined in the properties. Otherwise a recorded completion
          // counts as done, and only then is the server queried.
          if (aisAdmin.aisProps.isAISDefined) {
            val isDone = taskCtl.isStepDone(this)
            if (isDone) Some(PassedAssertion)
            else {
              val packageInfo = aisAdmin.getPackageInfoFromServer(pkg)
              Option(packageInfo match {
                case Some(x) ⇒
                  // When a file path is given and the info has more than three entries, the fourth
                  // entry is compared with the first element of the version read from the file.
                  // For example, info ("Foo",_,_,"2.0") against file version "2.1" fails, so the
                  // delete still runs; matching versions count as done.
                  if (!pkgPath.isEmpty && x.size > 3) {
                    val pkgFileVersion = aisAdmin.getPackageVersionFromFile(pkgPath)
                    if (x.head == pkg && x.drop(3).head != pkgFileVersion._1)
                      FailedAssertion("")
                    else PassedAssertion
                  }
                  else {
                    // Without a file path, or with short info, the step is pending whenever the
                    // server reports a package under that exact name.
                    if (x.head == pkg) FailedAssertion("") else PassedAssertion
                  }
                case None ⇒ PassedAssertion
              })
            }
          } else {
            None
          }
        }

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // Built from name, so it reads host:port:Delete APK pkg.
        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$name"

        override def name: String = s"Delete APK $pkg"
      }
      Step.upgradeOnlyStep(res)
    }

    /**
     * With no names given, packages come from the overwrite .apk files in imageDir, and their
     * paths enable the version comparison; APKs without overwrite are never deleted. With explicit
     * names, presence on the server alone decides. The group is upgrade-only, as is each step.
     */
    def mkDeleteApksStep(pkgs: List[String] = Nil, name: String = "AIS Delete Apks"): ConfigurableStep = {
      val filesHandler = new FilesHandler(isUpgradeMode = false, imageDir)
      val files = filesHandler.getFiles(_.extension.toLowerCase == "apk").filter(_.isOverwrite)
      val steps: List[ConfigurableStep] =
        if (pkgs.isEmpty) {
          files.map(s ⇒ mkDeleteApkStep(new File(s.canonicalPath).nameWithoutExtension, s.canonicalPath))
        } else {
          pkgs.map(s ⇒ mkDeleteApkStep(s))
        }
      val multiSteps = new MultiStep(name, steps)
      Step.upgradeOnlyStep(multiSteps)
    }

    def mkDeployApkSteps(name: String = "AIS Deploy Apks"): MultiStep = {
      val filesHandler = new FilesHandler(isUpgradeMode = false, imageDir)
      // One deploy step per .apk file, each carrying that file's overwrite flag into
      // mkDeployApkStep.
      val files = filesHandler.getFiles(_.extension.toLowerCase == "apk")
      val steps = files.map(f ⇒ mkDeployApkStep(f.canonicalPath, f.isOverwrite))
      new MultiStep(name, steps)
    }
  }

  def prefixedAISDeployObjectFactory(dir: String, propsPrefix: Path): prefixedAISDeployObjectFactory =
    new prefixedAISDeployObjectFactory(dir, propsPrefix)

  class prefixedAISDeployObjectFactory(dir: String, propsPrefix: Path) extends PrefixedAISGeneralFactory(dir, propsPrefix) {

    /**
     * Imports the object file into path on the server. The identifier uses only the file's base
     * name, so equally named objects in different folders share it.
     */
    def mkDeployAisObjectStep(source: String, path: String): SingleStep = {
      val objectName = new File(source).nameWithoutExtension
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try(aisAdmin.importObjectToAis(source, path))).
            decorate(s"failed to deploy the AIS object '$source'").get
        }

        override def preCondition: AssertionResult = assertValidPath(source)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$objectName"

        override def name: String = getRelativePath(imageDir, new File(source))
      }
    }

    def mkDeployAisObjectSteps(name: String = "AIS Deploy Objects"): MultiStep = {
      val filesHandler = new FilesHandler(isUpgradeMode = false, imageDir)
      // The search is recursive, and sorting is by lower-cased file name only, not by path. For
      // example, b/A.aro comes before a/B.aro.
      val files = recursiveListFiles(imageDir, (f: File) ⇒ f.extension.toLowerCase == "aro").sortBy(_.getName.toLowerCase())
      val steps = files.map(f ⇒ {
        val parentFilePath = getRelativePath(imageDir, f.getParentFile)
        // the relative path of the folder, without its last character
        val deployPath = parentFilePath.substring(0, parentFilePath.length - 1)
        mkDeployAisObjectStep(f.getCanonicalPath, deployPath)
      })
      new MultiStep(name, steps)
    }
  }

  def prefixedAISSetAISConfigFactory(propsPrefix: Path): prefixedAISSetAISConfigFactory =
    new prefixedAISSetAISConfigFactory(propsPrefix)

  /**
   * Passes an empty dir because these steps scan no folder and only use the AIS clients.
   */
  class prefixedAISSetAISConfigFactory(propsPrefix: Path) extends PrefixedAISGeneralFactory("", propsPrefix) {

    /**
     * value is a by-name parameter, so it is evaluated only when the step executes, not when the
     * step is built.
     */
    def mkSetAisConfigStep(key: String, value: ⇒ String, stepName: String = "", external: Boolean = false): SingleStep = {
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override val aisVersion =
          if (external)
            PlatformVersions("", "4.23")
          else
            PlatformVersions("", "")

        override def doExecute(): Unit = {
          TryDecorator(Try(aisAdmin.setAisConfig(key, value, external))).
            decorate(s"failed to set " + (if (external) "solution config" else "ais_config") + " key '$key', value '$value'").get
        }

        override def preCondition: AssertionResult = PassedAssertion

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def uniqueIdentifier: String = s"${aisAdmin.host}:${aisAdmin.port}:$name"

        // With no stepName, key "x.y" gives the name "set ais_config key 'x.y'".
        override def name: String = if (stepName.isEmpty) s"set ais_config key '$key'" else stepName
      }
    }

    /**
     * Builds one step per property. Each value expression, including v.get and encryptFunction for
     * encrypted values, is passed by name. It therefore runs at execution, so a failed property
     * read surfaces then. Properties go through a Map, so duplicate keys collapse and step order
     * follows the map's iteration.
     */
    def mkSetAisConfigSteps(name: String = "Set AIS Config", encryptFunction: String ⇒ String, external: Boolean = false)(properties: PropertyReader): MultiStep = {
      val steps = properties.iterateTryProps.toMap.map {
        case (k, v) ⇒ mkSetAisConfigStep(
          k.toString,
          v.get match {
            case RegularPropValue(str) ⇒ str
            case EncryptedPropValue(str) ⇒ encryptFunction(str)
          },
          stepName = if (external) s"overwrite AIS external config key '$k'" else "",
          external
        )
      }.toList
      new MultiStep(name, steps)
    }
  }

  def prefixedAISExecutionPlanFactory(dir: String, propsPrefix: Path): prefixedAISExecutionPlanFactory =
    new prefixedAISExecutionPlanFactory(dir, propsPrefix)

  class prefixedAISExecutionPlanFactory(dir: String, propsPrefix: Path) extends PrefixedAISGeneralFactory(dir, propsPrefix) {

    /**
     * Passes a List[String] where a ParametersList is expected, so it relies on that list being
     * accepted as one.
     */
    def mkRunExecutionPlanStepStringArgs(executionPlan: String, args: List[String] = Nil, stepName: String = ""): SingleStep =
      mkRunExecutionPlanStep(executionPlan, args, stepName)

    def mkRunExecutionPlanStep(executionPlan: String, args: ParametersList = ParametersList.empty, stepName: String = ""): SingleStep = {
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = {
          TryDecorator(Try(aisRun.executeExecutionPlan(executionPlan, args))).
            decorate(s"failed to run '$executionPlan'").get
        }

        override def preCondition: AssertionResult = {
          PassedAssertion
        }

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // Keyed by aisRun's host and port, not aisAdmin's.
        override def uniqueIdentifier: String = s"${aisRun.host}:${aisRun.port}:$name"

        override def name: String = if (stepName.isEmpty) s"Run '$executionPlan' execution plan" else stepName
      }
    }

    /**
     * Reads the top-level .conf and .resource files in imageDir, matched case-insensitively and
     * sorted by name. Each file is loaded with the given properties as fallback. Each child of
     * ais_execution_plan becomes one step, ordered by child key. A missing imageDir gives an empty
     * group.
     */
    def mkRunExecutionPlanSteps(encryptFunction: String ⇒ String, name: String = "Execute AIS Execution Plans")(properties: PropertyReader): MultiStep = {
      if (imageDir.exists()) {
        val files = imageDir.list().filter(x ⇒ x.toLowerCase.endsWith(".conf") || x.toLowerCase.endsWith(".resource")).sorted.toList
        val steps = files.flatMap(f ⇒ {
          val props = PropertyReader.newBuilder.withFallback(properties).withFile(new File(imageDir, f)).build(encryptFunction)
          props.prefixed(Path("ais_execution_plan")).childReaders.toList.sortBy(p ⇒ p._1).map(p ⇒ {
            // argN properties become the plan's arguments, ordered by N
            val args = p._2.localProps.collect {
              // Only keys fully matching arg followed by digits count, so "name" and "arg1x" are
              // dropped. Stripping letters and underscores leaves the number, so "arg10" becomes
              // 10 and arg2 sorts before arg10.
              case (arg, v) if arg.matches("^arg(\\d+)") ⇒ arg.replaceAll("[a-zA-Z_]*", "").toInt → v
            }
            val argsList =
              ParametersList(args.toList.sortBy(_._1).map(p ⇒ p._2 match {
                // Encrypted values become hidden parameters, and regular values visible ones.
                case RegularPropValue(value) ⇒ SingleParameter(value, hidden = false)
                case EncryptedPropValue(value) ⇒ SingleParameter(value, hidden = true)
              }))
            // The get throws while the steps are being built if a plan entry has no "name"
            // property.
            mkRunExecutionPlanStep(p._2.getProp("name").get.value, argsList)
          })
        })
        new MultiStep(name, steps)
      } else {
        new MultiStep(name, Nil)
      }
    }
  }

}
