/*
 * Turns the installer's property tree into installer steps and descriptors. It covers database
 * script env files, AIS ini files, var and upgrade XML files, environment configuration ini files,
 * AIS config, Java solution deletion, Tableau data sources and workbooks. Each method reads one
 * top-level property prefix through prefixedInstallerProps and passes the values to a step factory
 * reached through the self-type, such as prefixedPropertiesFactory, prefixedAISSetAISConfigFactory
 * or the Tableau factories. Most methods return step values without running them. Bad keys or
 * failed property reads raise errors at collection time.
 */
package com.valbedex.installer.generic

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer.InstallerModes
import com.valbedex.installer.common.{AISProperties, UpgradeXmlFiles, _}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.config.{PropertyValue, _}
import com.valbedex.installer.db.DBTypeProp.{ImplicitRichVal, Oracle, Postgresql, Tigergraph}
import com.valbedex.installer.db.{DBPropertiesProvider, DBTypeProp}
import com.valbedex.installer.logging.InstallerLoggerProvider.defaultLogger
import com.valbedex.installer.properties.{PropertiesStepsFactory, ReplaceProperties}
import com.valbedex.installer.rcm.RcmProperties
import com.valbedex.installer.step.Step.installOnlyStep
import com.valbedex.installer.step.{MultiStep, SingleStep, Step}
import com.valbedex.installer.tableau.TableauStepsFactory
import com.valbedex.installer.taskcontrol.WithTaskControl
import org.apache.commons.io.FilenameUtils
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.{Success, Try}

/**
 * Can only be mixed into a class that also provides installer properties, config, task control, DB
 * properties and the properties, AIS, generic and Tableau step factories, because the inner class
 * calls their members directly.
 */
trait ValbedexInstallerStepsFactory {
  self: InstallerPropertiesProvider with ConfigProvider with WithTaskControl with DBPropertiesProvider with PropertiesStepsFactory with AISStepsFactory
    with GenericStepsFactory with TableauStepsFactory =>

  /**
   * Pairs a db_env child name with the reader for that child's subtree.
   */
  case class EnvironmentFile(prefix: String, propReader: PropertyReader)

  /**
   * Holds one reader per env-file section, plus the destination file name and the db_env child
   * name it came from.
   */
  case class EnvStepInfo(bothProp: PropertyReader, mssqlProp: PropertyReader, oracleProp: PropertyReader, postgresqlProp: PropertyReader, tigergraphProp: PropertyReader, envFileName: String, prefix: String)

  val logger = LoggerFactory.getLogger(this.getClass)

  def prefixedInstallerFactory(rcmProp: RcmProperties, aisProp: AISProperties) = new prefixedInstallerFactory(rcmProp, aisProp)

  /**
   * The constructor takes rcmProp and aisProp, but the methods shown never read them.
   */
  class prefixedInstallerFactory(rcmProp: RcmProperties, aisProp: AISProperties) extends ExceptionHandling {
    /**
     * A reader over the whole root property tree, because the path is empty.
     */
    val propertyReader = rootProperties.prefixed(Path.empty)

    def getProp(str: String): String = propertyReader.prop(str)

    /**
     * Builds one env-file configuration step for each child of db_env, plus one more when
     * top-level section properties exist. Each entry pairs the (file, step) built by the
     * properties builder with the db_env child name, or with "" for the general file. Every step
     * uses the same source template "<type>.env" under <dbScriptFolder>/Infrastructure.
     */
    def mkSetDBScriptEnvFile(dbtype: DBTypeProp.DBTypeProp, encryptFunction: (String => String), dbScriptFolder: String = "DB_Scripts"): List[((File, SingleStep), String)] = {

      // Only the reader for the current dbtype is used; the other database readers are passed in
      // but ignored.
      def createStep(bothReader: PropertyReader, mssqlReader: PropertyReader, oracleReader: PropertyReader, postgresqlReader: PropertyReader, tigergraphReader: PropertyReader, envSrcFile: String, envDestFile: String, propertiesStepFactory: PrefixedPropertiesFactory) = {
        // Any type that is not Oracle, Postgresql or Tigergraph, including MSSQL, falls through to
        // the mssql reader.
        val reader = dbtype match {
          case Oracle => oracleReader
          case Postgresql => postgresqlReader
          case Tigergraph => tigergraphReader
          case _ => mssqlReader
        }
        // Combines the shared "both.env" values with the selected type-specific reader through
        // overrideWith, so one step gets both sets.
        val concatPropReader = bothReader.overrideWith(reader)

        propertiesStepFactory
          .newPropertiesFileConfigStepBuilder
          .withLocalSrcTrgtFile(envSrcFile, envDestFile)
          .withEncryptor(encryptFunction)
          .withProperteies(concatPropReader)
          .build
      }

      // The lower-cased namespace string of dbtype names both the source template and the
      // per-child destination files.
      val envFileName = dbtype.asPropertyNameSpaceStr.toLowerCase
      val typeEnvFile = s"${envFileName}.env"
      val propertiesStepFactory = prefixedPropertiesFactory(s"${dbScriptFolder}/Infrastructure")
      val dbEnvProperties = prefixedInstallerProps(Path.parse("db_env"))

      // Each child of db_env becomes a separate env file. If db_env has no children, envSteps ends
      // up empty.
      val envFilesList = dbEnvProperties.propReader.childReaders.toList.map { case (prefix, propReader) => EnvironmentFile(prefix, propReader) }

      // If the type string were "oracle" and db_env had a child "app", the destination would be
      // "oracle_app.env", filled from db_env.app.both.env and db_env.app.oracle.env.
      val envs = envFilesList.map {
        envFile => EnvStepInfo(
          envFile.propReader.prefixed(Path.parse("both.env")),
          envFile.propReader.prefixed(Path.parse("mssql.env")),
          envFile.propReader.prefixed(Path.parse("oracle.env")),
          envFile.propReader.prefixed(Path.parse("postgresql.env")),
          envFile.propReader.prefixed(Path.parse("tigergraph.env")),
          s"${envFileName}_${envFile.prefix}.env",
          envFile.prefix)
      }

      val envSteps: List[((File, SingleStep), String)] = envs.map {
        stepInfo =>
          (createStep(
            stepInfo.bothProp,
            stepInfo.mssqlProp,
            stepInfo.oracleProp,
            stepInfo.postgresqlProp,
            stepInfo.tigergraphProp,
            typeEnvFile,
            stepInfo.envFileName,
            propertiesStepFactory),
            stepInfo.prefix)
      }
      // The general file is built only when at least one of the top-level both, mssql, oracle,
      // postgresql or tigergraph prefixes has children. Its values are then read from the
      // "<section>.env" prefixes.
      if ((
        prefixedInstallerProps(Path.parse("both")).propReader.childReaders ++
          prefixedInstallerProps(Path.parse("mssql")).propReader.childReaders ++
          prefixedInstallerProps(Path.parse("oracle")).propReader.childReaders ++
          prefixedInstallerProps(Path.parse("postgresql")).propReader.childReaders ++
          prefixedInstallerProps(Path.parse("tigergraph")).propReader.childReaders
      ).nonEmpty) {
        //in case there is a definition for the general env file
        val bothProperties = prefixedInstallerProps(Path.parse("both.env"))
        val mssqlProperties = prefixedInstallerProps(Path.parse("mssql.env"))
        val oracleProperties = prefixedInstallerProps(Path.parse("oracle.env"))
        val postgresqlProperties = prefixedInstallerProps(Path.parse("postgresql.env"))
        val tigergraphProperties = prefixedInstallerProps(Path.parse("tigergraph.env"))
        // The general step writes the template back to the same file name, "<type>.env", and is
        // tagged with an empty prefix.
        envSteps :+ (createStep(
          bothProperties.propReader,
          mssqlProperties.propReader,
          oracleProperties.propReader,
          postgresqlProperties.propReader,
          tigergraphProperties.propReader,
          typeEnvFile,
          typeEnvFile,
          propertiesStepFactory),
          "")
      } else {
        envSteps
      }

    }

    /**
     * Splits handling of one ini file into a configuration step and a separate AIS deployment
     * step, so callers can schedule the two independently.
     */
    trait IniFileHandler {
      def configureFile: Step

      def deployFileToAis: Step
    }

    /////////////////////////////////////////ini Files //////////////////////////////////////////////
    def collectAisIniFiles(propertiesStepFactory: PrefixedPropertiesFactory, aisDeployIniFactory: PrefixedAISDeployIniFactory, encryptFunction: String => String): List[IniFileHandler] = {
      // Collects every .ini file (extension matched without regard to case) under the factory's
      // image directory, in non-upgrade mode.
      val filesHandler = new FilesHandler(isUpgradeMode = false, propertiesStepFactory.imageDir)
      val files = filesHandler getFiles (_.extension.toLowerCase == "ini")

      // The replace properties are resolved once, through ReplaceProperties and processLauncher,
      // and every ini file returned shares that one resolved reader.
      val replaceProperties = prefixedInstallerProps(Path("replace"))
      //resolving replace properties values
      val replaceMapSpecializedPropReader = new ReplaceProperties(rootProperties)(processLauncher).replacePropertiesValue(replaceProperties.propReader)

      files.map {
        af =>
          new IniFileHandler {

            // This is a def, so each call makes a new builder. configureFile and deployFileToAis
            // therefore each build their own.
            def configureBuilder = {
              val relPath = af.relativeFile
              propertiesStepFactory
                .newPropertiesFileConfigStepBuilder
                .withEncryptor(encryptFunction)
                .withProperteies(replaceMapSpecializedPropReader)
                .withReleativePath(relPath)
            }

            override def configureFile: Step = {
              val step = configureBuilder.build._2
              // Files in a newOnly folder are wrapped with installOnlyStep. Files in any other
              // folder type get the plain step.
              af.typeFolder match {
                case FolderTypes.newOnly => installOnlyStep(step)
                case _ => step
              }
            }

            override def deployFileToAis: Step = {
              val awf = af.annotatedWorkFile(propertiesStepFactory.workDir)
              // The annotated work file must be the same canonical file the configuration builder
              // writes. If it is not, require throws IllegalArgumentException before any deploy
              // step is built.
              require(awf.canonicalFile == configureBuilder.destFile)
              aisDeployIniFactory.mkDeployIniStep(awf)
            }
          }

      }
    }

    def getVarFilesValues: List[VarFileValues] = {
      val varFilesProperties = propertyReader.prefixed(Path("var")).childReaders.toList
      val varFilesFolder = new File(imageRootFolder, "Var_Files").getPath

      varFilesProperties
        .map {
          p =>
            // Only the child's local properties are used. Pairs with a null mode or null value are
            // dropped.
            p._2.localProps.collect {
              // The mode is the property key. For example, var.users.install=x yields the path
              // ".../Var_Files/users.xml" with mode "install" and value "x", if "install" is the
              // install mode's name.
              case (mode, value) if mode != null && value != null => VarFileValues(s"${varFilesFolder}/${p._1}.xml", mode, value)
            }
        }
        .toList.flatten.filter(p => List(InstallerModes.install, InstallerModes.upgrade).contains(p.mode))
    }

    /**
     * Maps each upgrade_xml_files property to an UpgradeXmlFiles record. The record holds the file
     * name, a path under Upgrade_XML_Files, an optional folder and the value.
     */
    def getUpgradeXmlFiles: List[UpgradeXmlFiles] = {
      val upgradeConfigurationFolder = new File(imageRootFolder, "Upgrade_XML_Files").getPath

      // Each entry is a path and a Try of its value. Any failed value stops the whole collection
      // through sys.error.
      val upgradeXmlFilesProperties = prefixedInstallerProps(Path("upgrade_xml_files")).propReader.iterateTryProps map {
        case (path, Success(pathValue)) =>
          val items = path.items
          val fileName = items.last
          // The last path item is the file name, and the earlier items joined with "/" form the
          // folder. For example, path items a, b, cfg give "cfg.xml",
          // ".../Upgrade_XML_Files/cfg.xml" and Some("a/b"). A single item yields None.
          UpgradeXmlFiles(s"${fileName}.xml", s"${upgradeConfigurationFolder}/${fileName}.xml", Some(items.take(items.size - 1).mkString("/")) match {
            case Some("") => None
            case s => s
          }, pathValue)
        case _ => sys.error("Invalid definition in upgrade_xml_files.resource")
      }
      upgradeXmlFilesProperties.toList
    }

    //////////////////////environment_configuration_files////////////
    def mkSetEnvironmentConfigurationINI(path: File, encryptFunction: (String => String), stepName: String): (List[File], MultiStep) = {
      // Finds .ini files under the given path and builds one configuration step for each,
      // combining them into a MultiStep under stepName. Unlike collectAisIniFiles, it passes the
      // replace properties to the builder without resolving them first.
      val filesHandler = new FilesHandler(isUpgradeMode = false, path)
      val files = filesHandler getFiles (_.extension.toLowerCase == "ini")
      val replaceProperties = prefixedInstallerProps(Path("replace"))
      val propertiesStepFactory = prefixedPropertiesFactory("Configuration_Files")

      val filesAndSteps = files.map { x =>
        // The relative path is taken against the Configuration_Files image directory by URI
        // relativize. A file outside that directory is not relativized, so its whole URI path
        // comes back.
        val relPath = new File(new File(s"${propertiesStepFactory.imageDir}").toURI.relativize(new File(x.canonicalPath).toURI).getPath)

        propertiesStepFactory
          .newPropertiesFileConfigStepBuilder
          .withEncryptor(encryptFunction)
          .withProperteies(replaceProperties.propReader)
          .withReleativePath(relPath)
          .build

      }

      // The step list and the file list come from the same builder results in the same order.
      val steps = filesAndSteps map (_._2)
      val absFiles = filesAndSteps map (_._1)
      (absFiles, new MultiStep(stepName, steps))
    }

    //////////////////////////////set ais config /////////////////////
    def mkSetAISConfig(encryptFunction: (String => String), prefixName: String = "ais_config", taskName: String = "Set AIS Config",external:Boolean = false): MultiStep = {
      // Builds the AIS config steps from the properties under prefixName.
      val aisSetAISConfigFactory = prefixedAISSetAISConfigFactory(Path("ais"))
      val aisConfigProperties = prefixedInstallerProps(Path(prefixName))
      // Unless external is set, underscores in keys become spaces, so "max_threads" is sent as
      // "max threads". Any value that failed to read throws when v.get is called.
      val updatedAisConfigProperties = for ((k, v) <- aisConfigProperties.propReader.iterateTryProps.toMap) yield (if (external) k.toString else k.toString.replaceAll("_", " ")) -> v.get

      aisSetAISConfigFactory.mkSetAisConfigSteps(
        name = taskName,
        encryptFunction = encryptFunction,
        external = external)(
        PropertyReader(updatedAisConfigProperties))
    }

    //////////////////////////////delete java solutions /////////////////////
    def mkDeleteJavaSolutionsMultiStep(): MultiStep = {
      // Turns each value under javaSolutionDelete into a delete step for that Java solution. The
      // keys are ignored, and the step order follows map iteration.
      val aisJavaSolutionsFactory = prefixedAISDeployJavaSolutionUpdateFactory("", Path("ais"))

      val deleteJavaSolutionsProperties = prefixedInstallerProps(Path("javaSolutionDelete"))
      val deleteJavaSolutionsList = for ((_, v) <- deleteJavaSolutionsProperties.propReader.iterateTryProps.toMap) yield v.get
      val steps: List[Step] = deleteJavaSolutionsList.toList.map(v => aisJavaSolutionsFactory.mkDeleteJavaSolutionFileStep(v.value))
      new MultiStep("AIS Delete Java Solutions", steps)
    }

    //////////////////////ava_datasource /////////////////////////

    trait DataSourceFileHandler {
      /**
       * Lets a step be chosen late, because the overwrite flag is known only when the handler is
       * called.
       */
      def handleDataSourceFile(overwrite: Boolean): Step
    }

    /**
     * Reads ava_datasource.<project>.<datasource>.<connection>=<db properties path> and sorts each
     * connection into resolvable or unresolvable by whether its database type can be read. It then
     * matches .tds/.tdsx files under the Tableau image directory. The returned Boolean is true
     * only when no data source needed an unresolved step.
     */
    def collectDataSourceFiles(tableauGeneralFactory: PrefixedTableauGeneralFactory): (List[DataSourceFileHandler], Boolean) = {
      val dataSourceConnectionProperties = prefixedInstallerProps(Path("ava_datasource"))
      val connectionPropertiesMap = dataSourceConnectionProperties.propReader.iterateTryProps.toMap

      // Holds one database type per project and data source, taken from the first resolvable
      // connection seen for it. Later connections of the same data source do not change it.
      var dataSourceDataBaseTypes = mutable.Map[String, mutable.Map[String, String]]()

      def getDataBaseType(propertyValue: PropertyValue): String = {
        val dbProperties = prefixedDbProps(Path.parse(propertyValue.value))
        dbProperties.dbTypeName.toString
      }

      // Any Throwable from reading dbTypeName counts as "type not defined" and is never rethrown.
      def isDatabaseTypeDefined(propertyValue: PropertyValue): Boolean = {
        val dbProperties = prefixedDbProps(Path.parse(propertyValue.value))
        try {
          dbProperties.dbTypeName
          true
        } catch {
          case e: Throwable => false
        }

      }

      val map = mutable.Map[String, mutable.Map[String, Map[String, PropertyValue]]]()
      val erroneousDataSource = mutable.Map[String, mutable.Map[String, ListBuffer[(String, PropertyValue)]]]()
      var unresolvedAVADataSourceSteps:List[Step] = List()
      for ((k, v) <- connectionPropertiesMap) {
          k.items match {
            // The guard sends a connection here only when its db properties path resolves to a
            // type. Otherwise the next case collects it as erroneous.
            case List(projectName, dataSourceName, connectionName) if (isDatabaseTypeDefined(v.get)) =>
              if (map.contains(projectName)) {
                if (map(projectName).contains(dataSourceName)) {
                  // The inner map is immutable, so this replaces the entry with a copy that
                  // includes the new connection.
                  map(projectName)(dataSourceName) += (connectionName -> v.get)

                } else {
                  map(projectName) += (dataSourceName -> Map(connectionName -> v.get))
                  dataSourceDataBaseTypes(projectName) += (dataSourceName -> getDataBaseType(v.get))
                }
              }
              else {
                map += (projectName -> mutable.Map(dataSourceName -> Map(connectionName -> v.get)))
                dataSourceDataBaseTypes += (projectName -> mutable.Map(dataSourceName -> getDataBaseType(v.get)))

              }
            case List(projectName, dataSourceName, connectionName) =>
              if (erroneousDataSource.contains(projectName)) {
                if (erroneousDataSource(projectName).contains(dataSourceName)) {
                  erroneousDataSource(projectName)(dataSourceName) += (connectionName -> v.get)
                }
                else {
                  erroneousDataSource(projectName) += (dataSourceName -> ListBuffer(connectionName -> v.get))
                }
              }
              else {
                erroneousDataSource += (projectName -> mutable.Map(dataSourceName -> ListBuffer(connectionName -> v.get)))
              }
            // Keys that do not have exactly three parts are logged and then stop collection with
            // sys.error.
            case _ =>
              defaultLogger error s"The key ava_datasource.${k} is invalid. It's format should be ava_datasource.<project name>.<datasource name>.<connection name>=<The database properties path>"
              sys.error(s"Invalid definition in ava_datasource.resource file. The key ava_datasource.${k} is invalid")
          }
      }
      // step for empty or faulty configured data sources
      val erronuosfiles = FilesHandler.recursiveListFiles(tableauGeneralFactory.imageDir, f => f.getParent != null && f.getParentFile.getParent != null
        && erroneousDataSource.contains(f.getParentFile.getParentFile.getName) && erroneousDataSource(f.getParentFile.getParentFile.getName).contains(FilenameUtils.getBaseName(f.getName))
        && (f.extension.toLowerCase == "tds" || f.extension.toLowerCase == "tdsx")).sortBy(_.getName.toLowerCase)

      // An erroneous data source gets an error step only if a matching .tds/.tdsx file exists,
      // found in <project>/<any folder>/<datasource>. In that case it is also removed from the
      // valid maps, so valid and erroneous connections for the same data source make it
      // unresolved.
      for ((projectName, dataSources) <- erroneousDataSource; (dataSource, connectionsList) <- dataSources) {
              if (erronuosfiles.exists(af => af.getParentFile.getParentFile.getName.equalsIgnoreCase(projectName) && FilenameUtils.getBaseName(af.getName).equalsIgnoreCase(dataSource))) {
                if (map.contains(projectName) && map(projectName).contains(dataSource)) {
                  map(projectName) -= dataSource
                  dataSourceDataBaseTypes(projectName) -= dataSource
                }
                var faultyConnectionList = (for ((connectionName, propertyName) <- connectionsList) yield s"'$connectionName' using '${propertyName.value}'").mkString(", ")
                // The step's action throws when run. Steps are prepended, so their order is the
                // reverse of the map iteration order.
                unresolvedAVADataSourceSteps = prefixedGenericStepsFactory.mkGenericStep(s"Data Source '$dataSource' cannot be published. Please specify database type for the following connection(s): $faultyConnectionList", () => sys.error(s"Cannot execute unresolved step. Data Source '$dataSource' cannot be published. Please specify database type for the following connection(s): $faultyConnectionList"), true) :: unresolvedAVADataSourceSteps
              }
      }
      // step for properly configured data sources
      val files = FilesHandler.recursiveListFiles(tableauGeneralFactory.imageDir, f =>
        f.getParent != null && f.getParentFile.getParent != null
          && dataSourceDataBaseTypes.contains(f.getParentFile.getParentFile.getName) && dataSourceDataBaseTypes(f.getParentFile.getParentFile.getName).contains(FilenameUtils.getBaseName(f.getName))
          && dataSourceDataBaseTypes(f.getParentFile.getParentFile.getName)(FilenameUtils.getBaseName(f.getName)).equalsIgnoreCase(f.getParentFile.getName)
          && (f.extension.toLowerCase == "tds" || f.extension.toLowerCase == "tdsx")).sortBy(_.getName.toLowerCase)

      // A valid file must also sit in a folder named, ignoring case, after the database type, for
      // example <image>/Sales/<type>/Revenue.tds for project Sales and data source Revenue. Files
      // are sorted by name, ignoring case.
      val validDataSources: List[DataSourceFileHandler] = files.map {
        af =>
          new DataSourceFileHandler {

            def configureBuilder(overwrite: Boolean) = {
              val relPath = new File(FilesHandler.getRelativePath(tableauGeneralFactory.imageDir, af))
              // The lookup cannot miss, because the file filter above already required this
              // project and data source in dataSourceDataBaseTypes, and that map is only ever
              // filled and trimmed together with map.
              val dbProperties = map(af.getParentFile.getParentFile.getName)(FilenameUtils.getBaseName(af.getName))
              tableauGeneralFactory
                .newDataSourceFileStepBuilder(
                  connectionsProperties = dbProperties,
                  project = af.getParentFile.getParentFile.getName,
                  dataSourceName = FilenameUtils.getBaseName(af.getName),
                  overwrite)
                .withRelativePath(relPath)
            }

            override def handleDataSourceFile(overwrite: Boolean): Step = {
              configureBuilder(overwrite).build._2
            }
          }
      }

      // Each unresolved step is wrapped as a handler that returns the same step whatever overwrite
      // is.
      val invalidDataSources: List[DataSourceFileHandler] = unresolvedAVADataSourceSteps.map {
        unresolvedStep =>
          new DataSourceFileHandler {
            override def handleDataSourceFile(overwrite: Boolean): Step = {
              unresolvedStep
            }
          }
      }
      (validDataSources ::: invalidDataSources, unresolvedAVADataSourceSteps.isEmpty)

    }

    //////////////////////ava_workbook /////////////////////////
    def mkPublishTableauWorkbookMultiStep(overwrite: Boolean): MultiStep = {
      // Reads ava_workbook.<project>.<workbook>.<any>=<bool> and publishes the workbooks from
      // /AVA_Workbooks with the tabbed flag for each.
      val tableauStepsFactory = prefixedTableaPublishWorkbookFactory("/AVA_Workbooks", Path("ava"))
      val workbookProperties = prefixedInstallerProps(Path("ava_workbook"))
      val workbookMap = workbookProperties.propReader.iterateTryProps.toMap
      // A value that StringUtils.toBool cannot parse counts as not tabbed, so it is never an
      // error.
      def isTabbed(propertyValue: PropertyValue): Boolean =  {
        Try(com.valbedex.installer.common.StringUtils toBool propertyValue.value).getOrElse(false)
      }

      val map = mutable.Map[String, mutable.Map[String, Boolean]]()
      for ((k, v) <- workbookMap) {
          k.items match {
            // The third key part is not checked. If the same workbook appears with several third
            // parts, the last one in map iteration order wins.
            case List(projectName, workbookName, _) =>
              if (map.contains(projectName)) {
                map(projectName) += (workbookName -> isTabbed(v.get))
              } else {
                map += (projectName -> mutable.Map(workbookName -> isTabbed(v.get)))
              }
            case _ =>
              defaultLogger error s"The key ava_workbook.${k} is invalid. It's format should be ava_workbook.<project name>.<workbook name>.tabbed=<true\\false>"
              sys.error(s"Invalid definition in ava_workbook.resource file. The key ava_workbook.${k} is invalid")
          }
      }

      // The mutable maps are turned into immutable ones before being passed to the publishing
      // factory.
      tableauStepsFactory.mkPublishTableauWorkbookSteps(map.map { case (k, v) => k -> v.toMap }.toMap, overwrite)
    }

  }

}
