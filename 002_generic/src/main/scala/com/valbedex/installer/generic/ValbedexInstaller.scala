/*
 * Assembles the installer's full step tree for one product image. Each instance reads layered
 * properties once, from the configuration folder, the optional files under the image's Resources
 * folder and a classpath resource, and keeps them in rootProperties. getRootStep then uses the
 * mixed-in factories to build multi-steps for AIS, RCM, AVA, relational and graph DB scripts,
 * Kafka topics and Debezium connectors, and orders them by an optional stepsOrder section. The
 * companion object hands the class to a reflection-based entry point. manifestVersion supplies the
 * version string that entry point receives, read from the jar manifest.
 */
package com.valbedex.installer.generic

import java.io.File
import java.net.URL
import java.util.jar.Manifest

import com.valbedex.installer.config._
import com.valbedex.bs.infra.cipher.AES
import com.valbedex.bs.utils.Control
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer._
import com.valbedex.installer.common._
import com.valbedex.installer.db.{DBPropertiesProvider, DBStepsFactory, DBTypeProp}
import com.valbedex.installer.debezium.{DebeziumConnectorFactory, DebeziumPropertiesProvider}
import com.valbedex.installer.kafka.{KafkaProperties, KafkaPropertiesProvider, KafkaStepsFactory}
import com.valbedex.installer.rcm._
import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter
import com.valbedex.installer.generic.ValbedexInstallerConstants._
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.properties.PropertiesStepsFactory
import com.valbedex.installer.step._
import com.valbedex.installer.tableau._
import com.valbedex.installer.taskcontrol.WithDefaultTaskControl
import com.valbedex.installer.utils.PasswordManager2
import org.slf4j.LoggerFactory

/**
 * cfg is the only input. Every factory and provider trait mixed in here reads its folders and
 * properties through it, and the implicit processLauncher overrides the member those traits
 * expect. rcmVersionGetter is implicit too, so callers outside implicit scope must pass both
 * values explicitly, as GenericPatchInstallerSupport does.
 */
class ValbedexInstaller(val cfg:InstallerConfiguration)(implicit override val processLauncher:ProcessLauncher, val rcmVersionGetter:RCMVersionGetter) extends AISStepsFactory
    with AISPropertiesProvider with RCMPropertiesProvider with RCMStepsFactory with DBStepsFactory with DBPropertiesProvider
    with InstallerPropertiesProvider with PropertiesStepsFactory with ConfigProvider with WithDefaultTaskControl
    with ValbedexInstallerStepsFactory with InstallerCfgBasedPathProvider with InstallerProvider
    with TableauPropertiesProvider with TableauStepsFactory with GenericStepsFactory with KafkaStepsFactory with KafkaPropertiesProvider
    with DebeziumConnectorFactory with DebeziumPropertiesProvider{
  /**
   * The image folder name is split on single spaces. The last token is the version and the rest is
   * the product. For example, "Acme Suite 7.1" gives version "7.1" and product "Acme Suite". A
   * name with no space gives the whole name as the version and an empty product.
   */
  val imageName = cfg.installConfiguration.imageFolder.getName
  val imageNameParts = imageName.split(" ")
  val imageVersion = imageNameParts.last
  val imageProduct = imageNameParts.take(imageNameParts.length - 1).mkString(" ")

  /**
   * Sources are handed to the builder in this order: the configuration folder, each Resources file
   * in both its .resource and .conf form (each one marked optional), then the db-internal.conf
   * classpath resource. Whichever source wins a key is decided by PropertyReader. The AES Decrypt
   * function is passed to build. This is a val, so the files are read once, when the installer is
   * constructed.
   */
  val rootProperties = {
    PropertyReader.newBuilder
      .withFolder(cfg.installConfiguration.confFolderPath)
      .withFileOptional(new File(imageRootFolder,"Resources/replace.resource"))
      .withFileOptional(new File(imageRootFolder, "Resources/ais_config.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/db_env.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/db_scripts.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/graph_db_scripts.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/variable_files.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/upgrade_xml_files.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/prerequisites_platform.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/prerequisites_solution_version.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/java_solution_delete.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/steps_order.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/ava_datasource.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/ava_workbook.resource"))
      .withFileOptional(new File(imageRootFolder,"Resources/replace.conf"))
      .withFileOptional(new File(imageRootFolder, "Resources/ais_config.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/db_env.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/db_scripts.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/graph_db_scripts.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/variable_files.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/upgrade_xml_files.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/prerequisites_platform.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/prerequisites_solution_version.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/java_solution_delete.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/steps_order.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/ava_datasource.conf"))
      .withFileOptional(new File(imageRootFolder,"Resources/ava_workbook.conf"))
      .withResource("db-internal.conf")
  }.build(AES.getInstance.Decrypt)
  /**
   * Builds a new tree of steps on every call; nothing here is cached between calls. Each section
   * below builds its own multi-step, and the final block orders the top-level sections.
   */
  def getRootStep:MultiStep = {
    // Properties support
    val aisPropertyPrefix: Path = Path.parse("ais")
    val aisProperties: AISProperties = prefixedAISProps(aisPropertyPrefix)
    val rcmPrefix: Path = Path("rcm")
    val rcmProperties: RcmProperties = prefixedRcmProperties(rcmPrefix)
    val kafkaPrefix: Path = Path("kafka")
    val kafkaProperties: KafkaProperties = prefixedKafkaProps(kafkaPrefix)
    val debeziumPrefix: Path = Path.parse("debezium-connector")
    val dbCommonPrefix = Path("db-common")
    val dbCommonProperties : InstallerProperties = prefixedInstallerProps(dbCommonPrefix)
    val graphCommonPrefix = Path("graph-common")
    val graphDBProperties : InstallerProperties = prefixedInstallerProps(graphCommonPrefix)

    // installerFactory combines the RCM and AIS views. Its handler types are path-dependent, so
    // values from it are typed installerFactory.IniFileHandler and
    // installerFactory.DataSourceFileHandler.
    val installerFactory = prefixedInstallerFactory(rcmProperties,aisProperties)
    val aisFactory: PrefixedAISDeployApkFactory = prefixedAISDeployApkFactory("AIS_Repository",aisPropertyPrefix)
    val aisObjectsFactory: prefixedAISDeployObjectFactory  = prefixedAISDeployObjectFactory("AIS_Objects",aisPropertyPrefix)
    val deleteApkMultiStep: Step = aisFactory.mkDeleteApksStep(name = "AIS Delete Apks")
    val deployApkMultiStep: MultiStep = aisFactory.mkDeployApkSteps()
    val deployAisObjectsMultiStep: MultiStep  = aisObjectsFactory.mkDeployAisObjectSteps()
    // Release and deploy come from two factory instances over the same Java_Solutions folder. The
    // wrapping MultiStep lists the release steps ahead of the deploy steps.
    val releaseJavaClassesMultiStep: MultiStep = prefixedAISDeployJavaSolutionFactory("Java_Solutions",aisPropertyPrefix).mkReleaseJavaClassesSteps()
    val deployJavaSolMultiStep: MultiStep = prefixedAISDeployJavaSolutionFactory("Java_Solutions",aisPropertyPrefix).mkDeployJavaSolutionsSteps()
    val javaSolutionMultiStep = new MultiStep("Java Solutions", List(releaseJavaClassesMultiStep, deployJavaSolMultiStep))
    val aisJavaUpdateFactory: prefixedAISDeployJavaSolutionUpdateFactory = prefixedAISDeployJavaSolutionUpdateFactory("Java_Solutions_Update",aisPropertyPrefix)
    val releaseJavaClassesUpdateMultiStep: MultiStep =  aisJavaUpdateFactory.mkReleaseJavaClassesSteps("AIS Release Java Classes Update")
    val deleteJavaSolutionMultiStep: MultiStep = installerFactory.mkDeleteJavaSolutionsMultiStep()
    val deployJavaSolUpdateMultiStep: MultiStep = aisJavaUpdateFactory.mkDeployJavaSolutionsUpdateSteps()
    // Update order: release the updated classes, delete the existing Java solutions, then deploy
    // the update.
    val javaSolutionUpdateMultiStep = new MultiStep("Update Java Solutions", List(releaseJavaClassesUpdateMultiStep,
      deleteJavaSolutionMultiStep,
      deployJavaSolUpdateMultiStep))

    // Any exception while reading db-common's type counts as "not defined". This flag decides both
    // the APF deploy variant and which DB Scripts branch is used below.
    val isDbTypeDefined : Boolean = try {
      dbCommonProperties.dbCommonDBProperties.dbTypeOpt.isDefined
    } catch {
      case _: Throwable => // a failure while reading the db type counts as not defined
        false
    }
    val isGraphDbTypeDefined  : Boolean = try {
      graphDBProperties.dbCommonDBProperties.dbTypeOpt.isDefined
    } catch {
      case _: Throwable => // a failure while reading the db type counts as not defined
        false
    }

    // The encryptPassword2 function of this one manager is passed to the ini collection and to
    // both AIS config steps.
    val passwordManager = new PasswordManager2(aisProperties)

    // The handlers are collected once and used twice. configureFile feeds "Set Configuration
    // Files", the first AIS step, and deployFileToAis feeds "AIS Deploy Ini Files" later inside
    // "Deploy Configuration Files".
    val aisIniCfgFiles: List[installerFactory.IniFileHandler] = installerFactory.collectAisIniFiles(
      prefixedPropertiesFactory("Configuration_Files"),
      prefixedAISDeployIniFactory("Configuration_Files",aisPropertyPrefix),
      passwordManager.encryptPassword2(_)
    )
    val setFilesMultiStep: MultiStep =  new MultiStep("Set Configuration Files", aisIniCfgFiles.map(_.configureFile))
    val updateAisConfig: Step = installerFactory.mkSetAISConfig(passwordManager.encryptPassword2(_))

    // Same builder as updateAisConfig, here given the ais_external_config_overwrite key, its own
    // label and a true flag.
    val updateAisExternalConfig = installerFactory.mkSetAISConfig(passwordManager.encryptPassword2(_),
      "ais_external_config_overwrite","Overwrite AIS External Config Keys",true)
    val varFileValues: List[VarFileValues] = installerFactory.getVarFilesValues
    val upgradeXmlFiles: List[UpgradeXmlFiles] = installerFactory.getUpgradeXmlFiles
    val dir = "Configuration_Files"
    val deployIniMultiStep: MultiStep = new MultiStep("AIS Deploy Ini Files", aisIniCfgFiles.map(_.deployFileToAis))
    val deployXmlMultiStep: MultiStep = prefixedAISDeployXmlFactory(dir,aisPropertyPrefix).mkDeployXmlStepsConsiderVarFilesValues(varFileValues, "AIS Deploy Xml Files")
    // The predicate skips xml and ini files, which the ini and xml multi-steps already deploy. It
    // compares in lower case, so "SETTINGS.XML" is skipped as well.
    val deployFileMultiStep: MultiStep =  prefixedAISDeployFilesFactory(dir,aisPropertyPrefix).mkDeployFilesSteps(name = "AIS Deploy Files", predicate = f => f.extension.toLowerCase != "xml" && f.extension.toLowerCase != "ini")
    val upgradeXmlMultiStep: ConfigurableStep = prefixedAISUpgradeXmlFactory("Upgrade_XML_Files",aisPropertyPrefix).mkUpgradeXml(upgradeXmlFiles,"AIS Upgrade Xml Files")
    val deployConfigurationFilesSteps: MultiStep =  new MultiStep("Deploy Configuration Files", List(deployIniMultiStep, deployXmlMultiStep, deployFileMultiStep,upgradeXmlMultiStep))

    val aisEPFactory = prefixedAISExecutionPlanFactory("Executions/AIS_ExecutionPlans",Path("ais"))
    // The execution plans receive the decrypt function and the already-built rootProperties
    // explicitly, instead of building their own reader.
    val aisEPSteps: MultiStep = aisEPFactory.mkRunExecutionPlanSteps(AES.getInstance.Decrypt)(rootProperties)

    val aisManifestSteps: Step = prefixedAISDeployManifestFilesFactory("Manifest",aisPropertyPrefix).mkDeployManifestSteps(name = "AIS Deploy Manifest Files")
    // The AIS order is: set config files, delete APKs, deploy APKs, deploy objects, Java
    // solutions, Java updates, deploy configuration files, the two AIS config updates, then
    // execution plans.
    val aisSteps = new MultiStep(
      "AIS Steps",
      List(setFilesMultiStep,
        deleteApkMultiStep,
        deployApkMultiStep,
        deployAisObjectsMultiStep,
        javaSolutionMultiStep,
        javaSolutionUpdateMultiStep,
        deployConfigurationFilesSteps,
        updateAisConfig,
        updateAisExternalConfig,
        aisEPSteps))

    // The APF deploy step is the only RCM step that is always present. It gets db-common's
    // properties and the isDbTypeDefined flag.
    val deployApfMultiStep: MultiStep =  PrefixedRcmStepsFactory("RCM_Repository",Path("rcm")).mkDeployApfForVendorTask(dbCommonProperties.dbCommonDBProperties)(isDbTypeDefined)
    val deployXMLFilesMultiStep: MultiStep = new PrefixedRcmStepsFactory("RCM_VFS/app_gui_items",Path("rcm")).mkDeployDisplayConfigFilesSteps(aisProperties)
    val deployAppGuiItemMultiStep: MultiStep = PrefixedRcmStepsFactory("RCM_VFS/app_gui_items",Path("rcm")).mkDeployAppGuiItemMultiStep()
    // True when RCM_VFS is missing, when its app_gui_items folder is missing, or when that folder
    // has no entries. In each of those cases both GUI-item multi-steps are left out.
    val emptyApp_gui_items: Boolean = if (imageRootFolder/"RCM_VFS" exists)
      if (imageRootFolder/"RCM_VFS/app_gui_items" exists)
        (imageRootFolder / "RCM_VFS/app_gui_items").list.isEmpty
      else
        true
    else
      true
    val deployRCMPluginMultiStep: MultiStep = PrefixedRcmStepsFactory("RCM_Plugins",Path("rcm")).mkDeployRCMPluginMultiStep("plugins")
    val pluginsExist: Boolean =  (imageRootFolder/"RCM_Plugins" exists)
    // No plugin step is added when RCM_Plugins is missing or empty.
    val emptyRCM_Plugins: Boolean = if (pluginsExist)
      (imageRootFolder/"RCM_Plugins").list.isEmpty
    else
      true

    val rcmStepsList: List[MultiStep] = List(deployApfMultiStep)
    // The RCM list grows in stages: APF, then the GUI items, then the plugins, then the resource
    // strings, then both platform-list steps. For example, with no GUI items but with plugins
    // present, the result is APF, plugins, resource strings, install-only list and upgrade-only
    // list.
    var rcmStepsWithGuiItems: List[MultiStep] = if (emptyApp_gui_items) rcmStepsList
    else rcmStepsList ++ List(deployXMLFilesMultiStep, deployAppGuiItemMultiStep)

    var rcmStepsWithPlugins: List[MultiStep] = if (emptyRCM_Plugins) rcmStepsWithGuiItems
    else rcmStepsWithGuiItems ++ List(deployRCMPluginMultiStep)

    // Import resource strings
    val importResourceStringsMultiStep: MultiStep = PrefixedRcmStepsFactory("RCM_Resource_Strings",Path("rcm")).mkImportResourceStringsMultiStep()
    val rcmStepsWithImportResources = rcmStepsWithPlugins ++ List(importResourceStringsMultiStep)

    // Import Platform Lists
    val platformListsFactory = PrefixedRcmStepsFactory("RCM_Platform_Lists",Path("rcm"))
    // FreshInstall case
    val importPlatformListInstallStep: ConfigurableStep =  Step.installOnlyStep(platformListsFactory.mkImportPlatformListValuesSteps())
    // Upgrade case
    val importPlatformListUpgradeStep: ConfigurableStep =  Step.upgradeOnlyStep(platformListsFactory.mkImportPlatformListValuesSteps(isUpgrade = true))
    val rcmStepsWithImportPlatformLists = rcmStepsWithImportResources ++ List(importPlatformListInstallStep,importPlatformListUpgradeStep)

    val rcmSteps = new MultiStep("RCM Steps", rcmStepsWithImportPlatformLists)
    // db scripts steps
    val dbScriptsExist = (imageRootFolder/DBScripts).exists && (cfg.installConfiguration.imageFolder/DBScripts/"Infrastructure/bin").exists
    // True only when the DB scripts folder and its Infrastructure/bin both exist and
    // Infrastructure holds a file ending in ".env", in any case. The rest of this section depends
    // on it.
    val envParamsFile :Boolean = if (dbScriptsExist) {
      new File(imageRootFolder, DBScripts+"/Infrastructure").list()
        .exists(_.toLowerCase.endsWith(".env"))
    } else {
      false
    }

    // This is a def, so it is built only when dbScripsSteps picks it.
    def dbScripsDbTypeDefinedSteps: MultiStep = {

      if (envParamsFile) {
        case class SingalDbScriptEntry(batchControlName: String, prefixProp: String)
        case class DbScriptEntry(batchControlName: String, prefix: String, prefixProp: String)
        case class SQLScriptSteps(genStep: Step, executeStep: SingleStep)
        def dbScriptDBGenerator(propsPrefix:Path) = prefixedDBFactory(DBScripts)(propsPrefix)

        // Populate db_script env files
        val envFileAndStep =
          // The first .env name that is found only confirms that one exists; the name is not used.
          // mkSetDBScriptEnvFile uses db-common's type and the Encrypt function, and returns a
          // list of ((env file, populate step), env postfix).
          new File(imageRootFolder, DBScripts+"/Infrastructure").list()
          .find(_.toLowerCase.endsWith(".env"))
          .map(s => {
            installerFactory.mkSetDBScriptEnvFile(dbCommonProperties.dbCommonDBProperties.dbType,AES.getInstance().Encrypt)
          })

        // get relies on envParamsFile having already found an .env file in this same
        // Infrastructure folder, so the Option is defined here.
        val populateEnvFiles = new MultiStep("Populate Env Files", envFileAndStep.get.map(_._1._2))

        // take all db scripts
        val dbScripts = (cfg.installConfiguration.imageFolder / DBScripts / "Infrastructure/bin")
          .list().collect{case s if s.toLowerCase.endsWith(".sh") => s.substring(0,s.length-3)
          // Each .sh or .bat name loses its extension. The result is sorted and duplicates are
          // removed, so "init.sh" and "init.bat" give one "init". Other files are ignored. The
          // extension check ignores case, but the base name keeps its original case.
          case s if s.toLowerCase.endsWith(".bat") => s.substring(0,s.length-4)}.sorted.distinct

        // A script with a plain property db_script.<name> gets one entry. The property value is
        // its DB property path, and its env postfix is "".
        val dbScriptsProperties = prefixedInstallerProps(Path("db_script"))
        // db scripts configured by a single property
        val scriptFiles = dbScripts.flatMap{f =>
          dbScriptsProperties.propReader.propOpt(f).map(f -> _)
        }.toList.map{ case (batchControlName, prefixProp) => SingalDbScriptEntry(batchControlName, prefixProp)}

        // Each child section under db_script is taken as a script name, and each of its local
        // properties gives a (script, env postfix, DB property path) triple.
        val dbScriptsEnvList = for ((batchFileName, propReader) <- dbScriptsProperties.propReader.childReaders) yield
          for ((prefix, locProps) <- propReader.localProps) yield (batchFileName, prefix, locProps.value)

        val dbScriptsEnvFlatList = dbScriptsEnvList.flatten

        // The single-property entries and the per-env entries are merged and sorted by script
        // name. sortBy is stable, so for the same script the single entry stays ahead of its env
        // entries.
        val fullScriptsList: List[DbScriptEntry] = {
          (scriptFiles.map(e => (e.batchControlName, "", e.prefixProp)) ++ dbScriptsEnvFlatList.toList).map{case (a, b, c) => DbScriptEntry(a, b, c)}
        }.sortBy(_.batchControlName)

        // Each script entry is joined with every env file that has the same postfix. An entry
        // whose postfix matches no env file produces no steps. The output is named
        // <script>[_<postfix>].sql in the work folder; for example, "init" with postfix "qa"
        // writes init_qa.sql.
        val genAndExeSql: List[SQLScriptSteps] = for {
          (batchFile, envPostFix, dbPath) <- fullScriptsList.map(e => (e.batchControlName, e.prefix, e.prefixProp))
          ((envFile, _), envPostFix1) <- envFileAndStep.get
          if envPostFix == envPostFix1
        } yield {
          val db = dbScriptDBGenerator(Path.parse(dbPath))
          val bldr = db.newGenSQLScriptStepBuilder
            .withScript(batchFile)
            .withEnvFile(envFile)
            .withDest(new File(getWorkFolder,
              batchFile+{if (envPostFix1=="") "" else "_" + envPostFix1} +".sql"))
          // Scripts whose name contains "usersAndRoles" are built with buildNew and all other
          // scripts with build. Both return the generated SQL file and the step that writes it.
          val (sqlFile,genStep) = if (batchFile.contains("usersAndRoles"))
            bldr.buildNew
          else
            bldr.build
          // The executor is pointed at the exact file the paired generator produces.
          SQLScriptSteps(genStep, db.newSqlExecutorStepBuilder.withAbsFile(sqlFile).build)
        }

        // The generation steps are grouped into one multi-step and the execution steps into a
        // second, which follows it in the parent list.
        val generators = new MultiStep("Generate Db Scripts", genAndExeSql.toList.map(_.genStep))
        val executors = new MultiStep("Execute Db Scripts", genAndExeSql.toList.map(_.executeStep))

        // Populating the env files comes first, ahead of the generators that read those env files
        // through withEnvFile.
        new MultiStep("DB Scripts Steps", List(populateEnvFiles, generators, executors))
      }else{
        // when env params file missing  - ignore db scripts steps
        new MultiStep("Dummy", Nil)
      }
    }

    // An empty placeholder marked unresolved. Its preProcessCommand raises an error through
    // sys.error, and the postfix tells the user to set db-common.type.
    def dbScripsDbTypeNotDefinedSteps  = {

      new MultiStep("DB Scripts Steps", List.empty) {
        override val preProcessCommand = () => sys
          .error("Failed evaluating task 'DB Scripts Steps'. Cannot execute unresolved task. Please  specify <db-common.type> in order to resolve all DB Scripts Steps.")
        override val isUnresolved = true
        override val postfixName = " [Unresolved]. Please  specify <db-common.type> in order to resolve all DB Scripts Steps"
      }
    }

    // There are three cases. If db-common.type is defined, the real steps are used, which still
    // fall back to "Dummy" when there is no .env file. If the type is missing but an env file
    // exists, the unresolved placeholder is used. Otherwise an empty "Dummy" step is used.
    val dbScripsSteps: MultiStep = {

      if(isDbTypeDefined){
        dbScripsDbTypeDefinedSteps
      }else if(envParamsFile){
        dbScripsDbTypeNotDefinedSteps
      }else{
        new MultiStep("Dummy", Nil)
      }
    }

    // Tableau
    val avaDataSourceFiles: (List[installerFactory.DataSourceFileHandler], Boolean) = installerFactory.collectDataSourceFiles(prefixedTableauGeneralFactory("/AVA_Datasources",Path("ava"))
    )

    // The Boolean returned with the handlers picks the variant. The steps are the same in both,
    // but when it is false they are wrapped as unresolved, with an error raised in
    // preProcessCommand.
    val publishTableauDataSourcesStep: MultiStep = if (avaDataSourceFiles._2) {
      MultiStep("Publish Data Sources",
        avaDataSourceFiles._1.map(_.handleDataSourceFile(true)))
    }
    else{
      new MultiStep("Publish Data Sources",
        avaDataSourceFiles._1.map(_.handleDataSourceFile(true))) {
        override val preProcessCommand = () => sys
          .error("Failed evaluating task 'Publish Data Sources'. Cannot execute task with unresolved steps.")
        override val isUnresolved = true
        override val postfixName = " [Unresolved]. Please Specify DB type for each one of the data source connections"
      }
    }

    // The workbook step is built by installerFactory itself and is always added after the data
    // sources.
    val publishTableauWorkbooksStep: MultiStep =  installerFactory.mkPublishTableauWorkbookMultiStep(true)

    val avaSteps = MultiStep("AVA Steps", List(publishTableauDataSourcesStep,
      publishTableauWorkbooksStep))

    // Graph-DB scripts steps
    val graphDBScriptsExist = (imageRootFolder/GraphDBScripts).exists && (cfg.installConfiguration.imageFolder/GraphDBScripts/"Infrastructure/bin").exists
    // The same check as for the relational scripts, applied to the graph DB scripts folder.
    val graphEnvParamsFile :Boolean = if (graphDBScriptsExist) {
      new File(imageRootFolder, GraphDBScripts+"/Infrastructure").list()
        .exists(_.toLowerCase.endsWith(".env"))
    } else {
      false
    }

    // Mirrors the relational DB branch. It uses the graph-common type, the graph_db_script
    // property section, and passes GraphDBScripts to mkSetDBScriptEnvFile.
    def graphDBScripsDbTypeDefinedSteps: MultiStep = {

      if (graphEnvParamsFile) {
        case class GraphSingalDbScriptEntry(batchControlName: String, prefixProp: String)
        case class GraphDbScriptEntry(batchControlName: String, prefix: String, prefixProp: String)
        case class GraphScriptSteps(genStep: Step, executeStep: SingleStep)
        def graphDBScriptDBGenerator(propsPrefix:Path) = prefixedDBFactory(GraphDBScripts)(propsPrefix)

        // Populate db_script env files
        val graphEnvFileAndStep: Option[List[((File, SingleStep), String)]] =
          new File(imageRootFolder, GraphDBScripts + "/Infrastructure").list()
            .find(_.toLowerCase.endsWith(".env"))
            .map(s => {
              installerFactory.mkSetDBScriptEnvFile(graphDBProperties.dbCommonDBProperties.dbType, AES.getInstance().Encrypt,
                GraphDBScripts)
            })

        // get is defined here because graphEnvParamsFile already found a .env file in this same
        // folder.
        val graphPopulateEnvFiles = new MultiStep("Populate graph Env Files", graphEnvFileAndStep.get.map(_._1._2))

        // take all grpah db scripts
        val graphDBScripts = (cfg.installConfiguration.imageFolder / GraphDBScripts / "Infrastructure/bin")
          .list().collect { case s if s.toLowerCase.endsWith(".sh") => s.substring(0, s.length - 3)
        case s if s.toLowerCase.endsWith(".bat") => s.substring(0, s.length - 4)
        }.sorted.distinct

        val graphDBScriptsProperties = prefixedInstallerProps(Path("graph_db_script"))
        // db scripts configured by a single property
        val graphScriptFiles = graphDBScripts.flatMap { f =>
          graphDBScriptsProperties.propReader.propOpt(f).map(f -> _)
        }.toList.map { case (batchControlName, prefixProp) => GraphSingalDbScriptEntry(batchControlName, prefixProp) }

        val graphDBScriptsEnvList = for ((batchFileName, propReader) <- graphDBScriptsProperties.propReader.childReaders) yield
          for ((prefix, locProps) <- propReader.localProps) yield (batchFileName, prefix, locProps.value)

        val graphDBScriptsEnvFlatList = graphDBScriptsEnvList.flatten

        val graphFullScriptsList: List[GraphDbScriptEntry] = {
          (graphScriptFiles.map(e => (e.batchControlName, "", e.prefixProp)) ++graphDBScriptsEnvFlatList.toList).map { case (a, b, c) => GraphDbScriptEntry(a, b, c) }
        }.sortBy(_.batchControlName)

        // Tigergraph targets produce ".gsql" files and every other type produces ".sql"; for
        // example, "schema" with postfix "dev" on Tigergraph writes schema_dev.gsql.
        var graphDBExt : String  = ".sql"
        if(graphDBProperties.dbCommonDBProperties.dbType == DBTypeProp.Tigergraph){
          graphDBExt = ".gsql"
        }
        val genAndExeGraphsql: List[GraphScriptSteps] = for {
          (batchFile, envPostFix, dbPath) <- graphFullScriptsList.map(e => (e.batchControlName, e.prefix, e.prefixProp))
          ((envFile, _), envPostFix1) <- graphEnvFileAndStep.get
          if envPostFix == envPostFix1
        } yield {
          val db = graphDBScriptDBGenerator(Path.parse(dbPath))
          val bldr = db.newGenSQLScriptStepBuilder
            .withScript(batchFile)
            .withEnvFile(envFile)
            .withDest(new File(getWorkFolder,
              batchFile + { if (envPostFix1 == "") "" else "_" + envPostFix1 } + graphDBExt))
          // As in the relational branch, scripts whose name contains "usersAndRoles" go through
          // buildNew.
          val (gsqlFile,genStep) = if (batchFile.contains("usersAndRoles")) {
            bldr.buildNew
          }else
            bldr.build
          GraphScriptSteps(genStep, db.newSqlExecutorStepBuilder.withAbsFile(gsqlFile).build)
        }

        val graphGenerators = new MultiStep("Generate graph Db Scripts", genAndExeGraphsql.toList.map(_.genStep))
        val graphExecutors = new MultiStep("Execute graph Db Scripts", genAndExeGraphsql.toList.map(_.executeStep))

        new MultiStep("Graph-DB Scripts Steps", List(graphPopulateEnvFiles, graphGenerators, graphExecutors))
      } else {
        // when env params file missing  - ignore db scripts steps
        new MultiStep("Dummy", Nil)
      }
    }

    // An unresolved placeholder for the graph DB scripts, which asks for graph-common.conf
    // properties.
    def graphDBScripsDbTypeNotDefinedSteps = {

      new MultiStep("Graph-DB Scripts Steps", List.empty) {
        override val preProcessCommand = () => sys
          .error("Failed evaluating task 'Graph-DB Scripts Steps'. Cannot execute unresolved task. Please specify properties in graph-common.conf in order to resolve Graph-DB Scripts Steps.")
        override val isUnresolved = true
        override val postfixName = " [Unresolved]. Please specify properties in graph-common.conf in order to resolve Graph-DB Scripts Steps"
      }
    }

    // Uses the same three cases as dbScripsSteps, based on the graph DB type and the graph env
    // file.
    val graphDBScripsSteps: MultiStep = {

      if(isGraphDbTypeDefined){
        graphDBScripsDbTypeDefinedSteps
      }else if(graphEnvParamsFile){
        graphDBScripsDbTypeNotDefinedSteps
      }else{
        new MultiStep("Dummy", Nil)
      }
    }

    // Kafka topic creation steps
    val kafkaTopicCreationMultiStep = {
      // With no Kafka brokers configured, an empty "Dummy" step is used and no topics are created.
      if(kafkaProperties.kafkaBrokers.isEmpty) {
        new MultiStep("Dummy", Nil)
      } else {
          val kafkaFactoryUtil: KafkaUtil = kafkaUtil(kafkaProperties)
          val kafkaTopicCreationStep = kafkaFactoryUtil.createTopics
          new MultiStep("Kafka Topic Creation Steps", List(kafkaTopicCreationStep))
      }
    }

    // Debezium Connector deploy step
    val debeziumConnectorExist = (imageRootFolder/DebeziumConnectors).exists
    // The Debezium upload step is added only when the image has a Debezium connectors folder.
    val uploadDebeziumConnectorMultiStep = {
      if(debeziumConnectorExist){
          val debeziumConnectorFactoryUtil: DebeziumConnectorHandler = debeziumUtil("Debezium_Connectors",debeziumPrefix)
          val debeziumConnectorStep = debeziumConnectorFactoryUtil.uploadDebeziumConnector
          new MultiStep("Debezium Connector Step", List(debeziumConnectorStep))
      } else {
        new MultiStep("Dummy", Nil)
      }
    }


    // Each section gets a default rank of 100000 plus its list index, so by default the order is:
    // DB scripts at 100000, AIS at 100001, RCM, AVA, Kafka, Debezium, and graph DB scripts at
    // 100006.
    val mainSteps : List[(MultiStep, Int)] = List(dbScripsSteps,aisSteps,rcmSteps,avaSteps,kafkaTopicCreationMultiStep,uploadDebeziumConnectorMultiStep,graphDBScripsSteps)
      .zip(Stream.from(100000))
    //steps Order from config file
    val stepsOrder = prefixedInstallerProps(Path("stepsOrder"))
    // create step order mapping
    val sortedSteps = mainSteps.map(x => {
      // The key is the step name with spaces turned into underscores. For example,
      // stepsOrder.RCM_Steps = 1 moves "RCM Steps" ahead of every default rank. A value that is
      // not an integer makes toInt throw. Every "Dummy" step shares the key "Dummy". Equal ranks
      // keep their list order, because sortBy is stable.
      val number = stepsOrder.propReader.props.localProp(x._1.name.replace(" ","_")) match {
        case None => x._2
        case Some(value) => value.value.toInt
      }
      (number, x)
    }).sortBy(_._1).map(_._2._1)

    // The root multi-step is named by header from ValbedexInstallerConstants.
    new MultiStep(header, sortedSteps)
  }
}

/**
 * The entry point gets the installer type as a type parameter, along with header, executable and
 * the manifest version. The patch-installer support is mixed in here, and the logger is created
 * only when first used.
 */
object ValbedexInstaller extends MainInstallerProviderByReflection[ValbedexInstaller](header,executable,manifestVersion.version) with GenericPatchInstallerSupport{
  lazy val logger = LoggerFactory.getLogger(getClass)
}


trait GenericPatchInstallerSupport extends CLIInfraInstaller{
  /**
   * Builds a fresh installer for the given configuration. Both implicit parameters are passed
   * explicitly, taking processLauncher and rcmVersionGetter from the enclosing scope.
   */
  def getPatchInstallerProvider(cfg:InstallerConfiguration):InstallerProvider = new ValbedexInstaller(cfg)(processLauncher, rcmVersionGetter)
}

/**
 * The version is read from the "Valbedex Generic Installer" section of the manifest in the jar
 * that holds this class.
 */
object manifestVersion {
  /**
   * The object's class file is found through its own class. The simple name of a Scala object
   * carries a "$", so the lookup is for "manifestVersion$.class".
   */
  val className = getClass.getSimpleName + ".class"
  val classPath = getClass.getResource(className).toString
  val version: String = {
    if (classPath.startsWith("jar")) {
      // Keeps everything up to the last "!" of the jar URL and appends the manifest path. For
      // example, "jar:file:/opt/app.jar!/com/.../manifestVersion$.class" becomes
      // "jar:file:/opt/app.jar!/META-INF/MANIFEST.MF".
      val manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
        "/META-INF/MANIFEST.MF"
      // The manifest stream is opened inside Control.using, and the version is taken from the
      // section's "Version" attribute.
      Control.using(new URL(manifestPath).openStream()) {
        strm =>
          val m = new Manifest(strm)
          val genericInstallerManifest = m.getAttributes("Valbedex Generic Installer")
          val ver = genericInstallerManifest.getValue("Version")
          // A missing Version attribute gives an empty string, and so does running from a class
          // file outside a jar.
          if (ver == null) "" else ver
      }
    }else{""}
  }
}
