/*
 * Builds an InstallerProvider of type T by reflection. It scans the runtime class's declared
 * constructors and keeps those whose parameter types are all among three known values: the process
 * launcher, the configuration and the version getter. It then invokes one of them. The trait
 * exposes this as a factory: the launcher and getter are fixed implicitly at creation, while the
 * configuration arrives with each apply call.
 */
package com.valbedex.installer
import com.valbedex.installer.processlauncher.{ProcessLauncher}
import com.valbedex.bs.infra.exceptions.{ExceptionHandling}
import scala.util.{Try}
import scala.reflect.{ClassTag}
import java.lang.reflect.{Constructor}
import com.valbedex.installer.rcm.RcmAppSrvProps.RCMVersionGetter

object WithInstantiatorFactories extends ExceptionHandling {
  class ByReflection[T <: InstallerProvider : ClassTag](implicit processLauncher : ProcessLauncher, rcmVersionGetter : RCMVersionGetter) extends InstallerProviderInstantiator {
    
    override def apply(cfg : InstallerConfiguration) : T = {
      type MappedCtor = (Constructor[T], Array[AnyRef])
      
      // Supplies a value for every constructor parameter, or None if some parameter type is unknown
      def mapCtor(ctor : Constructor[_]) : Option[Array[AnyRef]] = {
        // Lookup uses exact Class keys, so a parameter declared as a supertype or subtype of these
        // three finds no value and disqualifies its constructor.
        val m = Map[Class[_], AnyRef](
          classOf[ProcessLauncher] -> processLauncher,
          classOf[InstallerConfiguration] -> cfg,
          classOf[RCMVersionGetter] -> rcmVersionGetter)

        val iter = for {
          pt <- ctor.getParameterTypes.iterator
        } yield m.get(pt)

        // Starts from an empty array, so a no-argument constructor maps to Some(empty). Once any
        // parameter misses, None persists: (ProcessLauncher, String) gives Some([launcher]), then
        // None.
        iter.foldLeft(Option(Array()) : Option[Array[AnyRef]]) {(prmsOpt, prmOpt) =>
          prmsOpt match {
            case Some(prevPrms) => 
              prmOpt match {
                case Some(prm) => Some(prevPrms :+ prm)
                case _ => None
              }
            case _ => None
          }
        }
      }
      def chooseCtor : Option[MappedCtor] = {
        val iter = 
          for {
            rawCtor <- implicitly[ClassTag[T]].runtimeClass.getDeclaredConstructors.iterator
            ctor = rawCtor.asInstanceOf[Constructor[T]]
            ctorMapping = mapCtor(ctor) if ctorMapping.isDefined
          } yield (ctor, ctorMapping.get)

        // Among the constructors that can be satisfied, keeps the last one with the fewest parameters
        iter.foldLeft(Option.empty : Option[MappedCtor]) { (b, c) =>
          (b, c) match {
            case (None, c) => Some(c)
            // Using >= lets a later constructor with an equal count replace an earlier one: for
            // sizes 2, 1, 1 the second one-parameter constructor wins.
            case (Some((_, prmsOfB)), (_, prmsOfC)) if prmsOfB.size >= prmsOfC.size => Some(c)
            case (b, _) => b
          }
        }
      }

      val optCtorMapping = chooseCtor
      val retTry = Try {implicitly[ClassTag[T]].runtimeClass} flatMap {clazz =>
        for {
          (ctor, prms) <- Try {optCtorMapping getOrElse {sys.error(s"no matching constructor for $clazz")}}
          // A failure raised by the constructor is labelled with the class name before
          // propagating.
          inst <- Try {ctor.newInstance(prms:_*)}.decorate(s"failed to instantiate $clazz.")
        } yield inst
      }

      // Rethrows any captured failure, so apply either returns an instance or throws.
      retTry.get
    }
  }
}
trait WithInstantiatorFactories extends ExceptionHandling {
  def byReflection[T <: InstallerProvider : ClassTag](implicit processLauncher : ProcessLauncher, rcmVersionGetter : RCMVersionGetter) : InstallerProviderInstantiator = new WithInstantiatorFactories.ByReflection[T]
}
