/*
 * Rewrites a property tree so that any section holding a leaf named "value", "specialized" or
 * "specialized-by-db-type" reads as a single property value instead of a child section. wrap
 * decorates each level lazily, and wrapperToProp computes the replacement value for such a
 * section. replacePropertiesValue wraps the reader's tree, rebuilds the reader's prefix above it
 * with addParents, and re-applies that prefix.
 */
package com.valbedex.installer.properties

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.config.{RegularPropValue, Properties, PropertyReader, PropertyValue}
import com.valbedex.installer.config.ini.Path
import com.valbedex.installer.db.{DBProperties, DBTypeProp}
import com.valbedex.installer.processlauncher.ProcessLauncher

import scala.util.Try

/**
  * Replace properties value when ini file using the replace instruction.
  * @param prefixedProps -properties
  * @param processLauncher - launcher service
  */
class ReplaceProperties(val prefixedProps: PropertyReader)(implicit val processLauncher: ProcessLauncher) extends ExceptionHandling {

  /**
   * A child counts as a wrapper if any of the three keys is a leaf there, even if "value" itself
   * is absent.
   */
  private def isValWrapper(pr: Properties) = pr.enumerate.collect({
    case kv @ ("value" | "specialized" | "specialized-by-db-type", Left(_)) ⇒ kv
  }).nonEmpty

  private def wrapperToProp(pr: Properties): Try[Option[PropertyValue]] = for {
    specializedOpt <- Try(pr.localProp("specialized").map(_.value))
    specializedByDBOpt <- Try(pr.localProp("specialized-by-db-type").map(_.value))
    valueOpt <- Try(pr.localProp("value"))
    // A missing "value" throws inside the Try, so the result is a Failure rather than an exception
    // here.
    value = valueOpt.getOrElse(sys.error("missing replace value property."))
  } yield valueOpt.map(value ⇒ if (specializedByDBOpt.isDefined) {
        specializedByDBOpt match {
          // The text of "value" is a path, resolved against prefixedProps to find the database
          // section to read from.
          case Some(x) => new RegularPropValue(new DBProperties(prefixedProps.prefixed(Path.parse(value.value))).getPropertyByDBType(x))
          case None => value
        }
    } else {
      specializedOpt match {
        case Some("aisDbType") => value.map(x ⇒ DBTypeProp.find(x).asExternalConfiguration)
        case Some("jdbcUrl") => RegularPropValue(new DBProperties(prefixedProps.prefixed(Path.parse(value.value))).url)
        // An unknown specialization name throws inside the yield's Try and is returned as a
        // Failure.
        case Some(x) => sys.error(s"non supported specialized replacement '$x'.")
        case None => value
      }
    })

  private def wrap(pr: Properties): Properties = new Properties {
    // A real leaf under the key wins; a wrapper child is used only when there is none, and .get
    // rethrows its failure here.
    override def localProp(key: String): Option[PropertyValue] = pr.localProp(key).orElse(for {
      child ← pr.childProperties(key)
      if isValWrapper(child)
      v ← wrapperToProp(child).get
    } yield v)

    override def enumerate: Iterator[(String, Either[Try[PropertyValue], Properties])] = pr.enumerate.collect {
      // Wrapper children are listed as leaves carrying their Try, so failures surface only when
      // the entry is read.
      case (k, Right(child)) if isValWrapper(child) ⇒ (k, Left(wrapperToProp(child).map(_.get)))
      case (k, Right(child)) ⇒ (k, Right(wrap(child)))
      case x ⇒ x
    }

    // Wrapper children are hidden as sections because they are exposed as values by localProp.
    override def childProperties(key: String): Option[Properties] = pr.childProperties(key).collect {
      case p if !isValWrapper(p) ⇒ wrap(p)
    }
  }

  /**
   * For prefix a.b this yields a root whose only child is "a", whose only child is "b", which
   * holds pr.
   */
  private def addParents(p: Path, pr: Properties): Properties = {
    def nextProps = addParents(p.tail, pr)
    p match {
      case Path.empty ⇒ pr
      case Path(h :: _) ⇒
        new Properties {
          override def localProp(key: String): Option[PropertyValue] = None
          override def enumerate: Iterator[(String, Either[Try[PropertyValue], Properties])] = Iterator((h, Right(nextProps)))
          override def childProperties(key: String): Option[Properties] = if(key != h) None else Some(nextProps)
        }
    }
  }

  def replacePropertiesValue(propertyReader: PropertyReader): PropertyReader =
    // Nesting the wrapped tree under its own prefix keeps the prefixed lookup resolving to the
    // same level as the original reader.
    new PropertyReader(addParents(propertyReader.prefix, wrap(propertyReader.props)))
      .prefixed(propertyReader.prefix)
}
