/*
 * Assertion error carrying a message, for a condition that failed.
 */
package com.valbedex.installer

case class ConditionFailedException(message: String) extends AssertionError(message)
