/*
 * Turns parsed INI lines into a tree of entries, follows the references between keys, and wraps
 * the result in a PropertyReader. merge builds one Entry tree per top-level key, and conflicting
 * definitions become AmbigEntry. propertyReader lays fallback entries under that tree with
 * recursiveMergeChildren. resolve then walks each top-level key depth-first through resolveKey,
 * threading an immutable ResolveState: the stack of paths in progress, the map being rewritten and
 * the paths already finished. mkPropertyReader exposes the final map, and Path is the dotted key
 * used at every step.
 */
package com.valbedex.installer.config.ini

import com.valbedex.bs.infra.exceptions.ExceptionHandling
import com.valbedex.installer.config._

import scala.util.Try

case class Path(items: List[String])
{
  override def toString: String = this.items.mkString(".")

  def head: String = items.head

  def tail: Path = Path(items.tail)

  def isEmpty: Boolean = this.items.isEmpty

  def hasTail: Boolean = !this.isEmpty && this.items.tail.nonEmpty

  def isLeaf: Boolean = !this.isEmpty && this.items.tail.isEmpty

  def append(x: String) = Path(items :+ x)

  /**
   * Lists every non-empty prefix, shortest first: a.b.c gives a, a.b, a.b.c.
   */
  def enumerate: List[Path] = this match {
    case Path(List()) => List()
    case Path(h :: t) => Path(List(h)) :: this.tail.enumerate.map(p => Path(h :: p.items))
  }

  /**
   * Drops the last item; the path must be non-empty, because tail of an empty list throws.
   */
  def parent = Path(this.items.reverse.tail.reverse)

  /**
   * Lazily yields ancestors from nearest to the empty path: a.b.c gives a.b, a, then the empty
   * path.
   */
  def parents: Stream[Path] = this.items match {
    case List() => Stream.Empty
    case _ =>
      val p = this.parent
      p #:: p.parents
  }

  /**
   * Returns the prefix shared with other and the rest of this path: a.b.c against a.x gives (a,
   * b.c).
   */
  def splitByCommonPrefix(other: Path): (Path, Path) =
    if (this.isEmpty) (this, this)
    else if (other.isEmpty) (Path.empty, this)
    else if (this.head == other.head) {
      val (path, nextSuffix) = this.tail.splitByCommonPrefix(other.tail)
      (Path(this.head :: path.items), nextSuffix)
    }
    else (Path.empty, this)

  def ++(rhs: Path): Path =
    if (this.isEmpty) rhs
    else if (rhs.isEmpty) this
    else Path(this.items ++ rhs.items)

}

object Path {
  import scala.math.Ordering.Implicits.seqDerivedOrdering

  val empty: Path = Path(List.empty)

  /**
   * Compares the item lists element by element, so a sorts before a.b, and a.b before b.
   */
  implicit val ord: Ordering[Path] = Ordering.by((res: Path) => res.items)

  /**
   * Splits on dots and trims each segment, so "a . b" parses to a.b.
   */
  def parse(pathStr: String) = Path(pathStr.split('.').iterator.map(_.trim).toList)

  def apply(items: String*): Path = Path(items.map(_.trim).toList)
}

object Resolver2 extends ExceptionHandling {

  /**
   * A node in the key tree; merge combines two definitions of the same key.
   */
  trait Entry {
    def encrypted: Boolean
    def merge(other: Entry): Entry
  }

  /**
   * isDefined is true for every Ref except NoRef, so broken, incompatible and cyclic refs also
   * count as defined.
   */
  trait Ref {
    def isDefined: Boolean = this != NoRef
  }

  case object NoRef extends Ref {}

  case class PendingRef(ref: Path) extends Ref {}

  case class BrokenRef(ref: Path) extends Ref {}

  case class IncompatibleRef(ref: Path) extends Ref {}

  case class CyclicRef(cycle: Set[Path]) extends Ref {}

  /**
   * An encrypted entry must carry a reference and no children, since it stands for one referenced
   * value.
   */
  case class TreeEntry(encrypted: Boolean, ref: Ref, children: Map[String, Entry]) extends Entry {
    require(!encrypted || ref.isDefined)
    require(children.isEmpty || !encrypted)

    override def merge(other: Entry): Entry = {
      other match {
        // Two trees combine only when at most one carries a reference and their encryption flags
        // match. Children present on both sides merge recursively, and keys found only in other
        // are added: {a} with {a,b} gives a merged and b added.
        case o@TreeEntry(oEnc, oRef, oChildren) if (!this.ref.isDefined || !oRef.isDefined) && this.encrypted == oEnc =>
          val newRef = if (this.ref.isDefined) this.ref else oRef
          val selfChildren = this.children.map { case (k, v) => (k, oChildren.get(k).map(v.merge).getOrElse(v)) }
          val restChildren = oChildren.filterKeys(k => !selfChildren.keySet.contains(k))
          val newChildren = selfChildren ++ restChildren
          TreeEntry(this.encrypted, newRef, newChildren)

        // Anything that cannot combine becomes an AmbigEntry listing both definitions in order.
        case other => (AmbigEntry(List(this)) merge other)
      }
    }
  }

  case class Val(encrypted: Boolean, value: String) extends Entry {
    override def merge(other: Entry): Entry = AmbigEntry(List(this)) merge other
  }

  /**
   * A value taken from the fallback reader; a failed Try counts as encrypted.
   */
  case class ForwardedVal(value: Try[PropertyValue]) extends Entry {
    override def encrypted: Boolean = value.map {
      case RegularPropValue(v) => false
      case EncryptedPropValue(v) => true
    }.getOrElse(true)

    override def merge(other: Entry): Entry = AmbigEntry(List(this)) merge other
  }

  /**
   * Holds conflicting definitions in order; merging with another AmbigEntry appends its list flat,
   * not nested.
   */
  case class AmbigEntry(entries: List[Entry]) extends Entry {
    def encrypted: Boolean = false

    override def merge(other: Entry): Entry = other match {
      case AmbigEntry(entries1) => AmbigEntry(this.entries ::: entries1)
      case x => AmbigEntry(this.entries ::: List(x))
    }
  }

  def merge(parsed: ParsedIni): Map[String, Entry] = {

    // Wraps a value in one TreeEntry per remaining segment: a.b.c=v yields Tree{b: Tree{c: Val}},
    // stored under a.
    def keyVal(path: Path, value: String, enc: Boolean): Entry = {
      if (path.isLeaf) Val(enc, value)
      else {
        val child = keyVal(path.tail, value, enc)
        TreeEntry(false, NoRef, Map(path.tail.head -> child))
      }
    }

    // Like keyVal, but the leaf is a TreeEntry holding a PendingRef and the line's encryption
    // flag.
    def keyRef(path: Path, ref: Path, enc: Boolean): TreeEntry = {
      if (path.isLeaf) TreeEntry(enc, PendingRef(ref), Map.empty)
      else {
        val child = keyRef(path.tail, ref, enc)
        TreeEntry(false, NoRef, Map(path.tail.head -> child))
      }
    }

    val filtered = parsed.parsedLines.collect {
      case KeyValue(k, v, enc) =>
        val p = Path.parse(k)
        (p.head, keyVal(p, v, enc))
      case KeyRef(k, r, enc, _) =>
        val p = Path.parse(k)
        (p.head, keyRef(p, Path.parse(r), enc))
    }

    // Folds in line order, so each later definition is merged into the earlier one; two values for
    // one leaf become AmbigEntry.
    filtered.foldLeft(Map.empty[String, Entry]) {
      case (m, x) =>
        val prev = m.get(x._1)
        val merged = prev.map(_ merge x._2).getOrElse(x._2)
        m.updated(x._1, merged)
    }
  }

  /**
   * stack's head is the path being resolved, currMap is rewritten as references resolve, and
   * resolvedEntries records finished paths so none is resolved twice.
   */
  case class ResolveState(stack: List[Path], currMap: Map[String, Entry], resolvedEntries: Map[Path, Entry]) {
    def currPath: Path = stack.head

    def pushPath(p: Path): ResolveState = copy(stack = p :: stack)

    def pushChild(childName: String): ResolveState = {
      val nextPath = currPath.append(childName)
      pushPath(nextPath)
    }

    def pop: ResolveState = copy(stack = stack.tail)

    def isParent(p: Path): Boolean = stack.contains(p)

    def isResolved: Boolean = isResolved(currPath)

    def isResolved(path: Path): Boolean = resolvedEntries.contains(path)

    /**
     * Records the entry as final for currPath and also writes it into the map.
     */
    def resolveEntry(newEntry: Entry): ResolveState =
      copy(resolvedEntries = resolvedEntries.updated(currPath, newEntry)).updateEntry(newEntry)

    /**
     * Rebuilds the tree from the root down to currPath; every step must be a TreeEntry that has
     * the next child, or the cast or children lookup throws.
     */
    def updateEntry(newEntry: Entry): ResolveState = {
      if (currPath.isLeaf) copy(currMap = currMap.updated(currPath.head, newEntry))
      else {
        val rootEntry = currMap(currPath.head)

        def upd(entry: Entry, path: Path): Entry = {
          if (path.isEmpty) newEntry
          else {
            val te = entry.asInstanceOf[TreeEntry]
            val nextEntry = te.children(path.head)
            val updatedEntry = upd(nextEntry, path.tail)
            te.copy(children = te.children.updated(path.head, updatedEntry))
          }
        }

        val updatedRootEntry = upd(rootEntry, currPath.tail)
        copy(currMap = currMap.updated(currPath.head, updatedRootEntry))
      }
    }

    /**
     * Returns the deepest entry reached, the consumed path and the unconsumed rest. With a ->
     * Tree{b: Val}, looking up a.b.c gives (Some(Val), a.b, c); an unknown root gives (None,
     * empty, path).
     */
    def lookUp(path: Path): (Option[Entry], Path, Path) = {
      val root = currMap.get(path.head)

      root match {
        case Some(r) => val (c, p1, p2) = dig(r, path.tail)
          (c, Path(path.head :: p1.items), p2)
        case None => (root, Path.empty, path)
      }
    }

    // descends through tree children as far as the path allows; returns (deepest entry, consumed prefix, remaining suffix)
    private def dig(ent: Entry, path: Path): (Option[Entry], Path, Path) = ent match {
      case TreeEntry(_, _, children) if path.items.nonEmpty => children.get(path.head) match {
        case Some(child) =>
          val (c, p1, p2) = dig(child, path.tail)
          (c, Path(path.head :: p1.items), p2)
        case None => (Some(ent), Path.empty, path)
      }
      case _ => (Some(ent), Path.empty, path)
    }
  }

  /**
   * The left side wins per key; only when the left is an unencrypted TreeEntry and the right is
   * also a TreeEntry are children merged recursively, keeping the left ref.
   */
  def recursiveMergeChildren(lhs: Map[String, Entry], rhs: Map[String, Entry]): Map[String, Entry] = {
    (lhs.keySet ++ rhs.keySet).iterator.map(k => (lhs.get(k), rhs.get(k)) match {
      case (Some(x@TreeEntry(xEnc, xr, xc)), Some(y@TreeEntry(yEnc, yr, yc))) if !x.encrypted =>
        (k, x.copy(children = recursiveMergeChildren(xc, yc)))
      case (None, Some(y)) => (k, y)
      case (Some(x), _) => (k, x)
    }).toMap
  }

  /**
   * The entry must be the one stored at currPath, as the assertion checks; any failure is rethrown
   * tagged with that path.
   */
  def resolveKey(ent: Entry, resolveState: ResolveState): ResolveState = TryDecorator(Try {
    assert(resolveState.lookUp(resolveState.currPath) == (Some(ent), resolveState.currPath, Path.empty), s"${resolveState.lookUp(resolveState.currPath)} == ${(Some(ent), resolveState.currPath, Path.empty)}")
    // post order dfs
    if (resolveState.isResolved) resolveState
    else {
      ent match {
        case Val(_, _) | ForwardedVal(_) =>
          resolveState.resolveEntry(ent)

        case x@AmbigEntry(_) =>
          resolveState.resolveEntry(x)

        // Resolves each child with its path pushed and popped, then rereads this tree, because
        // resolving children rewrote them in the map.
        case te@TreeEntry(enc, NoRef, children) =>
          val r1 = children.foldLeft(resolveState) {
            case (rs, (ck, _)) =>
              val r2 = rs.pushChild(ck)
              // A child may already be resolved through another entry's reference, so it is
              // skipped and the stack is left as it was. Another entry's reference may also have
              // rewritten part of it, so the child is read from the current map.
              if (rs.isResolved(r2.currPath)) rs
              else resolveKey(r2.lookUp(r2.currPath)._1.get, r2).pop
          }

          val (Some(updatedEntry), _, _) = r1.lookUp(r1.currPath)
          r1.resolveEntry(updatedEntry)

        case te@TreeEntry(enc, PendingRef(ref), children) =>
          resolveState.lookUp(ref) match {
            // The target exists in full and is final. A leaf with a different encryption flag
            // becomes IncompatibleRef, and a plain leaf is replaced by the target itself. With
            // local children, those are laid over the target's children and the result is resolved
            // again as a plain tree.
            case (Some(r), p1, p2) if p2 == Path.empty && resolveState.isResolved(ref) =>
              if (children.isEmpty && enc != r.encrypted) {
                val updatedEntry = te.copy(ref = IncompatibleRef(ref))
                resolveState.updateEntry(updatedEntry).resolveEntry(updatedEntry)
              }
              else if (children.isEmpty) resolveState.updateEntry(r).resolveEntry(r)
              else {
                r match {
                  case rTree@TreeEntry(_, NoRef, rChildren) =>
                    val mergedChildren = recursiveMergeChildren(children, rChildren)
                    val intermediateResult = TreeEntry(enc, NoRef, mergedChildren)
                    resolveKey(intermediateResult, resolveState.updateEntry(intermediateResult))
                  // The target is not a plain tree, so the reference is dropped and only the local
                  // children are kept.
                  case _ =>
                    val treeEntryNoRef = te.copy(ref = NoRef)
                    resolveKey(treeEntryNoRef, resolveState.updateEntry(treeEntryNoRef))
                }
              }

            // Only a prefix p1 of the target exists, or the target is not resolved yet. If p1 is
            // still on the stack, following it would loop. A plain tree p1 without the next child
            // never gets it, so that target is missing (the last case).
            case (Some(r), p1, p2) if !resolveState.isResolved(p1) && (r match {
              case TreeEntry(_, NoRef, _) => p2 == Path.empty
              case _ => true
            }) =>
              // Example: a.x referencing a while a is being resolved finds a on the stack, so a.x
              // becomes CyclicRef with its children cleared.
              if (resolveState.isParent(p1)) {
                val cyclicEntry = te.copy(ref = CyclicRef(resolveState.stack.toSet), children = Map.empty)
                resolveState.updateEntry(cyclicEntry).resolveEntry(cyclicEntry)
              }
              else {
                // Resolves the reached prefix first, with its own path pushed, then retries this
                // entry against the updated state.
                val resolveR = resolveKey(r, resolveState.pushPath(p1)).pop
                resolveKey(ent, resolveR)
              }

            // The target cannot be reached: a leaf becomes BrokenRef, while an entry with children
            // keeps them and loses the reference.
            case (_, _, _) =>
              if (children.isEmpty) {
                val brokenRefEntry = te.copy(ref = BrokenRef(ref))
                resolveState.updateEntry(brokenRefEntry).resolveEntry(brokenRefEntry)
              }
              else {
                val treeEntryNoRef = te.copy(ref = NoRef)
                resolveKey(treeEntryNoRef, resolveState.updateEntry(treeEntryNoRef))
              }
          }

        // A broken, incompatible or cyclic reference (one copied in with another entry's subtree)
        // is final as it is.
        case te: TreeEntry =>
          resolveState.resolveEntry(te)
      }
    }
  }).decorate(s"failed resolving ${resolveState.currPath}").get

  /**
   * Each top-level key starts with an empty stack; the state carries over, so a key resolved
   * through a reference is later skipped.
   */
  def resolve(merged: Map[String, Entry]): Map[String, Entry] = {
    val rs1 = ResolveState(List(), merged, Map.empty)
    val rs2 = merged.keySet.foldLeft(rs1) {
      case (rs, k) =>
        assert(rs.stack.isEmpty)
        val pushed = rs.pushPath(Path(List(k)))
        val initialEntry = rs.currMap(k)
        val resolved = resolveKey(initialEntry, pushed)
        resolved.pop
    }
    rs2.currMap
  }

  /**
   * Only Val, ForwardedVal and unencrypted unreferenced trees with children are exposed; other
   * entries are left out of enumerate, and localProp gives None for them.
   */
  private def mkPropertyReader(resolvedm: Map[String, Entry], decryptor: (String) => String): PropertyReader = {

    // Lazy so these functions can refer to mkProperties, defined below them.
    lazy val entryToPropValue: PartialFunction[Entry, Try[PropertyValue]] =
    {
      case Val(false, v) => Try(RegularPropValue(v))
      case Val(true, v) => Try(EncryptedPropValue(decryptor(v)))
      case ForwardedVal(tr) => tr
    }

    lazy val entryToProperties: PartialFunction[Entry, Properties] = {
      case TreeEntry(false, NoRef, children) if children.nonEmpty =>
        mkProperties(children)
    }

    lazy val entryToEither: PartialFunction[Entry, Either[Try[PropertyValue], Properties]] =
      entryToPropValue.andThen(Left(_: Try[PropertyValue])) orElse entryToProperties.andThen(Right(_: Properties))

    def mkProperties(resolved: Map[String, Entry]): Properties = {
      new Properties {
        // A failed value rethrows here through get.
        override def localProp(key: String): Option[PropertyValue] = resolved.get(key).collect(entryToPropValue).map(_.get)
        override def enumerate: Iterator[(String, Either[Try[PropertyValue], Properties])] = resolved.iterator.collect { case (k, ent) if entryToEither.isDefinedAt(ent) => (k, entryToEither(ent)) }
        override def childProperties(key: String): Option[Properties] = resolved.get(key).collect(entryToProperties)
      }
    }

    new PropertyReader(mkProperties(resolvedm))
  }

  /**
   * Converts a fallback reader into entries; a child reader replaces a local value of the same
   * name, since the right side of ++ wins.
   */
  private def propsToEntries(reader: PropertyReader): Map[String, Entry] = {
    val locals = reader.localPropsRaw.mapValues(ForwardedVal)
    val children = reader.childReaders.mapValues(r => TreeEntry(false, NoRef, propsToEntries(r)))
    val merged = locals ++ children
    // mapValues is lazy; build a strict map
    merged.view.force
  }

  def propertyReader(parsed: ParsedIni, decryptor: (String) => String, fallback: PropertyReader = PropertyReader.empty): PropertyReader = {
    val fallbackEntries = propsToEntries(fallback)
    val mergedParsed = merge(parsed)
    // Parsed lines come first, so they override fallback entries key by key.
    val merged = recursiveMergeChildren(mergedParsed, fallbackEntries)
    val resolved = resolve(merged)
    mkPropertyReader(resolved, decryptor)
  }

  /**
   * Builds INI lines from the map with a placeholder location and resolves them, passing encrypted
   * values through unchanged.
   */
  def propertyReader(m: Map[Path, PropertyValue]): PropertyReader = {
    val fakeLocation = Location("NA", -1)
    val parsedLines = m.map { case (p, pv) => KeyValue(p.toString, pv.value, pv.isInstanceOf[EncryptedPropValue])(fakeLocation) }
    val parsedIni = ParsedIni(parsedLines.toSeq)
    propertyReader(parsedIni, identity[String])
  }
}
