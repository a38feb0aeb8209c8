/*
 * Supplies implicits for SQL work: a wrapper that lets a ResultSet be used as an iterator, and
 * three string interpolators. Each interpolator turns its arguments into strings and joins them
 * with the literal parts. sql and sqlRaw double single quotes in arguments, while sqlDDL accepts
 * only plain identifiers. Only sqlRaw leaves backslash escapes in the literal parts untranslated.
 */
package com.valbedex.installer.utils.implicits

import com.valbedex.installer.utils.implicits.StringOpsImplicits.RichRegex
import org.apache.commons.lang3.StringUtils

import java.sql.ResultSet
import scala.language.implicitConversions

object DBOpsImplicits {

  // hasNext moves the cursor forward; next returns the same ResultSet positioned on the current row
  implicit class RsIterator(rs : ResultSet) extends Iterator[ResultSet] {
    def hasNext: Boolean = rs.next()
    def next() : ResultSet = rs
  }

  private val dbIdentifierRegex = "^[a-zA-Z_][a-zA-Z0-9_]*$".r

  /**
   * Doubles each single quote, so O'Brien becomes O''Brien.
   */
  private def sqlEscape(str: String): String = StringUtils.replace(str, "'", "''")

  implicit class ExtraStringContext(val sc: StringContext) extends AnyVal {
    private def _handle(strProcess: (String => String))(paramsProcess: String => String, args: Any*): String = {
      // Throws unless there is exactly one more literal part than arguments, which keeps pi.next()
      // from running out inside the loop.
      sc.checkLengths(args)
      val parts = sc.parts
      val pi = parts.iterator
      val ai = args.iterator
      val bldr = new java.lang.StringBuilder(strProcess(pi.next()))
      while (ai.hasNext) {
        bldr append paramsProcess(ai.next.toString)
        bldr append strProcess(pi.next())
      }
      bldr.toString
    }

    private def _handleEscape: (String => String, Seq[Any]) => String = {
      _handle(StringContext.treatEscapes)(_, _: _*)
    }

    private def _handleRaw: (String => String, Seq[Any]) => String = {
      _handle(identity)(_, _: _*)
    }

    def sql(args: Any*): String = {
      _handleEscape(sqlEscape, args)
    }

    def sqlRaw(args: Any*): String = {
      _handleRaw(sqlEscape, args)
    }

    // arguments must be plain identifiers, anything else is rejected
    def sqlDDL(args: Any*): String = {
      // For example, user_1 passes, while 1user or a-b throws.
      _handleEscape(x => if (RichRegex(dbIdentifierRegex).matches(x)) x else throw new RuntimeException("Invalid DB Identifier"), args)
    }
  }

}
