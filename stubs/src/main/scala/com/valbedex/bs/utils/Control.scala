// Stand-in for the maker's com.valbedex.bs library (not served by any registry): only the members
// the installer calls.
package com.valbedex.bs.utils

object Control {

  /**
   * Loan pattern: applies `f` to the resource and closes it afterwards, also when `f` throws.
   */
  def using[A <: AutoCloseable, B](resource: A)(f: A => B): B =
    try f(resource)
    finally if (resource != null) resource.close()
}
