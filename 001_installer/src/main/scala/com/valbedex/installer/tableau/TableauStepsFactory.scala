/*
 * Builds installer steps that publish Tableau datasources and workbooks to a server. A general
 * factory ties a resource folder name and a properties prefix to an image folder, a work folder
 * and Tableau connection properties. Its datasource builder collects an input file and a
 * destination file, then yields a controlled step that rewrites a .tds/.tdsx file with database
 * connection details, publishes the rewritten copy and updates each connection on the server. The
 * workbook subclass finds .twb/.twbx files under the image folder and wraps one publish step per
 * file in a MultiStep. Steps come from the mixed-in task controller, so the trait needs the
 * providers named in its self type.
 */
package com.valbedex.installer.tableau

import java.io.File

import com.valbedex.bs.tableau.{TableauClient, TableauDataSourceModifier, TableauDataSourceType}
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits.RichFileOps
import com.valbedex.installer.config.{ConfigProvider, FilesHandler, PropertyValue}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.db.{DBPropertiesProvider, DBTypeProp}
import com.valbedex.installer.step.{AssertionResult, Assertions, MultiStep, SingleStep}
import com.valbedex.installer.taskcontrol.WithTaskControl
import org.apache.commons.io.FilenameUtils

import scala.util.Try

/**
  * Supply steps of tableau
  */
trait TableauStepsFactory {this: TableauPropertiesProvider
                                                    with ConfigProvider
                                                    with WithTaskControl
                                                    with DBPropertiesProvider =>


  /**
   * Everything built here reads Tableau settings from the props resolved once for propsPrefix, and
   * resolves files against imageDir and workDir.
   */
  class PrefixedTableauGeneralFactory(dir: String, propsPrefix: Path) extends ExceptionHandling {
    val props: TableauProperties = prefixedTableauProps(propsPrefix)
    val imageDir = new File(imageRootFolder, dir) // folder of resources in installation
    val workDir = new File(getWorkFolder, dir) // folder of resources as a staging are - files from image dir will be eventually moved here (in middle of possible copy or modify process)

    def outer: TableauStepsFactory with TableauPropertiesProvider with ConfigProvider with WithTaskControl = TableauStepsFactory.this

    class DataSourceFileStepBuilder(connectionsProperties: Map[String, PropertyValue], project: String, dataSourceName: String, overwrite: Boolean) {
      /**
       * Both files start as null and must be set through the builder's setters before complete or
       * build is called.
       */
      private case class Params(inpFile: File = null, destFile: File = null, stepName: String = "") {
        def complete: Params = {
          require(inpFile != null)
          require(destFile != null)
          if (stepName.isEmpty) {
            // A missing name is derived from destFile's path relative to workDir; the recursive
            // complete then returns at once because stepName is no longer empty.
            copy(stepName = s"Publish datasource: ${FilesHandler.getRelativePath(workDir, destFile)}").complete
          }
          else this
        }

        def build: (File, SingleStep) = {
          // A stable val is needed so the path-dependent type taskCtl.ControlledStep can be named.
          val taskCtl = taskController
          val res = new taskCtl.ControlledStep with Assertions {
            override def doExecute(): Unit = {
              // Resolves the DB connection properties referenced by the given property value
              def getDataBaseProperties(propertyValue: PropertyValue, connectionName: String): Map[String, String] = {
                // The property value is parsed as a properties path, and the DB settings under
                // that prefix give host, port, user and so on.
                val dbProperties = prefixedDbProps(Path.parse(propertyValue.value))
                // The key "server" holds the connection name from the map, not a host; the actual
                // host goes under "realServer".
                val dbCommonProperties: Map[String, String] = Map(
                  "server" -> connectionName,
                  "username" -> dbProperties.user,
                  "password" -> dbProperties.password
                ) ++ (if (dbProperties.schemaName.nonEmpty) Seq("schema" -> dbProperties.schemaName) else Nil)

                // For Oracle, host and port are kept apart, e.g. host db1 and port 1521 give
                // realServer "db1" and port "1521". For other types they merge, e.g. "db1,1433",
                // and no "port" key is added.
                val dbUniqueProperties: Map[String, String] = if (dbProperties.dbTypeName == DBTypeProp.Oracle) {
                  Map("realServer" -> dbProperties.host) ++
                    (if (dbProperties.isServiceName) Seq("service" -> dbProperties.serviceName) else Nil) ++
                    (if (dbProperties.port.nonEmpty) Seq("port" -> dbProperties.port) else Nil)
                } else {
                  Map("realServer" -> (if (dbProperties.port.isEmpty) dbProperties.host else s"${dbProperties.host},${dbProperties.port}")) ++
                    (if (dbProperties.dbName.nonEmpty) Seq("dbname" -> dbProperties.dbName) else Nil)
                }
                dbCommonProperties ++ dbUniqueProperties
              }

              TryDecorator(Try {
                // The parent folder of the destination is created first so the rewritten
                // datasource can be written there.
                Option(destFile.getParentFile).foreach { parent =>
                  TryDecorator(Try(parent.mkdirs())).decorate(s"Failed creating work directory $parent.").get
                }

                val resolvedConnectionProperties = connectionsProperties.map { connectionProperty =>
                  connectionProperty._1 -> getDataBaseProperties(connectionProperty._2, connectionProperty._1)
                }

                val xmlModifier = new TableauDataSourceModifier(resolvedConnectionProperties)
                val extension = FilenameUtils.getExtension(inpFile.getCanonicalPath)
                // Only tds and tdsx are accepted, case-insensitively; any other extension throws,
                // and the outer decorate adds the publish failure message.
                val ext = extension.toLowerCase match {
                  case "tds" => TableauDataSourceType.tds
                  case "tdsx" => TableauDataSourceType.tdsx
                  case _ => throw new Exception("Invalid datasource file. Extension should be tds or tdsx.")
                }
                TryDecorator(Try {
                  // Reads inpFile and writes the modified copy to destFile; the input file is left
                  // in place.
                  xmlModifier.updateDataSource(inpFile.getCanonicalPath, destFile.getCanonicalPath, ext)
                }).decorate(s"Failed updating datasource file: ${destFile.getCanonicalPath}.").get

                val sslParam = props.sslParams
                val client = new TableauClient(
                  props.user, props.password,
                  props.site,
                  props.url,
                  props.connectionTimeout,
                  props.readTimeout,
                  trustedCertificates = sslParam.trustedCertificates,
                  trustedCertificatesPassword = sslParam.trustedCertificatesPassword,
                  trustedCertificatesType = sslParam.trustedCertificatesType)
                TryDecorator(Try {
                  // The rewritten destination file is published, not the original input.
                  client.publishDataSourceFlow(project, new File(destFile.getCanonicalPath), overwrite)
                }).decorate(s"Failed to publish AVA datasource: ${destFile.getCanonicalPath}.").get

                // After publishing, each connection is updated by name on the server. Username and
                // password are always present, while port is passed only when the Oracle branch
                // added it and is otherwise an empty string.
                for ((connection, connectionProperties) <- resolvedConnectionProperties) {
                  TryDecorator(Try {
                    client.updateDataSourceConnectionFlow(project, dataSourceName, connection,
                      connectionProperties("realServer"),
                      if (connectionProperties.contains("port")) connectionProperties("port") else "",
                      if (connectionProperties.contains("username")) connectionProperties("username") else "",
                      if (connectionProperties.contains("password")) connectionProperties("password") else "")
                  }).decorate(s"Failed to update connection '$connection' in datasource: '$dataSourceName'").get
                }
              }).decorate(s"Failed to publish AVA datasource: ${destFile.getCanonicalPath}.").get
            }

            // Fails the step before execution if the input datasource path is not valid.
            override def preCondition: AssertionResult = assertValidPath(inpFile) // File to modify should exist

            // No recovery is defined, so any failure from doExecute propagates.
            override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

            // Combining the server URL with the destination path relative to workDir keeps ids
            // distinct across servers and files.
            override def uniqueIdentifier: String = props.url + ":" + FilesHandler.getRelativePath(workDir, destFile)

            override def name: String = stepName
          }

          (destFile, res)
        }
      }

      /**
       * Mutable builder state; each setter may be called only once, enforced by its require on a
       * null field.
       */
      private var params = Params()

      /**
       * A relative file is resolved under imageDir, and the recursive call then takes the absolute
       * branch.
       */
      def withInputFile(f: File): DataSourceFileStepBuilder = {
        require(f != null)
        require(params.inpFile == null)

        if (f.isAbsolute) {
          params = params.copy(inpFile = f)
          this
        }
        else withInputFile(imageDir / f.getPath)
      }

      /**
       * A relative destination is resolved under workDir and made canonical before being stored.
       */
      def withDestinationFile(f: File): DataSourceFileStepBuilder = {
        require(f != null)
        require(params.destFile == null)

        if (f.isAbsolute) {
          params = params.copy(destFile = f)
          this
        }
        else withDestinationFile((workDir / f.getPath).getCanonicalFile)
      }

      /**
       * Mirrors one relative path into both folders, e.g. "ds/a.tds" reads imageDir/ds/a.tds and
       * writes workDir/ds/a.tds.
       */
      def withRelativePath(f: File) = {
        require(f != null)
        require(!f.isAbsolute)

        withInputFile(f)
          .withDestinationFile(f)
      }

      /**
       * Throws if either file is unset, because complete requires both.
       */
      def destFile: File = params.complete.destFile

      /**
       * Each call creates a new step and returns it paired with its destination file.
       */
      def build = params.complete.build
    }

    def newDataSourceFileStepBuilder(connectionsProperties: Map[String, PropertyValue], project: String, dataSourceName: String, overwrite: Boolean) = new DataSourceFileStepBuilder(connectionsProperties, project, dataSourceName, overwrite)

  }

  def prefixedTableauGeneralFactory(dir: String, propsPrefix: Path) = {
    new PrefixedTableauGeneralFactory(dir, propsPrefix)
  }


  /**
    * Container containing all steps factories which depends on some properties prefix path.
    * Basically, the use need to call only methods of this object in order to obtain the required steps.
    */
  class PrefixedTableaPublishWorkbookFactory(dir: String, propsPrefix: Path) extends PrefixedTableauGeneralFactory(dir, propsPrefix) {


    /**
      * Build step which publish tableau workbook to server
      *
      * @param workbookPath workbook file path to publish
      * @param overwrite    should overwrite
      */
    def mkPublishTableauWorkbookStep(workbookPath: String, overwrite: Boolean, tabbed: Boolean): SingleStep = {
      // Kept in a val so the path-dependent ControlledStep type can be used.
      val taskCtl = taskController
      new taskCtl.ControlledStep with Assertions {
        override def doExecute(): Unit = TryDecorator(Try {
          val sslParam = props.sslParams
          val client = new TableauClient(
            props.user, props.password,
            props.site,
            props.url,
            props.connectionTimeout,
            props.readTimeout,
            trustedCertificates = sslParam.trustedCertificates,
            trustedCertificatesPassword = sslParam.trustedCertificatesPassword,
            trustedCertificatesType = sslParam.trustedCertificatesType)
          // The project is the workbook's parent folder name, e.g. .../Sales/q1.twb publishes to
          // project "Sales".
          val projectName = new File(workbookPath).getParentFile.getName
          client.publishWorkBookFlow(projectName, new File(workbookPath), overwrite, tabbed)
        }
        ).decorate(s"Failed to publish AVA workbook: $workbookPath").get

        override def preCondition: AssertionResult = assertValidPath(workbookPath)

        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        // Ids pair the server URL with the full workbook path, unlike the datasource step, which
        // uses a relative path.
        override def uniqueIdentifier: String = props.url + ":" + workbookPath

        // The display name shows the path relative to imageDir, while execution uses the absolute
        // path.
        override def name: String = s"Publish workbook: ${FilesHandler.getRelativePath(imageDir, new File(workbookPath))}"
      }
    }

    /**
      * Build step containing step publish tableau workbook for each workbook file under specific root folder
      *
      * @param workbookTabbedProperty should workbook be tabbed
      * @param overwrite              should overwrite
      * @param name                   step name
      */
    def mkPublishTableauWorkbookSteps(workbookTabbedProperty: Map[String, Map[String, Boolean]], overwrite: Boolean, name: String = "Publish Workbooks"): MultiStep = {
      // Extensions are matched case-insensitively, and files are sorted by lowercase name so the
      // step order does not depend on file system listing order.
      val files = FilesHandler.recursiveListFiles(imageDir, f => f.extension.toLowerCase == "twb" || f.extension.toLowerCase == "twbx").sortBy(_.getName.toLowerCase)
      val steps = files.map { f =>
        val projectName = f.getParentFile.getName
        val workbookName = FilenameUtils.getBaseName(f.getName)
        // The tabbed flag is looked up by project folder, then by workbook base name. For example,
        // Sales/q1.twbx uses the entry ("Sales")("q1"), and a missing project or workbook defaults
        // to not tabbed.
        val isTabbed = if (workbookTabbedProperty.contains(projectName) && workbookTabbedProperty(projectName).contains(workbookName))
          workbookTabbedProperty(projectName)(workbookName)
        else
          false

        mkPublishTableauWorkbookStep(f.getCanonicalPath, overwrite, isTabbed)
      }
      // Groups the per-file publish steps under one named step, in sorted order.
      new MultiStep(name, steps)
    }

  }

  def prefixedTableaPublishWorkbookFactory(dir: String, propsPrefix: Path) = {
    new PrefixedTableaPublishWorkbookFactory(dir, propsPrefix)
  }


}
