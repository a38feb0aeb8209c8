/*
 * Runs an installer step tree and keeps product manifest files in step with it. The constructor
 * resolves the root step, records which "AIS Steps", "RCM Steps" or "AVA Steps" group each step
 * sits under, and rejects duplicate names. execute, executeByNames and printSteps walk the tree,
 * possibly filtered by exclude and include names, and send events to eventCallback; a run stops at
 * the first result that is not PassedAssertion. The manifest methods share two mutable fields,
 * executionDependedOnFlags and manifestAlreadyExistsFlags. getManifest fills
 * workFolder/DownloadedManifest from the servers, updateCurrentManifestAlreadyExists compares that
 * folder with the image and sets flags that let execSingleStep skip steps, and updateManifest
 * uploads image manifests once each product's steps count as done.
 */
package com.valbedex.installer

import java.io.File
import java.util.Locale

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.bs.utils.FileOpsImplicits._
import com.valbedex.bs.utils.Control
import com.valbedex.installer.common.{AISProperties, StringUtils}
import com.valbedex.installer.config.PropertyReader
import com.valbedex.installer.config.ini.{Path => INIPath}
import com.valbedex.installer.display.{DefaultDisplay, Display}
import com.valbedex.installer.logging.InstallerLoggerProvider
import com.valbedex.installer.processlauncher.ProcessLauncher
import com.valbedex.installer.properties.PrerequisitesProps
import com.valbedex.installer.rcm.RcmProperties
import com.valbedex.installer.step._
import com.valbedex.installer.tableau.TableauProperties
import com.valbedex.installer.utils._
import org.zeroturnaround.zip.{NameMapper, ZipUtil}

import scala.util.{Success, Try}

/**
  * Main installer abstraction.
  *
  * @param rootStep      the main step entry of the installer.
  * @param eventCallback the main event callback that will be called throughout the flow.
  * @param force         Whether forcing the execution of all steps.
  */
class Installer(rootStep: Step,
                eventCallback: EventHandler,
                display: Display = DefaultDisplay,
                force: Boolean = false,
                stepConfig: StepConfig = StepConfig(StepMode.Install, "", ""),
                dependOnProduct: ExecutionDependedOn = ExecutionDependedOn(true, true, true)) extends ExceptionHandling {
  /**
   * Pairs a step with its dotted position in the tree, built by the two-argument flattenSteps; for
   * example "2.1" is the first child of the root's second child, and the root itself has "".
   */
  type StepAndPath = (Step, String)
  /**
   * Left carries a requested name that matched no step; Right carries the matching step together
   * with its path.
   */
  type ValidatedStep = Either[String, StepAndPath]

  /**
   * All lookups, exclusions, counts and printing use this resolved tree, never the rootStep
   * argument itself.
   */
  val resolvedRootStep: Step = Step.resolveStep(rootStep, stepConfig)
  /**
   * Pre-order list of the resolved tree with ExcludedStep nodes dropped; MultiSteps appear before
   * their children.
   */
  val flatStepsList: List[Step] = flattenSteps(resolvedRootStep)
  /**
   * Maps each step name to the nearest enclosing group whose name is in the list, or to "" outside
   * all of them; a listed group maps to itself. execSingleStep uses it to pick which manifest flag
   * may mark a step as already done.
   */
  val stepsAttributed: Map[String, String] = stepsAttribute(resolvedRootStep, "", List("AIS Steps", "RCM Steps", "AVA Steps")).toMap
  /**
   * The single Context handed to every SingleStep.execute; it only exposes this installer's
   * display.
   */
  val context = new Context {
    override val display: Display = Installer.this.display
  }
  /**
   * Starts from the constructor argument and is only ever widened by updateExecutionDependedFlags;
   * updateManifest and getManifest read it to decide which products to touch.
   */
  var executionDependedOnFlags: ExecutionDependedOn = dependOnProduct
  // Runs during construction, after the fields above. Names are compared ignoring case, group
  // names included, because findStepByName and exclusion both match names that way and two equal
  // names would make them ambiguous.
  validateDuplicateNames(resolvedRootStep) // throws an AssertionError on duplicate step names

  /**
    * Executing the installer.
    *
    * @param excludedSteps steps to exclude during execution.
    */
  def execute(excludedSteps: List[String] = Nil): Try[AssertionResult] = execStep(buildExcludedStep(resolvedRootStep, excludedSteps))

  /**
   * Only reports unknown include names to the display and the log; it never stops a run, and the
   * Try values built in the cases are not used by the callers shown. One name gets the singular
   * message; two or more get a quoted list, e.g. List("a","b") prints Invalid include step names:
   * "a", "b". An empty list prints nothing.
   */
  def checkIncludedSteps(missingSteps: List[String]): Any = missingSteps match {
    case name :: Nil =>
      val msg = s"""Include step "$name" does not exists."""
      display.println(msg)
      InstallerLoggerProvider.defaultLogger.info(msg)
      return Try(PassedAssertion)
    case l: List[String] if l.size > 0 =>
      val msg = s"""Invalid include step names: ${missingSteps.map("\"" + _ + "\"").mkString(", ")}."""
      display.println(msg)
      InstallerLoggerProvider.defaultLogger.info(msg)
      return Try(PassedAssertion)
    case _ =>
  }

  /**
    * Executing the instaler by steps names.
    *
    * @param stepsNames (includedSteps) steps to include in the execution.
    * @param excludedSteps steps to exclude from the execution.
    */
  def executeByNames(stepsNames: List[String] , rootName: String, excludedSteps: List[String] = Nil): Try[AssertionResult] = {
    // Results keep the order the names were given in, so the steps run in that order and not in
    // tree order.
    val steps = getSteps(stepsNames)
    val missingSteps = steps.collect { case Left(s) => s }
    val foundSteps = steps.iterator.collect { case Right(step) => step }
    // Missing names are reported, but the steps that were found still run.
    checkIncludedSteps(missingSteps)

    // Runs the found steps one after another, each with the exclusions applied to its own subtree
    // and preceded by a SetPath event carrying its dotted path. Once a step yields anything but
    // PassedAssertion, or a Failure, the later steps are skipped and that result is returned.
    foundSteps.foldLeft(Try[AssertionResult](PassedAssertion))((acc, curr) =>
      acc.flatMap {
        case PassedAssertion =>
          eventCallback.handleEvent(SetPath(curr._2))
          execStep(buildExcludedStep(curr._1, excludedSteps))
        case _ => acc
      })
  }

  /**
   * Looks up each name ignoring case across the whole resolved tree, groups included. The output
   * has one entry per input name in the same order; e.g. List("RCM Steps", "nope") gives
   * List(Right((the RCM group, its path)), Left("nope")).
   */
  def getSteps (stepsNames: List[String]): List[ValidatedStep] = {
    stepsNames
      .map(sName =>
        (sName, findStepByName(sName))) // try to find if step with such name exists
      .map(sAndStepOpt =>
      sAndStepOpt match {
        case (_, Some(s)) => Right(s) //if found step, wrap with Right
        case (sName, None) => Left(sName) // if not found step, wrap with Left
      }
    )
  }
  /**
    * For preview reasons. Print final step tree
    *
    * The final tree is after applying the excluded list and the include list (if exists)
    *
    * @param showOnlyMultiSteps Will Display or Hide SingleSteps
    * @param excludedList       steps to exclude from the tree.
    */
  def printSteps(showOnlyMultiSteps: Boolean, excludedList: List[String]) = {
    // Applies the exclusions to the whole tree and only emits events; no step conditions or
    // executions run.
    val excludedTree = buildExcludedStep(resolvedRootStep, excludedList)
    print(excludedTree, 0, showOnlyMultiSteps)
  }

  /**
   * Uses the same selection as executeByNames but only prints. Each found subtree yields
   * Success(PassedAssertion), so the fold visits every found step.
   */
  def printSteps(stepsNames: List[String] , showOnlyMultiSteps: Boolean, excludedList: List[String]): Try[AssertionResult] = {
    val steps = getSteps(stepsNames)
    val missingSteps = steps.collect { case Left(s) => s }
    val foundSteps = steps.iterator.collect { case Right(step) => step }
    checkIncludedSteps(missingSteps)

    foundSteps.foldLeft(Try[AssertionResult](PassedAssertion))((acc, curr) =>
      acc.flatMap {
        case PassedAssertion =>
          eventCallback.handleEvent(SetPath(curr._2))
          print(buildExcludedStep(curr._1, excludedList), 0, showOnlyMultiSteps)
          Success(PassedAssertion)
        case _ => acc
      })
  }

  /**
   * Dispatches on the step kind. ExcludedStep and SkippedStep count as passed without running
   * anything. A SingleStep goes through execSingleStep. A MultiStep runs its children in order and
   * stops at the first result that is not PassedAssertion. Finished events are sent only when the
   * Try is a Success; a Failure reaches the caller with no Finished event.
   */
  private def execStep(step: Step): Try[AssertionResult] = {
    step match {
      case ExcludedStep =>
        eventCallback.handleEvent(StartExcludedStep)
        Try(PassedAssertion)

      case s: SingleStep =>
        eventCallback.handleEvent(StartStep(s))
        val ret = execSingleStep(s)
        ret.foreach(r =>
          eventCallback.handleEvent(FinishedStep(s, r))
        )
        ret

      case s:SkippedStep =>
        eventCallback.handleEvent(StartStep(s))
        Try(PassedAssertion)

      case m@MultiStep(_, steps, _, _, _) =>
        eventCallback.handleEvent(StartMultistep(m))
        // Runs once before any child, even when every child has been excluded.
        m.preProcessCommand()
        // Example: children returning Passed, Failed("x"), Passed give Failed("x"), and the third
        // child is never started.
        val ret = steps.foldLeft(Try[AssertionResult](PassedAssertion))((acc, curr) =>
          acc.flatMap {
            case PassedAssertion => execStep(curr)
            case _ => acc
          })

        ret.foreach(r =>
          eventCallback.handleEvent(FinishedMultistep(m, r))
        )
        ret

      case _ => Try(FailedAssertion("Invalid Step Type"))
    }
  }

  /**
   * Works in phases, each wrapped so an exception becomes a Failure with a step-specific message.
   * The pre-condition comes first. If it passes, the "already executed" check follows. If both
   * pass, the step is skipped. If only the pre-condition passes, the step runs and its post check
   * becomes the result.
   */
  private def execSingleStep(step: SingleStep): Try[AssertionResult] = {
    def evalPreCond():Try[AssertionResult] = Try {
      eventCallback.handleEvent(StartPreCondition(step))
      val precondRes = step.preCondition
      eventCallback.handleEvent(FinishedPreCondition(step, precondRes))
      precondRes
    }.decorate(s"failed evaluating precondition for step ${step.name}.")


    // The check block is combined with the pre-condition result through AssertionResult's and.
    def evalIsExecutedBeforeExec (precondRes :AssertionResult):Try[AssertionResult] =Try {
      precondRes and {
        eventCallback.handleEvent(StartIfStepExecuted(step, beforeExecution = true))
        // In force mode a deliberate FailedAssertion makes every step look not yet done, so it is
        // always executed.
        val result = if (force) FailedAssertion(s"Executing step ${step.name} in force mode.")
        else {
          // Steps outside the three groups get "", which matches no manifest flag below.
          val stepAttr = stepsAttributed.get(step.name).getOrElse("")
          // A step under a group whose image manifests already exist on that server counts as done
          // without asking the step; e.g. an "RCM Steps" step with the rcm flag set returns
          // PassedAssertion and is skipped.
          if ((stepAttr == "AIS Steps" && manifestAlreadyExistsFlags.ais) ||
            (stepAttr == "RCM Steps" && manifestAlreadyExistsFlags.rcm) ||
            (stepAttr == "AVA Steps" && manifestAlreadyExistsFlags.ava))
            PassedAssertion
          else step.isStepExecuted.getOrElse(FailedAssertion(s"No post condition defined for step ${step.name}."))
        }
        eventCallback.handleEvent(FinishedIfStepExecuted(step, result, beforeExecution = true))
        result
      }
    }.decorate(s"failed evaluating 'is executed' for step ${step.name}.")

    // If execute throws, FinishedExecuteStep is not sent and the decorated Failure is returned.
    def runStep(): Try[Unit]= Try {
      eventCallback.handleEvent(StartExecuteStep(step))
      step.execute(context)
      eventCallback.handleEvent(FinishedExecuteStep(step))
    }.decorate(s"failed evaluating step ${step.name}.")

    // After running, a step with no isStepExecuted counts as passed. The check before running
    // treats the same None as failed, so such steps run every time.
    def execPostCond():Try[AssertionResult]= Try {
      eventCallback.handleEvent(StartIfStepExecuted(step, beforeExecution = false))
      val res = step.isStepExecuted.getOrElse(PassedAssertion)
      eventCallback.handleEvent(FinishedIfStepExecuted(step, res, beforeExecution = false))
      res

    }.decorate(s"failed evaluating 'is executed' for step ${step.name}.")

    // A Failure in the pre-condition skips the "is executed" check altogether.
    val condResults = for {
      preCond <- evalPreCond()
      stepAlreadyExecuted <- evalIsExecutedBeforeExec(preCond)
    } yield (preCond, stepAlreadyExecuted)

    condResults.flatMap {
      // (Passed, Passed) means already done, so the step is not executed.
      case (PassedAssertion,PassedAssertion) => Success(PassedAssertion)
      case (PassedAssertion, _)  => for {
                                  _ <- runStep()
                                  postCond <- execPostCond()
                                } yield postCond
      // A pre-condition that did not pass is returned as a successful Try holding that result,
      // which makes the callers' folds stop at this step.
      case (precondFailed, _)  => Try(precondFailed)
    }
  }

  /**
   * Mirrors execStep but only emits events, reporting every SingleStep and SkippedStep as passed.
   * When showOnlyMultiSteps is true, StartStep is suppressed but FinishedStep is still sent.
   * prefix grows by one per level and is only passed down the recursion.
   */
  private def print(step: Step, prefix: Int, showOnlyMultiSteps: Boolean = true): Unit = {
    step match {
      case ExcludedStep => eventCallback.handleEvent(StartExcludedStep)
      case s: SingleStep =>
        if (!showOnlyMultiSteps) eventCallback.handleEvent(StartStep(s))
        eventCallback.handleEvent(FinishedStep(s, PassedAssertion))

      case s: SkippedStep =>
        if (!showOnlyMultiSteps) eventCallback.handleEvent(StartStep(s))
        eventCallback.handleEvent(FinishedStep(s, PassedAssertion))

      case m: MultiStep =>
        eventCallback.handleEvent(StartMultistep(m))
        m.steps.foreach(print(_, prefix + 1, showOnlyMultiSteps))
        eventCallback.handleEvent(FinishedMultistep(m, PassedAssertion))
      case _ => FailedAssertion("Invalid Step Type")
    }
  }

  /**
   * Pre-order walk that numbers children from 1 below the parent's path. For a root with children
   * A and B, where B holds C, it yields (root,""), (A,"1"), (B,"2"), (C,"2.1"). Steps of any other
   * kind, ExcludedStep included, contribute nothing.
   */
  private def flattenSteps(st: Step, selfPath: String): List[StepAndPath] = {
    st match {
      case s: SingleStep => List((s, selfPath))
      case s: SkippedStep => List((s, selfPath))
      case m: MultiStep =>
        val children = m.steps.zipWithIndex.map(stepAndIndex => (stepAndIndex._1, (stepAndIndex._2 + 1).toString))
        val c = children.flatMap(x => flattenSteps(x._1, ( if (selfPath == "") x._2 else selfPath + "." + x._2)))
        (st, selfPath) :: c
      case _ => Nil
    }
  }

  /**
   * A group whose name is in attrList passes its own name down as the attribute; any other group
   * passes on the one it received. So a step nested anywhere under "AIS Steps" maps to "AIS
   * Steps".
   */
  private def stepsAttribute(st: Step, attribute: String, attrList: List[String]): List[(String, String)] = {
    st match {
      case s: SingleStep => List((s.name, attribute))
      case s: SkippedStep => List((s.name, attribute))
      case m: MultiStep =>
        val name = m.name
        val attr = if (attrList.contains(name)) name else attribute
        val c = m.steps.flatMap(x => stepsAttribute(x, attr, attrList))
        (name, attr) :: c
      case _ => Nil
    }
  }

  /**
   * Rebuilds the flattened list on every call and returns the first pre-order match, ignoring
   * case.
   */
  private def findStepByName(stepName: String): Option[StepAndPath] = {
    val stepList = flattenSteps(resolvedRootStep, "")
    stepList.find(_._1.name.toLowerCase == stepName.toLowerCase)

  }

  /**
   * Each clash is reported as the lowercased name followed by the paths of its steps joined with
   * ";", e.g. "setup:1.2;3.1", and clashes are separated by ",".
   */
  def validateDuplicateNames(root: Step): Unit = {
    val duplicates = flattenSteps(root, "")
      .groupBy(_._1.name.toLowerCase)
      .collect { case (name, steps) if steps.size > 1 => (name, steps) } // find duplicates clusters.

    assert(duplicates.isEmpty, s"Installer has steps with same name: ${duplicates.map(x => x._1 + ":" + x._2.map(_._2).mkString(";")).mkString(",")}")
  }

  /**
   * Lowercases the exclusion names once so that excludeSteps can compare them with lowercased step
   * names.
   */
  private def buildExcludedStep(step: Step, excludeStepsList: List[String]) = {
    val lowerCaseList = excludeStepsList.map(_.toLowerCase)
    excludeSteps(step, lowerCaseList)
  }

  /**
   * Excluding a group replaces its whole subtree with ExcludedStep. Otherwise the group is rebuilt
   * with its other fields unchanged and its children filtered recursively.
   */
  private def excludeSteps(step: Step, excludeStepsList: List[String]): Step = {
    step match {
      case MultiStep(name, steps, preProcess, isUnresolved, postfixName) =>
        if (excludeStepsList.contains(name.toLowerCase))
          ExcludedStep
        else
          MultiStep(name, steps.map(excludeSteps(_, excludeStepsList)), preProcess, isUnresolved, postfixName)

      // Steps that are not groups are replaced only when their own name is listed.
      case _ => if (excludeStepsList.contains(step.name.toLowerCase)) ExcludedStep else step
    }
  }

  /**
   * Pre-order list without paths. Unlike the path version, an unknown step kind raises an error
   * here, and ExcludedStep yields nothing.
   */
  def flattenSteps(st: Step): List[Step] = {
    st match {
      case s: SingleStep => List(s)
      case s:SkippedStep => List(s)
      case ExcludedStep => Nil
      case multiStep: MultiStep => multiStep :: multiStep.steps.flatMap(x => flattenSteps(x))
      case _ => sys.error("Invalid Step Type")
    }
  }

  /**
   * Returns -1 for an unknown name. Otherwise it counts SingleSteps whose isStepExecuted is a
   * FailedAssertion or None. MultiSteps and SkippedSteps never count, and 0 means all done.
   */
  def countNotExecutedSteps(stepName: String): Int = {
    findStepByName(stepName) match {
      case None => -1
      case Some(sp) => {
        // Example: a group holding three SingleSteps whose checks return PassedAssertion,
        // FailedAssertion and None counts 2.
        val stepsWithFailures = flattenSteps(sp._1) map {
          case s: SingleStep => (s.isStepExecuted.getOrElse(FailedAssertion("")), s.name)
          case m: MultiStep => (PassedAssertion, "")
          case s: SkippedStep => (PassedAssertion, "")
          case _ => (FailedAssertion(""), "")
        }
        stepsWithFailures.count(_._1.isInstanceOf[FailedAssertion])
      }
    }
  }

  /**
    * Validates if the properties listed inside the resource "/manifestValidProperties.txt" exist in the version's Manifest file
    * @param imageFolder: containing the Manifest folder
    * @param version: patch version
    * @return: if Manifest is valid
    */
  def isValidManifestInImage(imageFolder : File ,version: String) : (Boolean,String) = {
    val missingMsg = "Missing Manifest File"
    // Both a missing Manifest folder and a missing version file give the same message.
    if (imageFolder.exists && (imageFolder/"Manifest").exists && (imageFolder/"Manifest").listFiles.size > 0) {
      val manifestFiles = imageFolder/"Manifest"
      val manifestFilesList = manifestFiles.listFiles().map(f => f.getName())
      // The file name is matched as version + ".mf" ignoring case; the file lookup below also
      // trims the names.
      if (manifestFilesList.map(s=>s.toLowerCase).contains(s"${version.toLowerCase}.mf")) {
        val manifestProperties = PropertyReader.newBuilder
          .withFileOptional(new File(manifestFiles,manifestFilesList.filter(s => s.toLowerCase(Locale.ENGLISH).trim
            .equals(s"$version.mf".toLowerCase(Locale.ENGLISH))).head))
          .build(x => x)
        Control.using(getClass.getResourceAsStream("/manifestValidProperties.txt"))(stream => {
          // Each non-blank resource line is one required key, or two alternative keys separated by
          // " Or ".
          val alternatives = scala.io.Source.fromInputStream(stream).getLines().toList.filter(_.nonEmpty).map(s=>s.split(" Or "))
          // Manifest keys are lowercased, so required keys match ignoring case.
          val manifestKeys = manifestProperties.iterateTryProps.toList.map(t=>t._1.toString.toLowerCase()).filter(_.nonEmpty)
          // A line is satisfied when its key, or either of its two alternatives, is present; e.g.
          // "A Or B" passes when the manifest has only b. Lines with three or more alternatives
          // always pass.
          val manifestListCheck = alternatives.map({
            case Array(x) => if (manifestKeys.contains(x.toLowerCase())) None else Some(x)
            case Array(x,y) => if (manifestKeys.contains(x.toLowerCase()) || manifestKeys.contains(y.toLowerCase())) None else Some(s"$x Or $y")
            case _ => None})
          if (manifestListCheck.isEmpty || manifestListCheck.forall(o=>o.isEmpty)) {
            (true,"")
          } else {
            // Unmet lines are kept in resource order, e.g. Missing properties in Manifest file:
            // "X", "Y Or Z".
            val missingProps = manifestListCheck.flatten
            val msg = s"Missing properties in Manifest file: ${missingProps.map("\"" + _ + "\"").mkString(", ")}"
            (false, msg)
          }
        })
      }
      else {
        (false, missingMsg)
      }
    }
    else {
      (false, missingMsg)
    }
  }

  /**
   * Folder segment that holds RCM and AVA version manifests under products/<product>/; the unzip
   * filters in getManifest also keep only entries containing it.
   */
  val rcmVersionsAndPatches: String = "versions_and_patches"

  case class ManifestAlreadyExists(ais: Boolean, rcm: Boolean, ava: Boolean)
  /**
   * Set by updateCurrentManifestAlreadyExists and read by execSingleStep and updateManifest. All
   * false at first, so no step is skipped until it is set.
   */
  var manifestAlreadyExistsFlags = new ManifestAlreadyExists(false,false,false) // using to skip executed AIS/RCM/AVA steps

  /**
    * update AIS/RCM/AVA servers from manifests location and custom configuration
    *
    * @param imageFolder   : image folder containing Manifest folder
    * @param aisProperties : AIS configurations.
    * @param rcmProperties : RCM configurations for manageProductInfo util.
    * @param productName   : name of server product inside manageProductInfo.
    * @param version       : update properties from patch's Manifest file
    */
  def updateManifest(imageFolder : File, aisProperties: AISProperties, rcmProperties: RcmProperties, productName: String, version: String = "", workFolder: File)(implicit processLauncher: ProcessLauncher) = {
    // Nothing happens unless the image manifest for version is valid. Each product then gets a
    // count: -1 means out of scope (flag off, AIS not defined, or no such group), 0 means every
    // step is done or its manifests already exist, and a positive number means steps are pending.
    if (isValidManifestInImage(imageFolder, version)._1) {
      display.endIndent()
      val dummyStep = MultiStep("Manifest",Nil)
      val aisNotExecutedSteps = {
        if (executionDependedOnFlags.ais && aisProperties.isAISDefined) {
          if (manifestAlreadyExistsFlags.ais) 0 else countNotExecutedSteps("AIS Steps")
        } else -1
      }
      val rcmNotExecutedSteps = {
        if (executionDependedOnFlags.rcm) {
          if (manifestAlreadyExistsFlags.rcm) 0 else countNotExecutedSteps("RCM Steps")
        } else -1
      }
      val avaNotExecutedSteps = {
        if (executionDependedOnFlags.ava) {
          if (manifestAlreadyExistsFlags.ava) 0 else countNotExecutedSteps("AVA Steps")
        } else -1
      }
      // The check message appears when at least one product is in scope.
      if ((aisNotExecutedSteps != -1) || (rcmNotExecutedSteps != -1) || (avaNotExecutedSteps != -1)) {
        display.printInfo(dummyStep, "Checking if all steps are done")
        InstallerLoggerProvider.defaultLogger.info("Checking if all steps are done")
      }
      // The warning appears only when no product is at 0. If any product is at 0, each product
      // block below decides for itself. Example: ais=-1, rcm=0, ava=3 updates RCM and warns about
      // AVA. If all three are -1, nothing is printed.
      if ((aisNotExecutedSteps != 0) && (rcmNotExecutedSteps != 0) && (avaNotExecutedSteps != 0)) {
        if ((aisNotExecutedSteps != -1) || (rcmNotExecutedSteps != -1) || (avaNotExecutedSteps != -1)) {
          display.printWarning(dummyStep, "not updated, steps are not done")
          InstallerLoggerProvider.defaultLogger.warn("not updated, steps are not done")
        }
      } else if (imageFolder.exists && (imageFolder / "Manifest").exists && (imageFolder / "Manifest").listFiles.size > 0) {
        val manifestFiles = imageFolder / "Manifest"
        // Holds the copies fetched by getManifest; files named there are not uploaded again.
        val manifestFolder = new File(workFolder, "DownloadedManifest")

        // RCM and AVA both need the RCM application defined, since both are written through RCM.
        if ((rcmNotExecutedSteps != -1) && rcmProperties.rcmApp.isRCMDefined) {
          if (rcmNotExecutedSteps == 0) {
            display.printInfo(dummyStep, "updating RCM")
            InstallerLoggerProvider.defaultLogger.info("updating RCM")
            // For RCM 5.9 or later, uploads through ManageProductInfo each image file whose exact
            // name is not in the downloaded copy. Older versions hand every image file to
            // copyFileToDir under rcmWorkingDir/Manifest/<product>.
            if (processLauncher.compareVersion(rcmProperties.rcmVersion, "5.9") >= 0) {
              if (rcmNotExecutedSteps == 0) {
                val mngPrd = new ManageProductInfo(rcmProperties, productName, infoType = ManageProductInfoInfoType.version)
                val rcmManifestFolder = manifestFolder / "RCM"
                val rcmFolder = rcmManifestFolder / "products" / productName / rcmVersionsAndPatches
                val existingManifests = if (rcmFolder.exists) rcmFolder.list.toList else List.empty
                manifestFiles.listFiles().map(f => {
                  if (!existingManifests.contains(f.name))
                    mngPrd.add(f, overwrite = true)
                })
              }
            } else {
              if (rcmNotExecutedSteps == 0) {
                // Shadows the outer manifestFolder; in this branch the target is the RCM working
                // directory, not the download folder.
                val manifestFolder = new File(rcmProperties.rcmWorkingDir, s"Manifest/$productName")
                if (!manifestFolder.exists())
                  manifestFolder.mkdir()
                manifestFiles.listFiles().foreach(f => {
                  f.copyFileToDir(manifestFolder)
                })
              }
            }

            display.printSuccess(dummyStep, "RCM updated successfully")
            InstallerLoggerProvider.defaultLogger.info("RCM updated successfully")
          } else {
            display.printWarning(dummyStep, "RCM not updated, steps are not done")
            InstallerLoggerProvider.defaultLogger.warn("RCM not updated, steps are not done")
          }
        }

        if ((avaNotExecutedSteps != -1) && rcmProperties.rcmApp.isRCMDefined) {
          if (avaNotExecutedSteps == 0) {
            display.printInfo(dummyStep, "updating AVA")
            InstallerLoggerProvider.defaultLogger.info("updating AVA")

            if (processLauncher.compareVersion(rcmProperties.rcmVersion, "5.9") >= 0) {
              // AVA uses the product name with an "AVA_" prefix and the same folder layout as RCM.
              val avaMngPrd = new ManageProductInfo(rcmProperties, s"AVA_$productName", infoType = ManageProductInfoInfoType.version)
              val avaManifestFolder = manifestFolder / "AVA"
              val avaFolder = avaManifestFolder / "products" / s"AVA_$productName" / rcmVersionsAndPatches
              val avaExistingManifests = if (avaFolder.exists) avaFolder.list.toList else List.empty
              manifestFiles.listFiles().map(f => {
                if (!avaExistingManifests.contains(f.name))
                  avaMngPrd.add(f, overwrite = true)
              })
            } else {
              val avaManifestFolder = new File(rcmProperties.rcmWorkingDir, s"Manifest/AVA_$productName")
              if (!avaManifestFolder.exists())
                avaManifestFolder.mkdir()
              manifestFiles.listFiles().foreach(f => {
                f.copyFileToDir(avaManifestFolder)
              })
            }
            display.printSuccess(dummyStep, "AVA updated successfully")
            InstallerLoggerProvider.defaultLogger.info("AVA updated successfully")
          } else {
            display.printWarning(dummyStep, "AVA not updated, steps are not done")
            InstallerLoggerProvider.defaultLogger.warn("AVA not updated, steps are not done")
          }
        }

        if ((aisNotExecutedSteps != -1) && aisProperties.isAISDefined) {
          if (aisNotExecutedSteps == 0) {
            display.printInfo(dummyStep, "updating AIS")
            InstallerLoggerProvider.defaultLogger.info("updating AIS")
            val aisAdmin = new AISAdmin(aisProperties)
            val aisManifestFolder = manifestFolder / "AIS"
            val aisFolder = aisManifestFolder / "Manifest" / productName
            val existingManifests = if (aisFolder.exists) aisFolder.list.toList else List.empty
            manifestFiles.listFiles().map(f => {
              if (!existingManifests.contains(f.name))
                aisAdmin.deployFile(f.getCanonicalPath, s"Manifest/$productName/${f.getName()}", overwrite = true)
            })
            display.printSuccess(dummyStep, "AIS updated successfully")
            InstallerLoggerProvider.defaultLogger.info("AIS updated successfully")
          } else {
            display.printWarning(dummyStep, "AIS not updated, steps are not done")
            InstallerLoggerProvider.defaultLogger.warn("AIS not updated, steps are not done")
          }
        }
      }
    }
  }

  /**
    * get AIS/RCM/AVA manifests from servers and write to workFolder
    *
    * server manifests are indicators for steps already ran
    * @param aisProperties : AIS configurations.
    * @param rcmProperties : RCM configurations for manageProductInfo util.
    * @param productName   : name of server product inside manageProductInfo.
    */
  def getManifest(aisProperties: AISProperties, rcmProperties: RcmProperties, productName: String, workFolder: File, rootProperties: PropertyReader, checkPrereq: Boolean = true)(implicit processLauncher: ProcessLauncher): Int = {
    // Refreshes workFolder/DownloadedManifest, which updateCurrentManifestAlreadyExists and
    // updateManifest read, with each in-scope product's manifests. It then checks the prerequisite
    // patches. The return value is 0 or 1, because RCM is checked only when AIS found nothing
    // missing.
    display.endIndent()
    val dummyStep = MultiStep("Get Manifest", Nil)

    // A previous download is deleted so stale files are not taken as installed; a failed delete is
    // ignored because of the Try.
    if (workFolder.exists() && (workFolder / "DownloadedManifest").exists()) {
      import scala.reflect.io.{Path => ScalaPath}
      val path: ScalaPath = ScalaPath(workFolder / "DownloadedManifest")
      Try(path.deleteRecursively())
    }
    else if (workFolder.exists()) // workFolder exists but DownloadedManifest doesn't
    {
    }
    else {
      // Creates any missing parent folders first, then the work folder itself.
      workFolder.getParentFile.mkdirs()
      workFolder.mkdir()
    }
    val manifestFolder = new File(workFolder, "DownloadedManifest")
    if (!manifestFolder.exists())
      manifestFolder.mkdir()
    val rcmManifestFolder = manifestFolder / "RCM"
    val rcmFolder = rcmManifestFolder / "products" / productName / rcmVersionsAndPatches
    // Makes the shared "downloading" header print only once across RCM, AVA and AIS.
    var isDownloadingManifest = false

    def printDownload() = if (!isDownloadingManifest) {
      isDownloadingManifest = true
      display.printInfo(dummyStep, "downloading existing manifests...")
      InstallerLoggerProvider.defaultLogger.info("downloading existing manifests...")
    }

    if (rcmProperties.rcmApp.isRCMDefined) {
      if (executionDependedOnFlags.rcm) {
        printDownload()
        display.printInfo(dummyStep, "downloading RCM")
        InstallerLoggerProvider.defaultLogger.info("downloading RCM")
        // For RCM 5.9 or later, the product info comes as a zip and only the manifest entries are
        // unpacked.
        if (processLauncher.compareVersion(rcmProperties.rcmVersion, "5.9") >= 0) {
          val mngPrd = new ManageProductInfo(rcmProperties, productName, infoType = ManageProductInfoInfoType.version)
          // download the zip and extract only the versions and patches manifest files
          if(!rcmManifestFolder.exists()) rcmManifestFolder.mkdir()
          val rcmZippedManifest = new File(manifestFolder, "rcm.zip")
          mngPrd.get(rcmZippedManifest, overwrite = true)
          if (rcmZippedManifest.exists()){
            // A null from the NameMapper makes ZipUtil skip the entry. Kept entries keep their
            // names: those under products/<product>/versions_and_patches land in rcmFolder, and
            // those elsewhere in the zip are not seen by rcmFolder readers.
            ZipUtil.unpack(rcmZippedManifest,rcmManifestFolder, new NameMapper() {
              def map(name: String):String = {
                if (name.contains(rcmVersionsAndPatches) && name.toLowerCase.endsWith(".mf")) {
                  name
                } else {
                  null
                }
              }
            })
          }
        }
        else {
          // Older RCM: .mf files are copied from the working directory into the same rcmFolder
          // layout, so later code reads one place.
          val manifestFolder = new File(rcmProperties.rcmWorkingDir, s"Manifest/$productName")
          if (manifestFolder.exists()) {
            if(!rcmFolder.exists()) rcmFolder.mkdirs()
            manifestFolder.listFiles().foreach(f => {
              if (f.isFile && f.extension.toLowerCase == "mf")
                f.copyFileToDir(rcmFolder)
            })
          }
        }
        // Suffix is empty when the folder holds no manifests.
        val lastInstalledPatchRcm = getMaxManifestVersion(rcmFolder)
        display.printSuccess(dummyStep, s"RCM manifests downloaded successfully$lastInstalledPatchRcm")
        InstallerLoggerProvider.defaultLogger.info(s"RCM manifests downloaded successfully$lastInstalledPatchRcm")
      }

      val avaPropertyPrefix = INIPath.parse("ava")
      // AVA settings come from the "ava" section. AVA is downloaded only when RCM is defined
      // (outer check), AVA is in scope, and AVA is defined.
      val avaProperties = new TableauProperties(rootProperties.prefixed(avaPropertyPrefix))

      if (executionDependedOnFlags.ava && avaProperties.isAVADefined) {
        val avaManifestFolder = manifestFolder / "AVA"
        val avaFolder = avaManifestFolder / "products" / s"AVA_$productName" / rcmVersionsAndPatches
        printDownload()
        display.printInfo(dummyStep, "downloading AVA")
        InstallerLoggerProvider.defaultLogger.info("downloading AVA")
        if (processLauncher.compareVersion(rcmProperties.rcmVersion, "5.9") >= 0) {
          val avaMngPrd = new ManageProductInfo(rcmProperties, s"AVA_$productName", infoType = ManageProductInfoInfoType.version)
          if(!avaManifestFolder.exists()) avaManifestFolder.mkdir()
          val avaZippedManifest = new File(manifestFolder, "ava.zip")
          avaMngPrd.get(avaZippedManifest, overwrite = true)
          if (avaZippedManifest.exists()) {
            ZipUtil.unpack(avaZippedManifest, avaManifestFolder, new NameMapper() {
              override def map(name: String) = {
                if (name.contains(rcmVersionsAndPatches) && name.toLowerCase.endsWith(".mf")) {
                  name
                } else {
                  null
                }
              }
            })
          }
        }
        else {
          val avaManifestFolder = new File(rcmProperties.rcmWorkingDir, s"Manifest/AVA_$productName")
          if (avaManifestFolder.exists()) {
            if(!avaFolder.exists()) avaFolder.mkdirs()
            avaManifestFolder.listFiles().foreach(f => {
              if (f.isFile && f.extension.toLowerCase == "mf")
                f.copyFileToDir(avaFolder)
            })
          }
        }
        val lastInstalledPatchAva = getMaxManifestVersion(avaFolder)
        display.printSuccess(dummyStep, s"AVA manifests downloaded successfully$lastInstalledPatchAva")
        InstallerLoggerProvider.defaultLogger.info(s"AVA manifests downloaded successfully$lastInstalledPatchAva")
      }
    }

    // AIS target layout AIS/Manifest/<product> is the folder updateCurrentManifestAlreadyExists
    // and updateManifest look in.
    val aisManifestFolder = manifestFolder/"AIS"/"Manifest"
    val aisFolder = aisManifestFolder/productName
    if (executionDependedOnFlags.ais && aisProperties.isAISDefined) {
      if (!aisManifestFolder.exists()) aisManifestFolder.mkdirs()
      printDownload()
      display.printInfo(dummyStep, "downloading from AIS")
      InstallerLoggerProvider.defaultLogger.info("downloading from AIS")
      val aisAdmin = new AISAdmin(aisProperties)

      // AIS 4.17 or later is queried for files under <product>/ in its Manifest directory ending
      // in .mf or .MF. Older versions are read straight from the instance path.
      if (processLauncher.compareVersion(aisAdmin.getAisVersion(), "4.17") >= 0) {
          aisAdmin.getFilesFromAisByRegex(s"""$productName[/](.*?)\\.((?:mf)|(?:MF))""", Option("Manifest"),
            aisManifestFolder.getAbsolutePath, (1, """The "Manifest" directory does not exist"""))

      }
      else {
        val manifestFolder = new File(aisProperties.instancePath, s"Manifest/$productName")
        if (manifestFolder.exists()) {
          if(!aisFolder.exists()) aisFolder.mkdirs()
          manifestFolder.listFiles().foreach(f => {
            if (f.isFile && f.extension.toLowerCase == "mf")
              f.copyFileToDir(aisFolder)
          })
        }
      }
      val lastInstalledPatchAis = getMaxManifestVersion(aisFolder)
      display.printSuccess(dummyStep, s"AIS manifests downloaded successfully$lastInstalledPatchAis")
      InstallerLoggerProvider.defaultLogger.info(s"AIS manifests downloaded successfully$lastInstalledPatchAis")
    }

    if (checkPrereq) {
      //check prerequisite in AIS and then RCM
      val preReqPropPrefix = INIPath.parse("prerequisites")
      val preReq = new PrerequisitesProps(rootProperties.prefixed(preReqPropPrefix))
      // An empty required patch, from being out of scope or unset, makes checkPatchPrereq return
      // 0.
      val rcmPrevPatch = if (executionDependedOnFlags.rcm) preReq.prevRcmPatchOpt.getOrElse("") else ""
      val aisPrevPatch = if (executionDependedOnFlags.ais) preReq.prevAisPatchOpt.getOrElse("") else ""
      val aisRet = checkPatchPrereq(aisFolder, productName, aisPrevPatch)
      // RCM is checked only when the AIS check passed
      val rcmRet = if (aisRet != 0) 0 else checkPatchPrereq(rcmFolder, productName, rcmPrevPatch)
      aisRet + rcmRet
    }
    else 0
  }

  /**
   * Strips the three-character ".mf" suffix, sorts the names with StringUtils.compareVersion in
   * descending order, and reports the first. It returns "" when the folder is missing or holds no
   * manifests, so callers' messages just lack the suffix.
   */
  def getMaxManifestVersion(manifestFolder: File): String = {
     if (manifestFolder.exists()) {
       val installedPatches = manifestFolder.listFiles().map(_.getName).collect { case x if x.toLowerCase.endsWith(".mf") => x.substring(0,x.length-3)}
       if (installedPatches.length > 0) {
           s" - last installed version: ${installedPatches.sortWith((x,y) => StringUtils.compareVersion(x,y) > 0).head}"
       }
       else
         ""
     }
     else
      ""
  }

  //scan manifests folder for the required patch; if missing print an error message and return 1
  def checkPatchPrereq(manifestFolder: File, productName: String, requiredPatch: String) = {
    def reportMissing(): Int = {
      val dummyStep = MultiStep("Prerequisites Solution Version Check", Nil)
      display.printError(dummyStep, s"$productName Version $requiredPatch is required and missing.")
      InstallerLoggerProvider.defaultLogger.error(s"$productName Version $requiredPatch is required and missing.")
      1
    }
    // No required patch means nothing to check, which gives 0.
    if (requiredPatch.nonEmpty) {
      if (manifestFolder.exists()) {
        val installedPatches = manifestFolder.listFiles().map(_.getName).collect { case x if x.toLowerCase.endsWith(".mf") => x.substring(0, x.length - 3) }
        // The base name must equal the patch exactly; only the ".mf" suffix test ignores case.
        if (installedPatches.contains(requiredPatch))
          0
        else
          reportMissing()
      }
      else
        reportMissing()
    }
    else
      0
  }

  //check manifest folder to see if corresponding manifests already exist in downloaded manifests
  def updateCurrentManifestAlreadyExists(imageFolder: File, workFolder: File, productName: String) = {
    // Sets each product flag when every .mf file in the image Manifest folder has a file of the
    // exact same name in that product's downloaded folder. Example: image 7.1.mf and 7.2.mf, AIS
    // holding both, RCM only 7.1.mf gives ais=true, rcm=false. An image Manifest folder without
    // .mf files sets all three flags; no such folder clears all three.
    manifestAlreadyExistsFlags =
      if (imageFolder.exists && (imageFolder / "Manifest").exists && (imageFolder / "Manifest").listFiles.size > 0) {
        val manifestFiles = imageFolder / "Manifest"
        val imageManifests = manifestFiles.listFiles().map(_.getName).filter(_.toLowerCase.endsWith(".mf")).toList

        val manifestFolder = new File(workFolder, "DownloadedManifest")
        val rcmManifestFolder = manifestFolder / "RCM"
        val rcmFolder = rcmManifestFolder / "products" / productName / rcmVersionsAndPatches
        val rcmExistingManifests = if (rcmFolder.exists) rcmFolder.list.toList else List.empty

        val avaManifestFolder = manifestFolder / "AVA"
        val avaFolder = avaManifestFolder / "products" / s"AVA_$productName" / rcmVersionsAndPatches
        val avaExistingManifests = if (avaFolder.exists) avaFolder.list.toList else List.empty

        val aisManifestFolder = manifestFolder / "AIS"
        val aisFolder = aisManifestFolder / "Manifest" / productName
        val aisExistingManifests = if (aisFolder.exists) aisFolder.list.toList else List.empty

        // A length of 0 or less means no image manifest is missing on the server.
        val aisFlag = imageManifests.filterNot(aisExistingManifests.toSet).length <= 0
        val rcmFlag = imageManifests.filterNot(rcmExistingManifests.toSet).length <= 0
        val avaFlag = imageManifests.filterNot(avaExistingManifests.toSet).length <= 0
        ManifestAlreadyExists(aisFlag, rcmFlag, avaFlag)
      } else ManifestAlreadyExists(false, false, false)

    manifestAlreadyExistsFlags
  }

  // check if the application is dependent on the platform/product
  // this can be determined by the location of the step that it belongs to in the steps tree
  private def checkDependOnPlatformProduct(stepName: String, platformProductName: String): Boolean = {
    // Only direct children of the root are searched for the group, and the first with that name
    // ignoring case is used. The result is true when any step in its subtree, the group itself
    // included, has stepName.
    resolvedRootStep match {
      case MultiStep(_, steps, _, _, _) if (steps.count(_.name.equalsIgnoreCase(platformProductName)) > 0 )=> {
        val productSteps = flattenSteps(steps.filter(_.name.equalsIgnoreCase(platformProductName)).head)
        productSteps.count(_.name.equalsIgnoreCase(stepName)) > 0
      }
      case _ => false
    }
  }

  /**
   * Turns on at most one product flag, testing AIS, then RCM, then AVA, and never turns a flag
   * off. The group name itself, e.g. "RCM Steps", turns on rcm.
   */
  private def updateExecutionDependedFlags(stepName: String): ExecutionDependedOn = {
    if (stepName.isEmpty) executionDependedOnFlags
    executionDependedOnFlags =
      if (checkDependOnPlatformProduct(stepName, "AIS Steps"))
        ExecutionDependedOn(true, executionDependedOnFlags.rcm, executionDependedOnFlags.ava)
      else if (checkDependOnPlatformProduct(stepName, "RCM Steps"))
        ExecutionDependedOn(executionDependedOnFlags.ais, true, executionDependedOnFlags.ava)
      else if (checkDependOnPlatformProduct(stepName, "AVA Steps"))
        ExecutionDependedOn(executionDependedOnFlags.ais, executionDependedOnFlags.rcm, true)
      else executionDependedOnFlags
    executionDependedOnFlags
  }

  def updateExecutionDependedFlags(stepsNames: List[String], excludedList: List[String]): ExecutionDependedOn = {
    // With no include names, the top-level children of the root after exclusions are used.
    // Otherwise each found include step is used, with exclusions applied.
    val stepsToExecute: List[Step] = {
      if (stepsNames.isEmpty) {
        buildExcludedStep(resolvedRootStep, excludedList) match {
          case MultiStep(_, steps, _, _, _) => steps.filter(!_.name.isEmpty)
          case _ => List.empty
        }
      } else {
        val steps = getSteps(stepsNames)
        steps.iterator.collect { case Right(step) => step }.map(x =>buildExcludedStep(x._1, excludedList)).toList
      }
    }
    // Flags accumulate across steps, so selecting an AIS step and an RCM step turns on both.
    stepsToExecute.foreach(x => updateExecutionDependedFlags(x.name))
    executionDependedOnFlags
  }
}
