package com.valbedex.installer

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits.{RichFileOps, StringAsFilePath}
import com.valbedex.installer.InstallerConfigurationCommand.{Install, Show, Upgrade}
import com.valbedex.installer.common.{AISProperties, ImageName, ImagePath, StringUtils}
import com.valbedex.installer.config.{EncryptedPropValue, PropertyReader, RegularPropValue}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.display.{CLIDisplay, CLIExecutionDisplayEventHandler, CLIShowDisplayEventHandler}
import com.valbedex.installer.logging.{InstallerLoggerProvider, LoggingEventHandler}
import com.valbedex.installer.properties.PrerequisitesProps
import com.valbedex.installer.rcm.RcmProperties
import com.valbedex.installer.step.{FailedAssertion, SkippedStep, StepConfig, StepMode}
import com.valbedex.installer.utils.AISAdmin
import org.apache.commons.io.filefilter.DirectoryFileFilter

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
  * The CliInstaller handles the specific actions & logic when working with a CLI (and not UI).
  *
  * Images are looked up under the "image" folder of the application home (system property "app.home").
  * The logs, work and conf folders are resolved per image.
  * The GlobalSession defines the display & multiHandler.
  * The CliInstallSession defines the type of Installer Provider required, patch or installer.
  * This then takes the rootProperties from the Installer Provider.
  *
  */
trait CLIInstallerMain { this: CLIInfraInstaller => // self reference

  final def cliInfraInstaller: CLIInfraInstaller = this
  final def main(args: Array[String]): Unit = InternalInstall.main(args)

  private object InternalInstall extends ExceptionHandling {
    val rootFolder = System.getProperty("app.home").asFile.getCanonicalFile

    val potentialImages =
      Option(rootFolder / "image").toList flatMap { rf =>
        // File.list returns null when the folder is missing or unreadable; Option turns that into
        // an empty list, which leads to the "no images found" error.
        Option(rf.list(DirectoryFileFilter.DIRECTORY)).toList flatMap { images =>
          for {
            image <- images
            imagePath = rf / image
          } yield imagePath.getAbsoluteFile // force an absolute path name (and not relative)
        }
      }
    /**
     * sortWith keeps the first argument ahead whenever compareVersion gives <= 0, so the lowest
     * version comes first and the patches follow in ascending order.
     */
    val images = potentialImages.collect(ImagePath.parse).sortWith(StringUtils.compareVersion(_, _) <= 0)

    /**
     * The lowest-version image is the base, installed with the regular provider; all others run as
     * patches. An empty list never reaches this match, because the check below throws first.
     */
    val base :: patches = {
      val set = images.map(_.imageName.name).toSet
      if(set.isEmpty) sys.error(s"no images found under ${rootFolder / "image"}.")
      if(set.size > 1) sys.error(s"multiple products found under ${rootFolder / "image"}, only a single product is supported. \n${set.mkString("(",",",")")}")
      images
    }

    // resolves the logs, work and conf folders and the image folder of the given image
    def resolveCfg(cfg: InstallerConfiguration, ip: ImagePath): InstallerConfiguration = {
      // Only null paths fall back to defaults under the application root. The work folder always
      // gets the image version appended, even when given explicitly: work folder /opt/app/work and
      // version 2.1 give /opt/app/work/2.1.
      cfg.copy(
        installConfiguration = cfg.installConfiguration.copy(
          logsPath = Option(cfg.installConfiguration.logsPath).getOrElse(rootFolder / "logs").getCanonicalFile,
          // the work folder is /work/{version}
          workFolderPath = (Option(cfg.installConfiguration.workFolderPath).getOrElse(rootFolder / "work").getCanonicalFile /ip.imageName.version),
          confFolderPath = Option(cfg.installConfiguration.confFolderPath).getOrElse(rootFolder / "conf").getCanonicalFile,
          imageFolder = ip.path
        )
      )
    }

    def main(args: Array[String]): Unit = {
      val parser = new CLIParser(cliInfraInstaller.header, cliInfraInstaller.version, cliInfraInstaller.executable)
      parser.parse(args) match {
        // argument parsing & basic validation succeeded
        case Some(cfg) =>
          if(cfg.command.equals(InstallerConfigurationCommand.Help)) {
            // Parsing -h makes the parser print the help text; nothing is installed and the exit
            // status is 0.
            parser.parse(Array("-h")) // Help will be displayed as a result of parsing -h (or --help)
            sys.exit(0)
          }
          val glb = new GlobalSession(cfg)
          Try(glb.run) match {
            case Success(exitStatus) => sys.exit(exitStatus)
            // The failure is reported through the event handlers before exiting with status 1.
            case Failure(e) => glb.multiHandler.handleException(e) ; sys.exit(1) // <- error message displayed to the user
          }

        // argument parsing failed
        case None => sys.exit(1)
      }
    }

    private def printProperties(props: PropertyReader, display: CLIDisplay): Try[Unit] = {
      Try(for ((k, tv) <- props.iterateTryProps){
        tv match {
          // An encrypted value is never printed, only a mask.
          case Success(EncryptedPropValue(_)) => display.print(s"^$k = **********", newLine = true)
          case Success(RegularPropValue(v)) => display.print(s"$k = $v", newLine = true)
          // A property that fails to read is shown as [Error] and the listing goes on.
          case Failure(_) => display.print(s"$k = [Error]", Console.BOLD + Console.RED, newLine = true)
        }
      })
    }

    class GlobalSession(cfg:InstallerConfiguration){

      /**
       * A def, so the configuration is re-resolved on every access.
       */
      private def baseResolvedCfg: InstallerConfiguration = resolveCfg(cfg, base)

      // Set before the first log line below so that it is written under the resolved logs folder.
      InstallerLoggerProvider.setLoggingPath(baseResolvedCfg.installConfiguration.logsPath)
      InstallerLoggerProvider.defaultLogger.info(s"Used arguments: ${cfg.args.mkString(", ")}")

      val display = new CLIDisplay
      /**
       * Only Show, Install and Upgrade are matched; Help has already exited in main.
       */
      val multiHandler: EventHandler = baseResolvedCfg.command match {
        case Show => new CLIShowDisplayEventHandler(display)
        case (Install|Upgrade) =>
          val meh = new MultipleListenerEventHandler
          meh += new CLIExecutionDisplayEventHandler(display)
          meh += new LoggingEventHandler(display)
          meh
      }

      def run: Int = {
        // Patches reuse the base configuration, switched from Install to Upgrade. A Show of
        // install commands becomes a Show of upgrade commands.
        val patchCfg =
          // alter 'install' to 'upgrade' for the patches
          if(cfg.command == Install) cfg.copy(command = Upgrade)
          // in case of show and install and not upgrade we want to show the upgrade command for the patches
          else if ((cfg.command == Show) && (cfg.showConfiguration!=null) && cfg.showConfiguration.installCmd && !cfg.showConfiguration.upgradeCmd )
            cfg.copy(showConfiguration=cfg.showConfiguration.copy(installCmd = false, upgradeCmd = true))
          else cfg

        val patchesResolvedCfgs =
          // The third tuple field marks a patch, which selects the patch installer provider in
          // CliInstallSession.
          patches map { ip => (ip.imageName,resolveCfg(patchCfg, ip),true) }

        // filter by the command line arguments --from= & --to=
        val filteredByFromToCfgs =
          ((base.imageName,baseResolvedCfg,false) :: patchesResolvedCfgs ) filter { case (im,c,_) =>
            // No --from keeps the image. lteq and gteq make both --from and --to inclusive. The
            // base image can be filtered out as well.
            val lboundCheck =
              c.installConfiguration.fromVersion
                .map {fv =>
                  // The bound takes this image's own name, so only the given version differs from
                  // the image being checked.
                  ImageName(im.name, fv) //create image name with original image name
                }
                .map(ImageName.totalOrdering.lteq(_, im))
                .getOrElse(true)

            val uboundCheck =
              c.installConfiguration.toVersion
                .map {tv =>
                  ImageName(im.name, tv) //create image name with original image name
                }
                .map(ImageName.totalOrdering.gteq(_, im))
                .getOrElse(true)
            // both conditions need to hold
            lboundCheck && uboundCheck
          }

        import ImageName._
        // images are installed one after the other until one of them fails
        filteredByFromToCfgs.foldLeft(0){ case (res, (imgName, instCfg, isPatch)) => res match {
          case 0 =>
            val cliInstallSession = new CliInstallSession(this, instCfg, isPatch)
            // StartImage and EndedImage bracket each image's events. An exception from cliInstall
            // skips EndedImage and reaches the Try in main.
            multiHandler.handleEvent(StartImage(imgName))
            val r = cliInstallSession.cliInstall
            multiHandler.handleEvent(EndedImage)
            r
          case e => e
        }}

      }
    }


    /**
      * Installs (or shows) a single image.
      *
      * @param isPatch whether the patch installer provider is used
      */
    class CliInstallSession(globalSession:GlobalSession,resolvedCfg:InstallerConfiguration,isPatch:Boolean){
      // TODO: rename resolvedCfg to sessionConfiguration or something

      // create the workdir
      Try {
        // TODO: This should be handled by an installer step.
        resolvedCfg.installConfiguration.workFolderPath.mkdirs()
        // we could get here with a pre-existing workFolderPath, although unlikely.
        // so, we're not failing if mkdirs returns false. rather, we're ensuring
        // that the workFolderPath indeed exists now.
        if (!resolvedCfg.installConfiguration.workFolderPath.exists || !resolvedCfg.installConfiguration.workFolderPath.isDirectory) {
          // mkdirs returning false is not an error by itself; only a path that still isn't a
          // directory fails, which aborts this image before anything runs.
          sys.error(s"could not create work dir ${resolvedCfg.installConfiguration}")
        }
      }.decorate(s"failed creating work folder (${resolvedCfg.installConfiguration.workFolderPath}).").get

      val installerProvider = if (isPatch) cliInfraInstaller.getPatchInstallerProvider(resolvedCfg) else cliInfraInstaller.getInstallerProvider(resolvedCfg)
      val rootProps = installerProvider.rootProperties
      /**
       * Set only while computing platformVersions, and only for products the selected steps depend
       * on; it stays false for Show.
       */
      var aisVersionValidate = false // if ais property exist we should validate the version
      var rcmVersionValidate = false // if rcm property exist we should validate the version
      val rootStep = installerProvider.getRootStep

      //we want to have mode for Installer that depended on the execution
      var mode: StepConfig = if (resolvedCfg.command == InstallerConfigurationCommand.Upgrade
        || (resolvedCfg.command == Show && resolvedCfg.showConfiguration != null
        && !resolvedCfg.showConfiguration.installCmd && resolvedCfg.showConfiguration.upgradeCmd && !resolvedCfg.showConfiguration.propertiesCmd))
        // No versions are known yet; this mode serves only the Installer below that computes the
        // dependency flags.
        StepConfig(StepMode.Upgrade, "", "")
      else StepConfig(StepMode.Install, "", "")

      /**
       * This Installer only works out which products (AIS, RCM) the selected and excluded steps
       * depend on; every flag starts false.
       */
      val executionDependedOnProductFlags = new Installer(rootStep, globalSession.multiHandler, globalSession.display, stepConfig = mode, dependOnProduct = ExecutionDependedOn(false, false, false))
        .updateExecutionDependedFlags(resolvedCfg.installConfiguration.steps, resolvedCfg.installConfiguration.excludeSteps)
      val platformVersions = {
        if (resolvedCfg.command.equals(Show)) {
          ("0.0", "0.0") //we don't need the versions for show because we don't execute steps
        } else {
          var aisVersion = ""
          var rcmVersion = ""
          //if we will not install/upgrade ais or rcm we don't need their version
          if (executionDependedOnProductFlags.ais) {
            val aisPropertyPrefix = Path.parse("ais")
            val aisProperties = new AISProperties(rootProps.prefixed(aisPropertyPrefix))
            val aisAdmin = new AISAdmin(aisProperties)
            // "0.0" stands for a version that could not be read.
            aisVersion = aisAdmin.getAisVersionFromSysPackageOpt.getOrElse("0.0")
            aisVersionValidate = aisProperties.isAISDefined
          }
          if (executionDependedOnProductFlags.rcm) {
            val rcmPropertyPrefix = Path.parse("rcm")
            val rcmProperties = new RcmProperties(rootProps.prefixed(rcmPropertyPrefix))
            rcmVersion = rcmProperties.rcmApp.rcmVersionOpt.getOrElse("0.0")
            rcmVersionValidate = rcmProperties.rcmApp.isRCMDefined
          }
          (aisVersion, rcmVersion)
        }
      }
      val aisVersion = platformVersions._1
      val rcmVersion = platformVersions._2

      val requiredPlatformVersions = {
        val preReqPropPrefix = Path.parse("prerequisites")
        val preReq = new PrerequisitesProps(rootProps.prefixed(preReqPropPrefix))
        // An empty string means no minimum, and that product is left out of preReqStr.
        val rcmMinVer = preReq.rcmMinimumVersionOpt.getOrElse("")
        val aisMinVer = preReq.aisMinimumVersionOpt.getOrElse("")
        (aisMinVer, rcmMinVer)
      }
      val requiredAisVersion = requiredPlatformVersions._1
      val requiredRcmVersion = requiredPlatformVersions._2

      //we want to have mode for Installer that depended on the execution
      mode = if (resolvedCfg.command == InstallerConfigurationCommand.Upgrade
        || (resolvedCfg.command == Show && resolvedCfg.showConfiguration != null
        && !resolvedCfg.showConfiguration.installCmd && resolvedCfg.showConfiguration.upgradeCmd && !resolvedCfg.showConfiguration.propertiesCmd))
        // Rebuilt with the same conditions now that the platform versions are known.
        StepConfig(StepMode.Upgrade, aisVersion, rcmVersion)
      else StepConfig(StepMode.Install, aisVersion, rcmVersion)
      /**
       * Lazy, so the executing Installer is built only on first use, after mode has its final
       * value.
       */
      lazy val installer = {
        new Installer(rootStep, globalSession.multiHandler, globalSession.display, resolvedCfg.installConfiguration.force, mode, executionDependedOnProductFlags)
      }
      val preReqStr = {
        val rcmPreReqStr = if (!requiredRcmVersion.isEmpty && executionDependedOnProductFlags.rcm) {
          s"RCM minimum version:$requiredRcmVersion"
        } else ""
        val aisPreReqStr = if (!requiredAisVersion.isEmpty && executionDependedOnProductFlags.ais) {
          s"AIS minimum version:$requiredAisVersion"
        } else ""
        (aisPreReqStr, rcmPreReqStr) match {
          case ("", "") => ""
          case (a, "") => a
          case ("", r) => r
          case (a, r) => s"$a, $r"
        }
      }

      /**
        * check if the excluded steps exist, and report the ones that don't
        *
        * @return true if there are not bad exclude steps
        */
      def checkExcludedSteps: Boolean = {
        // Step names are compared case-insensitively; unknown exclude names are only reported,
        // never fatal here.
        val excludeLowerCase = resolvedCfg.installConfiguration.excludeSteps.map(_.toLowerCase)
        val stepsList = installer.flatStepsList.map(_.name.toLowerCase)
        val excludeListCheck = excludeLowerCase.filterNot(stepsList toSet)
        excludeListCheck match {
          case Nil =>
          case xStep :: Nil =>
            val msg = s"""Exclude step \"$xStep\" does not exists."""
            globalSession.display.println(msg)
            InstallerLoggerProvider.defaultLogger.info(msg)
          case multSteps =>
            val msg = s"Invalid exclude step names: ${multSteps.map(x => s""""$x"""").mkString(", ")}."
            globalSession.display.println(msg)
            InstallerLoggerProvider.defaultLogger.info(msg)
        }
        excludeListCheck.isEmpty
      }

      /**
        * this is the main execute method of installer
        */
      def cliInstall: Int = {
        if (!preReqStr.isEmpty) {
          globalSession.display.println(s"Requires: $preReqStr", s"${Console.CYAN}${Console.BOLD}")
          InstallerLoggerProvider.defaultLogger.info(s"Requires: $preReqStr")
        }

        resolvedCfg.command match {
          case (Install | Upgrade) =>
            // imageFolder was set from a parsed ImagePath in resolveCfg.
            val imageName = ImagePath.tryParse(resolvedCfg.installConfiguration.imageFolder).get.imageName
            val validManifest = installer.isValidManifestInImage(resolvedCfg.installConfiguration.imageFolder, imageName.version)
            if (validManifest._1) {
              // The minimum check applies only to products defined in the properties and touched
              // by the selected steps, and is skipped entirely with ignorePlatformPrereqs.
              if (resolvedCfg.installConfiguration.ignorePlatformPrereqs == false &&
                ((aisVersionValidate && StringUtils.compareVersion(aisVersion, requiredAisVersion) < 0)
                  || (rcmVersionValidate && StringUtils.compareVersion(rcmVersion, requiredRcmVersion) < 0))) {

                globalSession.display.println(s"Incompatible version: $preReqStr${globalSession.display.currentVersionStr(platformVersions._1, platformVersions._2)}", s"${Console.RED}${Console.BOLD}")
                InstallerLoggerProvider.defaultLogger.error(s"Incompatible version: $preReqStr${globalSession.display.currentVersionStr(platformVersions._1, platformVersions._2)}")
                1
              }
              else {
                val aisPropertyPrefix = Path.parse("ais")
                val aisProperties = new AISProperties(rootProps.prefixed(aisPropertyPrefix))

                val rcmPropertyPrefix = Path.parse("rcm")
                val rcmProperties = new RcmProperties(rootProps.prefixed(rcmPropertyPrefix))
                // A non-zero result stops this image with status 1 before any step runs.
                val ret = installer.getManifest(aisProperties, rcmProperties, imageName.name, resolvedCfg.installConfiguration.workFolderPath, rootProps, !resolvedCfg.installConfiguration.ignoreSolutionVersionPrereqs)
                // Runs whatever getManifest returned.
                installer.updateCurrentManifestAlreadyExists(resolvedCfg.installConfiguration.imageFolder, resolvedCfg.installConfiguration.workFolderPath, imageName.name)
                if (ret == 0) {
                  //check if the exclude steps exist
                  checkExcludedSteps
                  // Explicit step names run only those steps; otherwise every step runs. Excluded
                  // steps are passed in both cases.
                  val retVal = if (resolvedCfg.installConfiguration.steps.length > 0) {
                    installer.executeByNames(resolvedCfg.installConfiguration.steps, cliInfraInstaller.header, resolvedCfg.installConfiguration.excludeSteps)
                  } else {
                    installer.execute(resolvedCfg.installConfiguration.excludeSteps)
                  }

                  retVal match {
                    // Non-fatal errors are reported and give 1; fatal ones are rethrown.
                    case Failure(NonFatal(th)) =>
                      globalSession.multiHandler.handleException(th)
                      1
                    case Failure(e) => throw e
                    case Success(FailedAssertion(msg)) => println(msg); 1
                    case Success(_) =>
                      // The manifest is updated only after all steps succeed.
                      installer.updateManifest(resolvedCfg.installConfiguration.imageFolder, aisProperties, rcmProperties, imageName.name, imageName.version, resolvedCfg.installConfiguration.workFolderPath)
                      //return the manual steps
                      val skippedStepsList = installer.flatStepsList collect { case i: SkippedStep => i }
                      step.Step.manualInstructions(skippedStepsList, globalSession.display, resolvedCfg.installConfiguration.imageFolder)
                      0
                  }
                }
                else 1
              }
            } else {
              globalSession.display.println(validManifest._2, s"${Console.RED}${Console.BOLD}")
              InstallerLoggerProvider.defaultLogger.error(validManifest._2)
              1
            }

          case Show =>
            //check if the exclude steps exist
            checkExcludedSteps
            val retVal = if (resolvedCfg.showConfiguration.propertiesCmd) {
              printProperties(rootProps, globalSession.display)
            } else {
              Try {
                // Verbose output passes false here, and plain output passes true.
                val displayFlat = true
                val verbose = resolvedCfg.showConfiguration.verbose
                val noSteps = resolvedCfg.installConfiguration.steps.isEmpty
                if (verbose) {
                  if (noSteps) installer.printSteps(false, resolvedCfg.installConfiguration.excludeSteps) else installer.printSteps(resolvedCfg.installConfiguration.steps, false, resolvedCfg.installConfiguration.excludeSteps)
                } else {
                  if (noSteps) installer.printSteps(displayFlat, resolvedCfg.installConfiguration.excludeSteps) else installer.printSteps(resolvedCfg.installConfiguration.steps, displayFlat, resolvedCfg.installConfiguration.excludeSteps)
                }
              }
            }

            retVal match {
              case Failure(NonFatal(th)) =>
                globalSession.multiHandler.handleException(th)
                1
              case Success(FailedAssertion(msg)) => println(msg); 1
              case Success(v) => 0
              case _ => -1
            }
        }

      }
    }
  }

}
