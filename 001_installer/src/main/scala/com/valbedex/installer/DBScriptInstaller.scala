/*
 * Builds command lines for an external database script utility and runs them through the implicit
 * ProcessLauncher. The companion's apply fills in defaults: the env file name comes from the
 * database type, and output files go under a folder named after that env file. create passes the
 * type, env file and output file. upgrade passes connection details with the password masked and,
 * for every type except Oracle, a catalog. Each call first copies the env file to a fresh
 * temporary file by calling envFile.
 */
package com.valbedex.installer

import com.valbedex.installer.common.EnumerationUtils
import com.valbedex.installer.processlauncher.{ParametersList, SingleParameter, ProcessLauncher}
import java.io.File
import com.valbedex.bs.utils.FileOpsImplicits._
import org.apache.commons.io.FilenameUtils

/**
 * Each value's string is what reaches the utility as the -dbtype argument and forms the default
 * env and output file names, e.g. PostgreSQL gives postgresql.env.
 */
object ValbedexDBType extends Enumeration with EnumerationUtils {
  type ValbedexDBType = Value
  val MSSQL:      Value = Value("mssql")
  val MSSQLSE:    Value = Value("mssqlse")
  val MSSQLEE:    Value = Value("mssqlee")
  val Oracle:     Value = Value("oracle")
  val DB2:        Value = Value("db2")
  val Sybase:     Value = Value("sybase")
  val PostgreSQL: Value = Value("postgresql")
  val Tigergraph: Value = Value("tigergraph")
}

import ValbedexDBType._

class DBScriptInstaller(val dbType: ValbedexDBType,
                        val binFolder: File,
                        val envFileFindAndReplace: Map[String, String],
                        val outFileGenerator: String => File,
                        val envFileRelativeFolder: String,
                        val envFileName: String)
                       (implicit val processLauncher: ProcessLauncher) {

  /**
   * Copies the env file to a new temporary file on every call, so each create or upgrade gets its
   * own copy, deleted when the program exits.
   */
  def envFile(): File = {
    val envFileFolder = new File(binFolder, envFileRelativeFolder)
    val originalEnvFile = new File(envFileFolder, envFileName)
    val newEnvFile = File.createTempFile("Valbedex", "SQL_EnvFile.txt")
    newEnvFile.deleteOnExit()
    originalEnvFile.copyFile(newEnvFile)
    if (envFileFindAndReplace.isEmpty) {

    }
    newEnvFile
  }
  def executeDb(params: ParametersList, executableNameNoExtension: String): Unit = {
    processLauncher.executeUtility(binFolder, executableNameNoExtension, params)
  }
  /**
   * outFileGenerator is called twice, once for the -out argument and once for the returned name,
   * so it must give the same path for the same executable name.
   */
  def create(executableNameNoExtension: String): (Unit, String) /* (execution result, output file name) */ = {
    (executeDb(ParametersList.empty
        .appendString(s"""-dbtype=$dbType""")
        .appendString(s"""-env="${envFile.getCanonicalPath}"""")
        .appendString(s"""-out="${outFileGenerator(executableNameNoExtension).getCanonicalPath}"""")
      , executableNameNoExtension), outFileGenerator(executableNameNoExtension).getCanonicalPath)
  }
  
  def upgrade(executableNameNoExtension: String, url: String, user: String, password: String, dbName: String): Unit = {
    val commonParams = ParametersList.empty
      .appendString(s"""-db=$url""")
      .appendString(s"""-user=$user""")
      .append(new SingleParameter(s"""-password=$password""", hidden = true, "-password=**********"))
      .appendString(s"""-env="${envFile.getCanonicalPath}"""")
      .appendString(s"""-out="${outFileGenerator(executableNameNoExtension).getCanonicalPath}"""")
    // prependString puts -catalog ahead of the common parameters rather than after them.
    val params = dbType match {
      case Oracle   => commonParams // no -catalog parameter for Oracle
      case _        => commonParams.prependString(s"""-catalog=$dbName""")
    }
    executeDb(params ,executableNameNoExtension)
  }
  
}

object DBScriptInstaller {
  
  /**
   * For example, executable "createdb", type PostgreSQL and folder "X" give the file
   * X/createdb_postgresql.sql.
   */
  def defaultOutFileGen(executableNameNoExtension: String, dbType: ValbedexDBType, resFolderName: String): File = {
    new File(s"""$resFolderName/${executableNameNoExtension}_$dbType.sql""")
  }
  
  def apply(dbType: ValbedexDBType,
            binFolder: File,
            envFileFindAndReplace: Map[String, String] = Map.empty,
            outFile: String => File = null,
            envFileRelativeFolder: String = ".",
            envFileName: String = null)
           (implicit processLauncher: ProcessLauncher): DBScriptInstaller = {
    // Option turns a null envFileName into the default, e.g. Oracle gives oracle.env.
    val resolvedEnvFileName = Option[String](envFileName).getOrElse(dbType.toString + s""".env""")
    new DBScriptInstaller(
      dbType, binFolder, envFileFindAndReplace,
      Option(outFile).getOrElse((defaultOutFileGen(_: String, dbType,s"""$binFolder/../../${FilenameUtils.removeExtension(resolvedEnvFileName).toUpperCase}"""))),
      envFileRelativeFolder,
      resolvedEnvFileName
    )
  }
}
