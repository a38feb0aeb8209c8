/*
 * Turns installer command-line arguments into an InstallerConfiguration using a scopt parser. Each
 * command and option is an action that returns an updated copy of the configuration, starting from
 * one seeded with the raw arguments. The three top-level commands are install, upgrade and show;
 * show has its own verbose flag and install, upgrade and properties subcommands. Once every action
 * has run, checkConfig rules reject install-only options given with show, and reject from/to
 * versions that do not parse or are out of order. Callers build a CLIParser and call parse.
 */
package com.valbedex.installer

import com.valbedex.installer.common.ImageName

/**
 * name and ver appear in the usage header, and exe is the program name in the syntax line.
 */
case class CLIParser(name: String, ver: String, exe: String, settingsFile: Option[String] = None)   {

  import InstallerModes._

  /**
   * Built once per CLIParser instance, so repeated parse calls reuse the same option definitions.
   */
  val parser = new scopt.OptionParser[InstallerConfiguration]( exe) {
    // When parsing or a check fails, scopt prints the usage text along with the error.
    override def showUsageOnError = true

    head(name, ver)
    note(s"Specific syntax:\n${exe} { install [options] | upgrade [options] | show [install|upgrade] [options] | show properties | {-v | --version} | {-h | --help} }\n")

    help("help") abbr "h" text "Displays this usage syntax."

    version("version") abbr "v" text "Displays this installer version."

    note("\n")

    note("Command: install [options]")
    note("Perform the installation. By default performs the installation of all the tasks and all their steps.")

    // Commands are hidden from scopt's generated usage, so the notes written above are the only
    // help text users see for them.
    cmd(install) hidden() action {(_, c) =>
      c.copy(command = InstallerConfigurationCommand.Install)
    } text "Perform the installation. By default performs the installation of all the tasks and all their steps."

    note("\n")

    note("Command: upgrade [options]")
    note("Perform the upgrade. By default performs the upgrade of all the tasks and all their steps.")

    cmd(upgrade) hidden() action {(_,c) =>
      c.copy(command = InstallerConfigurationCommand.Upgrade)
    } text "Perform the upgrade. By default performs the upgrade of all the tasks and all their steps."

    note("\n")

    note("Command: show install|upgrade [options]")
    note("Shows the tasks to install/upgrade. By default shows all the install tasks.")
    note("-V | --verbose")
    note("      Shows the details of the steps within the tasks.")

    note("\n")

    note("Command: show properties")
    note("Shows the effective configured conf files properties.")

    // Each nested subcommand may appear at most once and only sets its own flag on
    // showConfiguration, so several can be combined in one show call.
    cmd(show) hidden() action {(_, c) =>
      c.copy(command = InstallerConfigurationCommand.Show)
    } children(
          opt[Unit]('V', "verbose") hidden() action {(x, c) =>
            c.copy(showConfiguration = c.showConfiguration.copy(verbose = true))
          } text "Shows the details of the steps within the tasks.",

          cmd(install) hidden() minOccurs 0 maxOccurs 1 action { (_, c) => c.copy(showConfiguration = c.showConfiguration.copy(installCmd = true)) } text "Shows the installation steps.",
          cmd(upgrade) hidden() minOccurs 0 maxOccurs 1 action { (_, c) => c.copy(showConfiguration = c.showConfiguration.copy(upgradeCmd = true)) } text "Shows the upgrade steps.",
          cmd("properties") hidden() minOccurs 0 maxOccurs 1 action { (_, c) => c.copy(showConfiguration = c.showConfiguration.copy(propertiesCmd = true)) } text "Shows the effective configured conf files properties."
    )
      // These options come after show's children and so belong to every command; the checks below
      // narrow the ones that suit only install or upgrade.
      note("\nOptions:")

      opt[String]('F', "from") valueName "<from version>" minOccurs 0 maxOccurs 1 action {
        (x, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(fromVersion = Some(x)))
      } text "Define the first version to install."

      opt[String]('T', "to") valueName "<to version>" minOccurs 0 maxOccurs 1 action {
        (x, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(toVersion = Some(x)))
      } text "Define the last version to install."

      // Values are appended in the order given, up to 1024 times, so "-i a -i b" leaves the step
      // list ending with a and then b.
      opt[String]('i', "include") valueName "<task/step>" minOccurs 0 maxOccurs 1024 action {
        (step, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(steps = c.installConfiguration.steps :+ step))
      } text "Installs a specific task or step. This option may be specified multiple times."

      opt[String]('x', "exclude") valueName "<task/step>" minOccurs 0 maxOccurs 1024 action {
        (step, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(excludeSteps = c.installConfiguration.excludeSteps :+ step))
      } text "Excludes a specific task or step from the installation. This option may be specified multiple times."

      // The show checks below treat any non-null logsPath as given, so this option is detected by
      // that comparison.
      opt[java.io.File]('l', "log") valueName "<logs path>" minOccurs 0 maxOccurs 1 action {
        (x, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(logsPath = x))
      } text "Define the logs path. By default <installer root>/logs."

      opt[Unit]('f', "force") action {(_, c) =>
        c.copy(installConfiguration = c.installConfiguration.copy(force = true))
      } text "Forces installation of all the steps, even if these were previously installed. (Only for install/upgrade commands)"

      opt[Unit]("ignorePlatformPrereqs") action {(_, c) =>
        c.copy(installConfiguration = c.installConfiguration.copy(ignorePlatformPrereqs = true))
      } text "Ignore all platform prerequisite checks (Only for install/upgrade commands)"

      opt[Unit]("ignoreSolutionVersionPrereqs") action {(_, c) =>
        c.copy(installConfiguration = c.installConfiguration.copy(ignoreSolutionVersionPrereqs = true))
      } text "Ignore all solution version prerequisite checks (Only for install/upgrade commands)"

      opt[java.io.File]('w', "work") valueName "<work folder path>" minOccurs 0 maxOccurs 1 action {
        (x, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(workFolderPath = x))
      } text "Define the work folder path. By default <installer root>/work. (Only for install/upgrade commands)"

      opt[java.io.File]('c', "conf") valueName "<configuration file path>" minOccurs 0 maxOccurs 1 action {
        (x, c) =>
          c.copy(installConfiguration = c.installConfiguration.copy(confFolderPath = x))
      } text "Define the configuration folder path. By default <installer root>/conf."

    // checkConfig rules run on the final configuration after every action, so option order on the
    // command line does not affect them.
    checkConfig { c =>
        if ((c.installConfiguration.logsPath != null) && (c.command == InstallerConfigurationCommand.Show))
          failure("The logs path option is only for install/upgrade commands. ")
        else success
    }

    checkConfig { c =>
        if (c.installConfiguration.force && (c.command == InstallerConfigurationCommand.Show))
          failure("The force option is only for install/upgrade commands. ")
        else success
    }

    checkConfig { c =>
        if ((c.installConfiguration.workFolderPath != null) && (c.command == InstallerConfigurationCommand.Show))
          failure("The work folder path option is only for install/upgrade commands. ")
        else success
    }

    // versions are validated by parsing them behind a placeholder image name
    checkConfig { c =>
      // The version is parsed as "x " plus the value, so "--from 2.1" is checked as "x 2.1"; a
      // None result marks the version invalid.
      c.installConfiguration.fromVersion match {
        case None => success
        case Some(v) if ImageName.tryParse(s"x $v").isDefined => success
        case Some(v) => failure(s"From version must be a valid version string (given value: '$v').")
      }
    }

    checkConfig { c =>
      c.installConfiguration.toVersion match {
        case None => success
        case Some(v) if ImageName.tryParse(s"x $v").isDefined => success
        case Some(v) => failure(s"To version must be a valid version string (given value: '$v').")
      }

    }

    // The for-comprehension gives None when either bound is missing or unparsable, and getOrElse
    // turns that into success. The range is therefore checked only when both bounds parse, and bad
    // strings are left to the two checks above.
    checkConfig { c =>
      (for {
        fv <- c.installConfiguration.fromVersion
        from @ ImageName(_, fvv) <- ImageName.tryParse(s"x $fv")
        tv <- c.installConfiguration.toVersion
        to @ ImageName(_, tvv) <- ImageName.tryParse(s"x $tv")
      } yield ImageName.totalOrdering.lteq(from, to) match {
        case true => success
        case false => failure(s"Invalid [from, to] version range, 'From' must preceed 'To'. (given range: [$fvv,$tvv]).")
      }).getOrElse(success)
    }
  }


  /**
   * Returns None when parsing or any check fails; on success it returns the configuration built by
   * the actions, whose args field keeps the original arguments as a list.
   */
  def parse(args: Array[String]): Option[InstallerConfiguration] = {
    parser.parse(args, InstallerConfiguration(args = args.toList))
  }
}

object CLIParser{

  /**
   * Builds the parser with settingsFile left at its default of None.
   */
  def apply(name: String, ver: String, exe: String, stepsList: List[String]): CLIParser = {
    new CLIParser(name, ver, exe)
  }

}

/**
 * The same words name both the top-level commands and show's nested subcommands, so the two stay
 * spelled alike.
 */
object InstallerModes {

  val upgrade = "upgrade"
  val install = "install"
  val show    = "show"
}
