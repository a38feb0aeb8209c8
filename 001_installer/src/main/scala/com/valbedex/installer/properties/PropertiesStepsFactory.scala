/*
 * Builds installer steps that copy an INI-style properties file from an image folder to a work
 * folder while overriding keys from a PropertyReader. Callers get a PrefixedPropertiesFactory for
 * one subfolder, which fixes imageDir and workDir; its builder takes setters in any order, each at
 * most once, and build checks the collected Params. The finished step parses the input, overrides
 * keys through the encrypt function, creates parent directories and writes the result to the
 * destination.
 */
package com.valbedex.installer.properties

import java.io.File

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.installer.config.ini.IniParser
import com.valbedex.installer.config.{FilesHandler, ConfigProvider, PropertyReader}
import com.valbedex.installer.step.{SingleStep, Assertions, AssertionResult}
import com.valbedex.installer.taskcontrol.WithTaskControl

import scala.util.Try

trait PropertiesStepsFactory {
  // The self-type means this trait can only be mixed into something that is also a ConfigProvider
  // with WithTaskControl.
  _: ConfigProvider with WithTaskControl =>

  def prefixedPropertiesFactory(dir: String) = new PrefixedPropertiesFactory(dir)

  class PrefixedPropertiesFactory(dir: String) extends ExceptionHandling {
    def newPropertiesFileConfigStepBuilder = new PropertiesFileConfigStepBuilder

    /**
     * Resolves the input against imageDir. When destinationFile is empty, the destination defaults
     * to workDir/relativePathToCurrentFile. Only the step is returned; the destination file is
     * dropped.
     */
    def mkSetPropertiesFile(relativePathToCurrentFile: String,
                            encryptFunction: (String) => String,
                            destinationFile: String = "",
                            stepName: String = "")(properties: PropertyReader): SingleStep = {
      // With the default empty destinationFile and a relative path like conf/app.ini, the
      // destination is workDir/conf/app.ini.
      val destFile = if (destinationFile.isEmpty) new File(workDir, relativePathToCurrentFile)
      else new File(destinationFile)
      newPropertiesFileConfigStepBuilder.named(stepName)
        .withInputFile(new File(relativePathToCurrentFile))
        .withDestinationFile(destFile)
        .withEncryptor(encryptFunction)
        .withProperteies(properties)
        .build._2
    }

    val imageDir = new File(imageRootFolder, dir)
    val workDir = getWorkFolder / dir

    class PropertiesFileConfigStepBuilder {
      /**
       * Each setter replaces this immutable snapshot with a modified copy, so the builder holds
       * the only mutable state.
       */
      private var params = Params()

      def named(n: String): PropertiesFileConfigStepBuilder = {
        require(n != null)
        // A second call fails with IllegalArgumentException unless the first name was empty,
        // because an empty name still counts as unset.
        require(params.stepName.isEmpty)
        params = params copy (stepName = n)
        this
      }

      def withEncryptor(enc: (String) => String): PropertiesFileConfigStepBuilder = {
        require(enc != null)
        require(params.encryptFunction == null)
        params = params copy (encryptFunction = enc)
        this
      }

      def withInputFile(f: File): PropertiesFileConfigStepBuilder = {
        require(f != null)
        require(params.inpFile == null)
        // A relative file is resolved against imageDir and passed back through this method. The
        // inpFile check still passes on that second call because nothing has been stored yet.
        if (f.isAbsolute) {
          params = params copy (inpFile = f)
          this
        }
        else
          withInputFile(imageDir / f.getPath)
      }

      def withDestinationFile(f: File): PropertiesFileConfigStepBuilder = {
        require(f != null)
        require(params.destFile == null)
        if (f.isAbsolute) {
          params = params copy (destFile = f)
          this
        }
        else
          // Relative destinations land under workDir and are canonicalised, so a path like
          // a/../b.ini is stored as workDir/b.ini.
          withDestinationFile((workDir / f.getPath).getCanonicalFile)
      }

      def withReleativePath(f: File): PropertiesFileConfigStepBuilder = {
        require(f != null)
        require(f.isAbsolute == false)
        // The same relative path sets both sides: input from imageDir/f, output to workDir/f.
        withInputFile(f).withDestinationFile(f)
      }

      def withReleativeSrcTrgtPath(src: File, trgt: File): PropertiesFileConfigStepBuilder = {
        require(src != null)
        require(src.isAbsolute == false)
        withInputFile(src).withDestinationFile(trgt)
      }

      def withLocalFile(fileName: String): PropertiesFileConfigStepBuilder = {
        require(fileName != null)
        val f = fileName.asFile
        //we don't allow absolute path, or parent directories
        require(f.isAbsolute == false)
        // Only a bare file name passes this check; the target in withLocalSrcTrgtFile is not
        // checked in this way.
        require(f.getParentFile == null)
        withReleativePath(f)
      }

      def withLocalSrcTrgtFile(srcFileName: String, trgtFileName: String): PropertiesFileConfigStepBuilder = {
        require(srcFileName != null)
        val f = srcFileName.asFile
        val trgtFile = trgtFileName.asFile
        //we don't allow absolute path, or parent directories
        require(f.isAbsolute == false)
        require(f.getParentFile == null)
        withReleativeSrcTrgtPath(f, trgtFile)
      }

      def withProperteies(props: PropertyReader): PropertiesFileConfigStepBuilder = {
        require(props != null)
        require(params.properties == null)
        params = params copy (properties = props)
        this
      }

      /**
       * Goes through complete, so it throws if input, destination or encryptor are missing.
       */
      def destFile = params.complete.destFile

      def build = params.complete.build

      private case class Params(inpFile: File = null,
                                destFile: File = null,
                                encryptFunction: (String) => String = null,
                                properties: PropertyReader = null,
                                stepName: String = "") {

        def complete: Params = {
          require(inpFile != null)
          require(destFile != null)
          require(encryptFunction != null)
          // An empty name becomes a label built from the destination path relative to the work
          // folder. The recursion then handles missing properties, which default to
          // PropertyReader.empty.
          if (stepName.isEmpty) copy(stepName = s"set properties to file:${FilesHandler.getRelativePath(getWorkFolder, destFile)}").complete
          else if (properties == null)
            copy(properties = PropertyReader.empty).complete
          else this
        }

        def build: (File, SingleStep) = {
          // new needs a stable path to instantiate the path-dependent ControlledStep, hence the
          // val.
          val taskCtl = taskController
          destFile -> new taskCtl.ControlledStep with Assertions {
            override def doExecute(): Unit = {
              // The outer get rethrows any failure from parsing, mkdirs or writing, labelled with
              // the destination path.
              Try {
                val replaced = IniParser.parseFile(inpFile).overrideKeys(properties, encryptFunction)
                Option(destFile.getParentFile).foreach(parent =>
                  Try(parent.mkdirs()) decorate (s"Failed creating work directory $parent.") get
                )
                replaced.dumpToFile(destFile)
              } decorate (s"failed setting parameters to  ${destFile.getCanonicalPath}.") get
            }

            override def preCondition: AssertionResult = assertValidPath(inpFile)

            override def recover: PartialFunction[Throwable, Unit] = PartialFunction.empty

            // The identifier is the step name, so two steps built with the same name share it.
            override def uniqueIdentifier: String = name

            override def name: String = stepName
          }
        }
      }

    }

  }

}
