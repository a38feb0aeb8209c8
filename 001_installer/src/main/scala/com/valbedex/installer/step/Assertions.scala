/*
 * Checks installer preconditions and returns pass-or-fail values instead of throwing. Each assert
 * helper yields the shared PassedAssertion or a FailedAssertion carrying a message. Results chain
 * with "and", and toTry turns a failure into a BSException.
 */
package com.valbedex.installer.step

import java.io.File

import com.valbedex.bs.infra.exceptions.BSException

import scala.util.{Failure, Success, Try}

sealed trait AssertionResult {
  def isSuccess: Boolean
  /**
   * Short-circuits: the by-name next is evaluated only when this result passed, so a chain stops
   * at its first failure and returns that failure.
   */
  def and(next: => AssertionResult) = if (!this.isSuccess) this else next

  def toTry: Try[AssertionResult]
}

object PassedAssertion  extends AssertionResult {
  val isSuccess = true

  override def toTry: Try[AssertionResult] = new Success(this)
}

case class FailedAssertion(msg: String) extends AssertionResult {
  def isSuccess: Boolean = false

  override def toTry: Try[AssertionResult] = new Failure(new BSException(msg))
}

trait Assertions{

  def assertValidPath(s: String): AssertionResult = {
    assertValidPath(new File(s))
  }

  def assertValidPath(f: File): AssertionResult = {
    assert(f.exists(), s"path ${f.getCanonicalPath} doesn't exist")
  }


  /**
   * The message is by-name, so it is built only on failure; in assertValidPath, getCanonicalPath
   * therefore runs only for missing paths.
   */
  def assert(cond: Boolean, message: => String): AssertionResult = {
    if (cond) PassedAssertion
    else fail(message)
  }

  def fail(message: String): FailedAssertion = {
      FailedAssertion(message)
  }

  def assertEquals(left: Any, right: Any, msg: => String): AssertionResult = {
    assert(left == right, s"${msg}. ${left} is not equal to ${right}")
  }

  def assertEquals(left: Any, right: Any): AssertionResult = {
    assert(left == right, s"${left} is not equal to ${right}")
  }

  def assertExecutable(file: File, msg: => String): AssertionResult = {
    assert(file.canExecute, msg)
  }

  def assertWritable(file: File, msg: => String): AssertionResult = {
    assert(file.canWrite && file.canRead, msg)
  }

  def assertExecutable(path: String, message: => String): AssertionResult = {
    assertExecutable(new File(path), message)
  }

}
