/*
 * Gives read access to a tree of configuration Properties, where a Path is walked segment by
 * segment through child Properties down to a local property. The prefix is used only to show full
 * paths in error messages. Typed getters, assertions and subtree views are all built on getProp.
 * overrideWith lays one tree over another as a lazy, deep merge in which the right side wins. The
 * companion Builder collects parsed INI sources and a fallback reader and hands them to ParsedIni
 * at build time, while apply turns plain maps into a reader through implicit Cnv converters.
 */
package com.valbedex.installer.config
import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.ConditionFailedException
import com.valbedex.installer.common.StringUtils
import com.valbedex.installer.config.ini.{IniParser, ParsedIni, Path, Resolver2}
import com.valbedex.installer.step.{AssertionResult, Assertions, FailedAssertion, PassedAssertion}

import java.io.File
import scala.annotation.tailrec
import scala.reflect.ClassTag
import scala.util.Try

/**
  * PropertyReader is a helper class providing higher-level interface to configuration properties
  *
  * PropertyReader must be instantiated from given Properties object and
  * their lifetime and mutability (or lack thereof) is tied to the supplied Property object
  *
  * PropertyReader allows querying properties as bool or String.
  * Non-optional property access throws ConditionFailedException if property is not set.
  */
  final class PropertyReader private(val props: Properties, val prefix: Path) extends Assertions with ExceptionHandling {
    def this(props: Properties) = this(props, Path.empty)

    /**
     * Formats a path for messages, keeping the prefix in brackets: prefix db with p url gives
     * "[db.]url", and an empty p gives "[db]".
     */
    private def fmtLocalPath(p: Path) =
      if (prefix == Path.empty) p.toString
      else if (p == Path.empty) s"[$prefix]"
      else s"[${prefix.toString}.]${p.toString}"

    def getProp(propName: String): Option[PropertyValue] = getProp(Path.parse(propName))
    /**
     * The walk runs inside Try so that any failure from Properties is rethrown by get with the
     * property path attached; a missing property gives None, not an exception.
     */
    def getProp(propPath: Path) = TryDecorator(Try {
      @tailrec
      def getPropImpl(p: Path, props: Properties): Option[PropertyValue] = p.items match {
        // Only the last segment is read as a local property; each earlier segment must name a
        // child Properties.
        case head :: Nil =>
          props.localProp(head)
        case head :: _ =>
          val nextProps = props.childProperties(head)
          // A missing intermediate section ends the lookup with None, so a.b.c with no section a
          // is simply absent.
          if (nextProps.isEmpty) {
            None
          } else {
            getPropImpl(p.tail, nextProps.get)
          }
        case Nil =>
          None // Empty configuration property path.
      }

      getPropImpl(propPath, this.props)
    }).decorate(s"failed reading property '${fmtLocalPath(propPath)}'.").get

    /**
      * @return Map of the 'deep' PropertyValues of the `PropertyReader`, where deep means that property is not necessarily local to the current PropertyReader, because some of the PropertyReaders might be nested
      */
    def listProps: Map[Path, PropertyValue] = iterateTryProps.toMap.mapValues(_.get)

    /**
     * Errors stay inside each Try, so one bad value does not stop the iteration; listProps calls
     * get and so throws on the first bad value.
     */
    def iterateTryProps: Iterator[(Path, Try[PropertyValue])] = {

      // Left entries are leaves, paired with their full path; Right entries are subtrees, recursed
      // into with the key appended.
      def flatten(prefix: Path, props: Properties): Iterator[(Path, Try[PropertyValue])] =
        for ((k, v) <- props.enumerate;
             kk = prefix.append(k);
             res <- v.fold(x => Iterator.single(kk -> TryDecorator(x).decorate(s"failed reading property '${fmtLocalPath(kk)}'.")), flatten(kk, _)))
          yield res

      flatten(Path.empty, props)
    }

    /**
      * @return PropertyValues local to the current PropertyReader, each wrapped in a Try
      */
    def localPropsRaw : Map[String, Try[PropertyValue]] =
      // Only Left entries are kept, so child sections are left out here and are reached through
      // childReaders.
      props.enumerate.collect {
        case (k, Left(pv)) =>
          (k, TryDecorator(pv).decorate(s"failed reading property '${fmtLocalPath(Path(k))}'."))
      }.toMap

    /**
      * @return evaluated PropertyValues local to the current PropertyReader. Note - values are evaluated upon access and are NOT cached
      */
    def localProps: Map[String, PropertyValue] =
      localPropsRaw.mapValues {_.get} // will throw the first encountered exception, if any

    /**
      * @return nested PropertyReaders of the current PropertyReader
      */
    def childReaders: Map[String, PropertyReader] =
      // Each child reader gets the extended prefix, so its error messages name the full path.
      props.enumerate.collect {
        case (k, Right(childReader)) => (k, new PropertyReader(childReader, prefix.append(k)))
      }.toMap

    /**
     * Only an absent property gives false; a value that cannot be read as a boolean still throws
     * from boolPropOpt.
     */
    def boolPropOrFalse(propName: String): Boolean = boolPropOpt(propName).getOrElse(false)
    def boolPropOrFalse(propPath: Path): Boolean = boolPropOpt(propPath).getOrElse(false)

    def boolPropOpt(propName: String): Option[Boolean] =
      // Failures from the lookup or from StringUtils.toBool are rethrown with a message naming the
      // property.
      TryDecorator(Try {getProp(propName) map {f => StringUtils.toBool(f.value)} })
        .decorate(s"property '$propName' contains incorrect boolean value.").get

    def boolPropOpt(propPath: Path): Option[Boolean] =
      TryDecorator(Try {getProp(propPath) map {f => StringUtils.toBool(f.value)} })
        .decorate(s"property '$propPath' contains incorrect boolean value.").get

    def boolProp(propName: String): Boolean = boolProp(Path.parse(propName))
    def boolProp(propPath: Path): Boolean =
      // An absent property ends in ConditionFailedException instead of None.
      boolPropOpt(propPath).getOrElse(throw ConditionFailedException(s"property ${fmtLocalPath(propPath)} contains incorrect boolean value"))

    def propOpt(propName: String): Option[String] = getProp(propName).map(_.value)
    def propOpt(propPath: Path): Option[String] = getProp(propPath).map(_.value)
    def prop(propName: String): String = prop(Path.parse(propName))
    /**
     * Unlike propOpt, a missing value raises ConditionFailedException.
     */
    def prop(propPath: Path): String = propOpt(propPath).getOrElse {
      throw ConditionFailedException(s"property ${fmtLocalPath(propPath)} is not defined")
    }

    /**
      * Returns a view on the subtree of the configuration with the given prefix
      */
    def prefixed(prefixPath: Path): PropertyReader = {
      // Each step uses childPropertiesOrEmpty, so a missing section does not fail; the empty-path
      // check stops the recursion before the match is reached.
      @tailrec
      def dig(props: Properties, path: Path): Properties = {
        if (path == Path.empty) {
          props
        } else {
          path.items match {
            case head :: _ =>
              dig(props.childPropertiesOrEmpty(head), path.tail)
          }
        }
      }

      val newProps = dig(this.props, prefixPath)
      // With an empty prefixPath, dig returns the same object, so this reader is reused instead of
      // wrapping the same tree again.
      if (newProps eq this.props) {
        this
      }else {
        new PropertyReader(newProps, this.prefix ++ prefixPath)
      }
    }

    def assertPropertyIsSet(propertyName: String): AssertionResult = assertPropertyIsSet(Path.parse(propertyName))
    def assertPropertyIsSet(propertyName: Path): AssertionResult = {
      val property = getProp(propertyName)
      // A value made only of whitespace counts as unset.
      property.filterNot(_.value.trim.isEmpty)
        .map(_ => PassedAssertion)
        .getOrElse(FailedAssertion(s"property: ${fmtLocalPath(propertyName)} is not set or is empty"))
    }

    /**
     * The implicit ClassTag only keeps this String* overload apart from the Path* one, since both
     * varargs signatures erase to Seq.
     */
    def assertPropertiesAreSet(propertyNames: String*)(implicit ct1: ClassTag[String]): AssertionResult =
      assertPropertiesAreSet(propertyNames.map(Path.parse):_*)
    /**
     * Starts from PassedAssertion and combines each path's result with and, so several missing
     * properties are reported together.
     */
    def assertPropertiesAreSet(propertyNames: Path*): AssertionResult = propertyNames
      .foldLeft(PassedAssertion: AssertionResult)((res, curr) => res and assertPropertyIsSet(curr))

    def overrideWith(rhs: PropertyReader): PropertyReader = {
      // The result is a view that delegates on every call, so later lookups always go back to lhs
      // and rhs.
      def overrideProps(lhs: Properties, rhs: Properties): Properties = new Properties {
        override def localProp(key: String): Option[PropertyValue] =
          // A local property in rhs hides the one with the same key in lhs.
          rhs.localProp(key).orElse(lhs.localProp(key))

        // Next two methods are the core of config-unification: a deep merge of both properties trees
        override def childProperties(key: String): Option[Properties] = {
          val lhsChild = lhs.childProperties(key)
          val rhsChild = rhs.childProperties(key)
          // When both sides have the section, the two are merged recursively; otherwise whichever
          // side has it is used as it is.
          val res1 = for (lhs <- lhsChild; rhs <- rhsChild) yield
            overrideProps(lhs, rhs)

          res1.orElse(lhsChild).orElse(rhsChild)
        }

        // For example, lhs {a=1, b.x=2} and rhs {b.y=3}: rhs yields b merged with lhs's b (x and
        // y), then lhs yields a, and its b is skipped because rhs has that child.
        override def enumerate: Iterator[(String, Either[Try[PropertyValue], Properties])] = {
          // rhs items come first; their children (recursively) override the matching lhs children
          for ((k, v) <- rhs.enumerate;
               v2 = v.fold(
                 l => Left(l),
                 r => {
                   val lhsChild: Option[Properties] = lhs.childProperties(k)
                   Right(lhsChild.map(overrideProps(_, r)).getOrElse(r))
                 })
               ) yield (k, v2)} ++
          // followed by the lhs items that rhs defines neither as property nor as child
            (for ((k, v) <- lhs.enumerate
             if rhs.localProp(k).isEmpty
             if rhs.childProperties(k).isEmpty
             ) yield (k, v))
      }

      // The merged reader keeps this reader's prefix, so messages still show this side's paths.
      val overridden = overrideProps(this.props, rhs.props)
      new PropertyReader(overridden, this.prefix)
    }

    def assertProperty(propertyName: String, expectedValue: String): AssertionResult = {
      assertPropertyIsSet(propertyName) and
        // The equality check reads the value through prop, which throws ConditionFailedException
        // when it is absent.
        assertEquals(prop(propertyName), expectedValue, s"property: $propertyName is not equal to $expectedValue")
    }

    def assertValidPathProperty(propertyName: String): AssertionResult = {
      assertPropertyIsSet(propertyName) and
        assertValidPath(prop(propertyName))
    }
  }

object PropertyReader {
  /**
    * Builds a PropertyReader consuming various configuration sources
    */
  class Builder extends ExceptionHandling {
    /**
     * Parsed sources build up in the order they are added; the fallback starts as the empty
     * reader.
     */
    var iniBuilder: ParsedIni = ParsedIni(Nil)
    var fallback : PropertyReader = PropertyReader.empty

    def appendParsed(ini: ParsedIni): Builder = {
      iniBuilder = iniBuilder :+ ini
      this
    }

    def withFile(f: File): Builder = appendParsed(IniParser.parseFile(f))
    def withFile(f: String): Builder = appendParsed(IniParser.parseFile(f))
    /**
     * None leaves the builder unchanged.
     */
    def withFile(p: Option[File]): this.type = {
      p.foreach(withFile)
      this
    }

    def withFileOptional(f: File): Builder = {
      // Option(f) turns null into None, and a file that does not exist is skipped instead of being
      // parsed.
      val optional = Option(f).filter(_.exists())
      withFile(optional)
    }

    def withFolder(dir: File): Builder = {
      val canonicalDir: File = dir.getCanonicalFile
      // A non-canonical directory is read again through its canonical form, so failures name both
      // the given and the resolved path.
      if (canonicalDir != dir) {
        TryDecorator(Try{this withFolder canonicalDir})
          .decorate(s"Failed reading conf files from folder $dir (resolves to $canonicalDir).")
          .get
      }
      else {
        if (!canonicalDir.exists()){
          sys.error(s"$canonicalDir does not exist.")
        }

        if (!canonicalDir.isDirectory) {
          sys.error(s"$canonicalDir is not a directory")
        }

        TryDecorator(Try {
          // Only regular files ending in .conf, in any case, are read; listFiles does not fix an
          // order, so the order in which they are added depends on the file system.
          for (f <- canonicalDir.listFiles() if f.isFile && f.getName.toLowerCase.endsWith(".conf")) {
            this withFile f
          }

          this
        }).decorate(s"Failed reading configuration files from $canonicalDir").get
      }
    }

    def withString(str: String): Builder = appendParsed(IniParser.parseString(str))
    def withResource(p: String, classLoader: ClassLoader = null): Builder = appendParsed(IniParser.parseResource(p, classLoader))

    /**
     * The decryptor and the fallback are passed on to ParsedIni, which builds the final reader.
     */
    def build(decryptor: String => String): PropertyReader = iniBuilder.toTreeAwareReader(decryptor, fallback)
    def withFallback(fallbackProps: PropertyReader): Builder = {
      // Each call lays the new reader over the earlier fallbacks, so a later fallback wins where
      // keys clash.
      fallback = fallback overrideWith fallbackProps
      this
    }
  }

  def newBuilder: Builder = new Builder

  val empty: PropertyReader = new PropertyReader(Properties.empty)

  /**
   * isIdentity lets apply tell a no-op converter apart and skip the mapping.
   */
  trait Cnv[-A, +B] extends (A => B) {def isIdentity: Boolean}
  /**
   * Cnv[T, T] can never match Cnv[String, Path], so this does not clash with the String converters
   * below.
   */
  implicit def IdentityCnv[T]: Cnv[T, T] = new Cnv[T, T] {
    override def isIdentity = true
    override def apply(v1: T) = v1
  }

  implicit object stringToPathCnv extends Cnv[String, Path] {
    override def apply(v1: String): Path = Path.parse(v1)
    override def isIdentity = false
  }
  implicit object stringToPropCnv extends Cnv[String, PropertyValue] {
    /**
     * A plain string becomes a RegularPropValue holding that text.
     */
    override def apply(v1: String): PropertyValue = RegularPropValue(v1)
    override def isIdentity = false
  }

  def apply[K, V](m: Map[K, V])(implicit cnvK: Cnv[K, Path], cnvV: Cnv[V, PropertyValue]): PropertyReader = {
    // Done in two stages; a stage is skipped when its converter is the identity
    val m1: Map[K, PropertyValue] = if (cnvV.isIdentity) m.asInstanceOf[Map[K, PropertyValue]] else m.mapValues(cnvV)
    val m2: Map[Path, PropertyValue] = if (cnvK.isIdentity) m1.asInstanceOf[Map[Path, PropertyValue]] else m1.map {
      case (k, v) => cnvK(k) -> v
    }
    // The Path-keyed map is handed to Resolver2, which builds the reader.
    Resolver2.propertyReader(m2)
  }
}
