/*
 * Models configuration as a tree in which each key holds either a leaf value or a nested node,
 * with a shared empty node used when a child section is absent.
 */
package com.valbedex.installer.config

import scala.util.Try

object Properties {
  val empty : Properties = new Properties {
    override def localProp(key: String): Option[PropertyValue] = None
    override def enumerate: Iterator[(String, Either[Try[PropertyValue], Properties])] = Iterator.empty
    override def childProperties(key: String): Option[Properties] = None
  }

}

trait Properties {
  def localProp(key : String) : Option[PropertyValue]
  def childProperties(key : String) : Option[Properties]
  @inline
  final def childPropertiesOrEmpty(key : String) = childProperties(key).getOrElse(Properties.empty)
  def enumerate : Iterator[(String, Either[Try[PropertyValue],Properties])] //try valued are leafs
}
