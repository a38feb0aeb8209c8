// Stand-in for the maker's com.valbedex.bs library (not served by any registry): only the members
// the installer calls.
package com.valbedex.bs.infra.exceptions

import scala.util.{Failure, Success, Try}

class BSException(msg: String, cause: Throwable = null) extends RuntimeException(msg, cause)

trait ExceptionHandling {

  /**
   * A Success is returned unchanged; a Failure is wrapped in a BSException that carries `msg` and
   * keeps the original failure as its cause.
   */
  implicit class TryDecorator[T](t: Try[T]) {
    def decorate(msg: => String): Try[T] = t match {
      case s: Success[T] => s
      case Failure(e) => Failure(new BSException(msg, e))
    }
  }
}
