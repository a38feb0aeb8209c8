/*
 * Immutable record of three boolean flags, with case-class equality and copy.
 */
package com.valbedex.installer

case class ExecutionDependedOn(ais: Boolean, rcm: Boolean, ava: Boolean)
