/*
 * Builds an installer step that uploads Debezium connector JSON definitions to a REST endpoint.
 * The trait's self-type means a concrete object must also mix in DebeziumPropertiesProvider and
 * ConfigProvider. debeziumUtil creates a handler whose base class resolves the image and work
 * folders and the prefixed properties. The step picks the image's json files under the source DB
 * type's folder and substitutes environment variables. It writes each result to the work folder,
 * then sends it with PUT for overwrite files and POST for the rest.
 */
package com.valbedex.installer.debezium

import java.io.File
import java.nio.file.Paths

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits.RichFileOps
import com.valbedex.installer.config.FilesHandler.AbstractAnnotatedFile
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.config.{ConfigProvider, FilesHandler, FolderTypes}
import com.valbedex.installer.logging.InstallerLoggerProvider
import com.valbedex.installer.step.{PassedAssertion, _}
import com.valbedex.installer.utils.{FileUtils, RESTApiUtil}

import scala.util.Try

trait DebeziumConnectorFactory
{
  this: DebeziumPropertiesProvider with ConfigProvider =>

  /**
   * The inner class shares the trait's name; its fields are evaluated once, at construction, so
   * each handler keeps the properties and folders it was built with.
   */
  class DebeziumConnectorFactory(dir: String, propsPrefix: Path) extends ExceptionHandling
  {
    val imageDir: File = new File(imageRootFolder, dir)
    val workDir: File = new File(getWorkFolder, dir)
    val debeziumProp = prefixedDebeziumProps(propsPrefix)

  }

  def debeziumUtil(dir: String, propsPrefix: Path) = new DebeziumConnectorHandler(dir, propsPrefix)

  class DebeziumConnectorHandler(dir: String, propsPrefix: Path) extends DebeziumConnectorFactory(dir, propsPrefix)
  {
    //Assumption: If the file is located in the DB folder, then it is relevant to the source database type in question
    def fileLocatedInDBFolder(file: AbstractAnnotatedFile, imageDirPath: String): Boolean =
    {
      // Only these two folder types qualify, so json files elsewhere in the image are never
      // uploaded.
      val folders = List(FolderTypes.keepCurrent, FolderTypes.overwrite)
      // Match is case-insensitive on the canonical path prefix, e.g.
      // "<imageDir>/overwrite/<sourceDBType>/"; files from other DB type folders are skipped, and
      // all files when no DB type is set.
      debeziumProp.sourceDBType.nonEmpty &&
        folders.exists(folderType => file.canonicalPath.toLowerCase.startsWith(Paths.get(s"${imageDirPath}${File.separator}${folderType}${File.separator}${debeziumProp.sourceDBType}").toString.toLowerCase + File.separator))
    }


    def uploadDebeziumConnector(): SingleStep =
    {
      new SingleStep with Assertions {
        override def execute(context: Context): Unit =
        {

          // Everything runs inside one Try, so the first failing file stops the remaining uploads
          // and the decorated error is rethrown by get.
          Try
          {
            val restApiUtil = new RESTApiUtil()
            val envMap: scala.collection.mutable.Map[String, String] = debeziumProp.getDebeziumConnectorEnvVars()
            InstallerLoggerProvider.defaultLogger.info(s"Environment Variable Map: ${envMap.keys}")

            val filesHandler = new FilesHandler(false, imageDir)
            // Sorting by file name fixes the upload order, so a file named 01.json is sent before
            // 02.json, whichever folder holds it.
            val allFiles = filesHandler.getFiles(_.extension.toLowerCase == "json").sortBy(_.getFileName)
            allFiles.foreach(f =>
            {
              //Upload Debezium connector only if file located in the DB folder
              if (fileLocatedInDBFolder(f, filesHandler.path.toString))
              {
                // The same substituted text is used for the work-folder copy and the request body.
                val data = FileUtils.replaceEnvVars(f.canonicalFile, envMap)

                //Create the debezium connector file in the working dir
                FileUtils.createJSONFileInWorkFolder(workDir.getAbsolutePath(), f.getFileName, data)

                if (f.isOverwrite)
                {
                  restApiUtil.sendHttpPutRequest(debeziumProp.connectorEndpoint, data)
                }
                else
                {
                  restApiUtil.sendHttpPostRequest(debeziumProp.connectorEndpoint, data)
                }

              }
            })
          }.decorate(s"Failed uploading debezium connector to end-point: '${debeziumProp.connectorEndpoint}'").get
        }

        override def uniqueIdentifier: String = name

        override def name: String = "upload Debezium connector"

        // Returning None means the step gives no already-executed result.
        override def isStepExecuted: Option[AssertionResult] = None

        // With an empty recover and a precondition that always passes, the step always runs and
        // handles no failure itself.
        override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

        override def preCondition: AssertionResult = PassedAssertion
      }
    }
  }

}
