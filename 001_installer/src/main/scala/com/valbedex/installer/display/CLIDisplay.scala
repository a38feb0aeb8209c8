/*
 * Prints installer step status to an ANSI console, indented by depth. Final results (success,
 * error, warning) stop the spinner and print a permanent line, then save the cursor position.
 * printInfo instead redraws one line through the spinner, restoring that saved position after each
 * frame so progress overwrites itself.
 */
package com.valbedex.installer.display

import java.io.PrintStream

import com.valbedex.installer.step.Step
import org.fusesource.jansi.{Ansi, AnsiConsole}

class CLIDisplay(val out: PrintStream = AnsiConsole.out,
                 val err: PrintStream = AnsiConsole.err,
                 val indentString: String = "    ") extends Display {

  lazy val spinner = new Spinner

  override val DefaultColor = Console.RESET

  override def printSuccess(step: Step, message: String) = {
    // Clears any progress line left by printInfo before writing the result.
    print("")
    print(s"$stepIndex (v) ${step.name}: $message", Console.BOLD + Console.GREEN, newLine = true)
  }

  override def printError(step: Step, message: String) = {
    print("")
    print(s"$stepIndex (x) ${step.name}: $message", Console.BOLD + Console.RED, newLine = true)
  }

  override def printWarning(step: Step, message: String) = {
    print("")
    print(s"$stepIndex (!) ${step.name}: $message", Console.YELLOW, newLine = true)
  }

  //overwrite the line, used to display progress for the current action
  override def printInfo(step: Step, message: String) = {
    spinner showWithSpinner { spinnerChar =>
      print(s"$stepIndex ($spinnerChar) ${step.name}: $message")
      // Returns the cursor to the position saved after the last permanent line, so the next
      // spinner frame lands on the same line.
      out.print(Ansi.ansi().restorCursorPosition())
      out.flush()
    }
  }

  //erases the current line and prints over it; with newLine, stops the spinner and saves the cursor position
  override def print(line: String, color: String = DefaultColor, newLine: Boolean = false) = {

    if(newLine) {
      // The spinner is stopped first so its callback cannot redraw over the permanent line.
      spinner stopSpinner()
    }
    out.print(Ansi.ansi().eraseLine())
    out.flush()
    if (newLine) {
      // The "\r" restarts at column zero after the erase. With the default indent, depth 2 gives
      // eight spaces.
      out.println(color + "\r" +(indentString * depth) + (line) + Console.RESET)
      out.print(Ansi.ansi().saveCursorPosition())
      out.flush()
    } else {
      out.print(color + "\r" +(indentString * depth) + (line) + Console.RESET)
    }
  }
}

object DefaultDisplay extends CLIDisplay
