/*
 * Builds installer steps that run SQL files against a database and that generate SQL scripts with
 * an external utility. The trait needs DB properties, configuration and a task controller mixed
 * in. PrefixedDBFactory ties a subdirectory of the image and work roots to DB properties chosen by
 * a prefix, and hands out two builders. SqlExecutorStepBuilder wraps one SQL file in a controlled
 * step that may skip itself based on a JSON summary beside the file. GenSQLScriptStepBuilder
 * collects settings once each, fills defaults, and yields an install step, an upgrade step, or a
 * configurable step that picks between them by step mode.
 */
package com.valbedex.installer.db

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.common.StringUtils.compareVersion
import com.valbedex.installer.config.ConfigProvider
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.processlauncher.{ParametersList, SingleParameter}
import com.valbedex.installer.step._
import com.valbedex.installer.taskcontrol.WithTaskControl
import com.valbedex.installer.utils.{JsonParser, Oracle, PostgreSQL, SQLServer, Tigergraph}

import scala.util.Try

/**
 * The self-type lets the methods below use DB properties, the work and image folders, the task
 * controller and the process launcher without inheriting them.
 */
trait DBStepsFactory {
  this: DBPropertiesProvider with ConfigProvider with WithTaskControl =>

  def prefixedDBFactory(dir:String)(propsPrefix: Path) = new PrefixedDBFactory(dir)(propsPrefix)

  /**
   * Appends ".json" to the full canonical path, so /w/x/tables.sql maps to /w/x/tables.sql.json;
   * executor steps read this name and upgrade generation passes it as -summary.
   */
  private def getJsonFile(file: File): File = new File(s"${file.getCanonicalPath}.json")

  /**
   * Every path and DB setting used by the steps comes from dir and dbProps, so one instance serves
   * one prefixed database.
   */
  class PrefixedDBFactory(val dir:String, val dbProps:DBProperties) extends ExceptionHandling {

    /**
     * Curried secondary constructor that resolves the DB properties from the prefix.
     */
    def this(dir:String)(propsPrefix: Path) =
      this(dir, prefixedDbProps(propsPrefix))

    /**
     * Generation utilities, environment files and image-based SQL files are resolved under
     * imageDir; default outputs and the default env file go under workDir.
     */
    val imageDir = new File(imageRootFolder,dir)
    val workDir = new File(getWorkFolder,dir)

    def outer: DBStepsFactory with DBPropertiesProvider with ConfigProvider with WithTaskControl = DBStepsFactory.this

    def newGenSQLScriptStepBuilder = new GenSQLScriptStepBuilder

    def newSqlExecutorStepBuilder = new SqlExecutorStepBuilder

    def mkSQLExecutor(file: File): SingleStep = {
      newSqlExecutorStepBuilder.withImageBasedFile(file).build
    }

    /**
     * The builder returns a (dest, step) pair; only the step is kept here.
     */
    def mkGenSQLScript(batchFileNoExtension:String, dest: File, envFile:File, stepName: String = ""):ConfigurableStep = {
      newGenSQLScriptStepBuilder.withScript(batchFileNoExtension).withDest(dest).withEnvFile(envFile).named(stepName).build._2
    }

    /**
     * Exceptions from mkdirs are wrapped with the message and rethrown by get; a false return,
     * such as when the directory already exists, is ignored.
     */
    private def mkDirForTrgFile(trgFile: File): Unit = {
      (Try {
        trgFile.getParentFile.mkdirs()
      } decorate (s"failed creating directory '${trgFile.getParentFile}' (reuqired for file ${trgFile.getName}).")).get
    }

    def mkGenSQLScriptStep(batchFileNoExtension: String, dest: File, envFile: File, stepName: String = ""): SingleStep = {
      newGenSQLScriptStepBuilder.withScript(batchFileNoExtension).withDest(dest).withEnvFile(envFile).named(stepName).buildNew._2
    }

    def mkGenSQLUpgradeScriptStep(batchFileNoExtension: String, dest: File, envFile: File, stepName: String = ""): SingleStep = {
      newGenSQLScriptStepBuilder.withScript(batchFileNoExtension).withDest(dest).withEnvFile(envFile).named(stepName).buildUpgrade._2
    }

    /**
     * Each pair is (utility name, destination relative to imageDir); e.g. ("genTables",
     * "sql/tables.sql") generates imageDir/sql/tables.sql, and all steps share one env file under
     * imageDir/Infrastructure picked by database type.
     */
    def mkGenSQLScriptSteps(name: String, batchFiles: List[(String, String)]): MultiStep = {
      val envFileSelector =
        dbProps.dbUser.dbType match {
          case SQLServer => "mssql.env"
          case Oracle => "oracle.env"
          case PostgreSQL => "postgresql.env"
          case Tigergraph => "tigergraph.env"
        }

      val envFile = new File(s"$imageDir/Infrastructure", envFileSelector)

      val steps =
        for ((batchFileNoExtension, dest) <- batchFiles)
          yield mkGenSQLScript(batchFileNoExtension, new File(imageDir, dest), envFile)
      MultiStep(name, steps)
    }

    def mkSQLExecutors(name: String, orderedSqlFiles: List[File]): MultiStep = {
      val steps = orderedSqlFiles.map(mkSQLExecutor)
      MultiStep(name, steps)
    }

    /**
     * Same file name choice as mkGenSQLScriptSteps but under the work folder; used as the default
     * env file when a generation builder gets none.
     */
    private def getEnvWorkFile = {
      val envFileSelector =
        dbProps.dbUser.dbType match {
          case SQLServer => "mssql.env"
          case Oracle => "oracle.env"
          case PostgreSQL => "postgresql.env"
          case Tigergraph => "tigergraph.env"
        }
      new File(s"$getWorkFolder/$dir/Infrastructure", envFileSelector)
    }

    class SqlExecutorStepBuilder {

      /**
       * Null until exactly one of the with methods sets it.
       */
      var file : File = null

      /**
       * Takes a relative path and resolves it under imageDir, so "sql/a.sql" becomes
       * imageDir/sql/a.sql.
       */
      def withImageBasedFile(f:File):SqlExecutorStepBuilder = {
        require(!f.isAbsolute)
        withAbsFile(new File(imageDir, f.getPath))
      }

      def withAbsFile(f:File):SqlExecutorStepBuilder = {
        require(f.isAbsolute)
        // The file can be set only once per builder.
        require(file == null)
        file = f
        this
      }

      def build: SingleStep = {
        require(file != null)
        val summaryFile = getJsonFile(file)

        // the script is skipped when the summary shows the DB already at or above the CMI version
        lazy val needToExecute = if (summaryFile.exists) {
          val summaryMapping = JsonParser.getSummaryMapping(summaryFile)
          val lastCMIversion = summaryMapping.lastCMIversion
          val lastDBversion = summaryMapping.lastDBversion
          // With no recorded DB version the script runs; otherwise it runs only when the CMI
          // version compares higher. Being lazy, the summary is read the first time preCondition
          // or doExecute asks, not at build time.
          lastDBversion.map(compareVersion(lastCMIversion, _) > 0).getOrElse(true)
        } else {
          true
        }

        // A stable val is needed so the path-dependent type taskCtl.ControlledStep can be named.
        val taskCtl = taskController
        new taskCtl.ControlledStep with Assertions {
          def doExecute() = {
            (Try {
              if (needToExecute) {
                dbProps.dbUser.execSqlFile(file)
              }
            } decorate (s"failed executing SQL file '$file'.")).get
          }

          // When the script will be skipped, the file need not exist.
          def preCondition = {
            if(needToExecute){
              assertValidPath(file)
            }else{
              PassedAssertion
            }
          }

          def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

          // The identifier uses only the file name, so two files with the same name in different
          // folders share an identifier.
          def uniqueIdentifier: String = s"exec SQL file '${file.getName}'"

          def name: String = s"exec SQL file '${file.getName}'"
        }
      }
    }

    class GenSQLScriptStepBuilder {

      /**
       * All fields start null; the with and named methods fill each once and complete supplies
       * defaults.
       */
      private var params = Params(null, null, null, null)

      private case class Params(stepName:String, batchFileNoExtention: String, envFile: File, dest: File) {
        /**
         * Fills one missing field per recursive call: stepName becomes "", envFile the work env
         * file, dest workDir/<script>.sql. With only the script "genTables" set, dest ends as
         * workDir/genTables.sql.
         */
        def complete: Params = {
          if (stepName == null)
            copy(stepName = "").complete
          else if (envFile == null)
            copy(envFile = getEnvWorkFile).complete
          else if (dest == null)
            copy(dest = new File(workDir, s"$batchFileNoExtention.sql")).complete
          else {
            //validate
            require(batchFileNoExtention != null)
            require(dest != null)
            this
          }
        }

        /**
         * The install or upgrade variant is created only when get is called with a step config.
         */
        def build: ConfigurableStep = {
          new ConfigurableStep {
            def get(stepConfig: StepConfig): Option[Step] = {
              val singleStep =
                stepConfig.stepMode match {
                  case StepMode.Install => buildNew
                  case StepMode.Upgrade => buildUpgrade
                }

              Option(singleStep)
            }
          }
        }

        def buildNew: SingleStep = {
          // Generation utilities are always run from imageDir/Infrastructure/bin.
          val currentFolder: File = new File(imageDir, "Infrastructure/bin")
          val taskCtl = taskController
          new taskCtl.ControlledStep with Assertions {
            def doExecute() = {
              (Try {
                mkDirForTrgFile(dest)
                processLauncher.executeUtility(currentFolder, batchFileNoExtention, ParametersList.empty.appendString(s"-dbtype=${dbProps.dbType}").appendString(s"-env=${envFile.getCanonicalPath}").appendString(s"-out=${dest.getCanonicalPath}").appendString("-new"))
              } decorate (s"failed generating SQL file '$dest' from executable $batchFileNoExtention.")).get

            }

            // Checks both the platform-specific batch file and the env file.
            def preCondition = assertValidPath(new File(currentFolder, s"$batchFileNoExtention.${processLauncher.getBatchExtension}")) and assertValidPath(envFile)

            def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

            def uniqueIdentifier: String = name

            def name: String = {
              if (stepName.isEmpty)
                // With no step name, dest "tables.sql" gives "generate SQL file 'tables'"; replace
                // removes every ".sql" in the name, not only a trailing one.
                s"generate SQL file '${dest.getName.replace(".sql", "")}'"
              else
                stepName
            }
          }
        }

        def buildUpgrade: SingleStep = {
          val currentFolder: File = new File(imageDir, "Infrastructure/bin")
          val taskCtl = taskController
          new taskCtl.ControlledStep with Assertions {
              def doExecute() = {
                (Try {
                  mkDirForTrgFile(dest)
                  // The utility gets connection details so it can write the upgrade script and the
                  // JSON summary next to dest.
                  val commonParams =
                    ParametersList.empty.
                      appendString(s"-db=${dbProps.url}").
                      appendString(s"-dbtype=${dbProps.dbType}").
                      appendString(s"-user=${dbProps.dbUser.user}").
                      append(SingleParameter(s"-password=${dbProps.dbUser.password}",
                        hidden = true, customValue = "-password=**********")).
                      appendString(s"-env=${envFile.getCanonicalPath}").
                      appendString(s"-out=${dest.getCanonicalPath}").
                      appendString(s"-summary=${getJsonFile(dest).getCanonicalPath}").
                      appendString("-upgradeFallbackToNew")

                  val params =
                    // Oracle runs get no -catalog; every other type has the database name put in
                    // front of the shared parameters.
                    if (dbProps.dbType == DBTypeProp.Oracle) {
                      commonParams
                    } else {
                      commonParams.prependString(s"-catalog=${dbProps.dbUser.dbName}")
                    }

                  processLauncher.executeUtility(currentFolder,
                    batchFileNoExtention,
                    params)
                } decorate (s"failed generating SQL file '$dest' from executable $batchFileNoExtention.")).get

              }

              // Unlike the install variant, only the batch file is checked, not the env file.
              def preCondition = {
                assertValidPath(new File(currentFolder, s"$batchFileNoExtention.${processLauncher.getBatchExtension}"))
              }

            def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

              def uniqueIdentifier: String = name

              def name: String = {
                if (stepName.isEmpty)
                  s"generate SQL upgrade file '${dest.getName.replace(".sql", "")}'"
                else
                  stepName
              }
            }
        }
      }

      /**
       * Each setter, this one included, can be called at most once per builder; a second call
       * fails its require.
       */
      def named(n:String): GenSQLScriptStepBuilder = {
        require(params.stepName == null)
        params = params.copy(stepName = n)
        this
      }

      def withScript(f: String): GenSQLScriptStepBuilder = {
        require(params.batchFileNoExtention == null)
        params = params.copy(batchFileNoExtention = f)
        this
      }

      def withEnvFile(f: File): GenSQLScriptStepBuilder = {
        require(params.envFile == null)
        params = params.copy(envFile = f)
        this
      }

      def withDest(f: File): GenSQLScriptStepBuilder = {
        require(params.dest == null)
        params = params.copy(dest = f)
        this
      }

      /**
       * Returns the completed dest alongside the step so callers learn a defaulted output path.
       */
      def build = {
        val completed =  params.complete
        (completed.dest, completed.build)
      }

      def buildNew = {
        val completed =  params.complete
        (completed.dest, completed.buildNew)
      }

      def buildUpgrade = {
        val completed =  params.complete
        (completed.dest, completed.buildUpgrade)
      }
    }
  }
}
