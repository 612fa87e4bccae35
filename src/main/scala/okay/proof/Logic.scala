package okay.proof

import scala.util.hashing.MurmurHash3

// Hash of a node from its tag and the hashes of its parts.
inline private[proof] def mix(tag: Int, a: Int): Int =
  // The tag keeps nodes of different kinds with equal parts from hashing alike. The length given
  // to finalizeHash is the number of parts after the tag.
  MurmurHash3.finalizeHash(MurmurHash3.mix(MurmurHash3.mix(0x9e3779b9, tag), a), 1)

inline private[proof] def mix(tag: Int, a: Int, b: Int): Int =
  MurmurHash3.finalizeHash(MurmurHash3.mix(MurmurHash3.mix(MurmurHash3.mix(0x9e3779b9, tag), a), b), 2)

inline private[proof] def mix(tag: Int, a: Int, b: Int, c: Int): Int =
  MurmurHash3.finalizeHash(MurmurHash3.mix(MurmurHash3.mix(MurmurHash3.mix(MurmurHash3.mix(0x9e3779b9, tag), a), b), c), 3)

private[proof] def listHash(xs: List[Any]): Int =
  var h = 17
  var l = xs
  while l.nonEmpty do
    h = MurmurHash3.mix(h, l.head.hashCode)
    l = l.tail
  MurmurHash3.finalizeHash(h, 0)

// Union that returns one side unchanged when the other is empty.
inline private[proof] def union[A](a: Set[A], b: Set[A]): Set[A] =
  // Returns the other set itself rather than a copy when one side is empty.
  if a.isEmpty then b else if b.isEmpty then a else a ++ b

/** A sort of the object logic: the kind of object a term denotes. */
enum Sort:
  case Int, Dec, Str
  case Named(name: String)

/** A function symbol with its argument sorts and result sort. */
final case class Fn(name: String, args: List[Sort], result: Sort):
  /**
   * Each node's hash is computed once at construction from its parts' stored hashes, so hashing a
   * tree costs one mix per node.
   */
  override val hashCode: Int = mix(1, name.hashCode, listHash(args), result.hashCode)

/** A predicate symbol with its argument sorts. */
final case class Pred(name: String, args: List[Sort]):
  override val hashCode: Int = mix(2, name.hashCode, listHash(args))

/** A first-order term.
  *
  * Integers and decimals are arbitrary-precision; a [[Term.Ap]] applies an
  * uninterpreted function.
  *
  * Each term carries a canonical [[key]], computed once: two terms are
  * structurally equal exactly when their keys are equal.
  */
sealed trait Term:

  /** The canonical key: two terms are equal exactly when their keys are. */
  lazy val key: String = Logic.key(this)

  /** The free variables of the term. */
  lazy val free: Set[Term.V] = this match
    case v: Term.V => Set(v)
    case Term.Ap(_, as) => as.foldLeft(Set.empty[Term.V])((acc, t) => union(acc, t.free))
    case _ => Set.empty

object Term:

  /** A variable, distinguished by name. */
  final case class V(name: String, sort: Sort) extends Term:
    override val hashCode: Int = mix(3, name.hashCode, sort.hashCode)
    override def toString: String = name

  /** An integer constant. */
  final case class I(value: BigInt) extends Term:
    override val hashCode: Int = mix(4, value.hashCode)
    override def toString: String = value.toString

  /** A decimal constant. */
  final case class D(value: BigDecimal) extends Term:
    override val hashCode: Int = mix(5, value.hashCode)
    override def toString: String = Logic.plain(value.bigDecimal)

  /** A string constant. */
  final case class S(value: String) extends Term:
    override val hashCode: Int = mix(6, value.hashCode)
    override def toString: String = "\"" + value + "\""

  /** The application of an uninterpreted function. */
  final case class Ap(fn: Fn, args: List[Term]) extends Term:
    override val hashCode: Int = mix(7, fn.hashCode, listHash(args))

    override def toString: String =
      if args.isEmpty then fn.name else fn.name + "(" + args.mkString(", ") + ")"

/** A formula of first-order logic with equality and arithmetic comparison. */
sealed trait Formula:

  /** The free variables of the formula. */
  lazy val free: Set[Term.V] = this match
    case Formula.Eq(a, b) => union(a.free, b.free)
    case Formula.Lt(a, b) => union(a.free, b.free)
    case Formula.Le(a, b) => union(a.free, b.free)
    case Formula.P(_, as) => as.foldLeft(Set.empty[Term.V])((acc, t) => union(acc, t.free))
    case Formula.Not(f) => f.free
    case Formula.And(a, b) => union(a.free, b.free)
    case Formula.Or(a, b) => union(a.free, b.free)
    case Formula.Imp(a, b) => union(a.free, b.free)
    // The set is shared unchanged when x does not occur in it.
    case Formula.All(x, f) => if f.free.contains(x) then f.free - x else f.free
    case Formula.Ex(x, f) => if f.free.contains(x) then f.free - x else f.free
    case _ => Set.empty

  def &&(that: Formula): Formula = Formula.And(this, that)
  def ||(that: Formula): Formula = Formula.Or(this, that)
  infix def implies(that: Formula): Formula = Formula.Imp(this, that)
  def unary_! : Formula = Formula.Not(this)

object Formula:
  case object True extends Formula
  case object False extends Formula

  /** Equality of two terms. */
  final case class Eq(a: Term, b: Term) extends Formula:
    override val hashCode: Int = mix(8, a.hashCode, b.hashCode)
    override def toString: String = s"$a = $b"

  /** Strict comparison less-than of two terms. */
  final case class Lt(a: Term, b: Term) extends Formula:
    override val hashCode: Int = mix(9, a.hashCode, b.hashCode)
    override def toString: String = s"$a < $b"

  /** Non-strict comparison less-than-or-equal of two terms. */
  final case class Le(a: Term, b: Term) extends Formula:
    override val hashCode: Int = mix(10, a.hashCode, b.hashCode)
    override def toString: String = s"$a ≤ $b"

  /** The application of an uninterpreted predicate. */
  final case class P(pred: Pred, args: List[Term]) extends Formula:
    override val hashCode: Int = mix(11, pred.hashCode, listHash(args))
    override def toString: String = pred.name + "(" + args.mkString(", ") + ")"

  final case class Not(f: Formula) extends Formula:
    override val hashCode: Int = mix(12, f.hashCode)
    override def toString: String = "¬" + f

  final case class And(a: Formula, b: Formula) extends Formula:
    override val hashCode: Int = mix(13, a.hashCode, b.hashCode)
    override def toString: String = "(" + a + " ∧ " + b + ")"

  final case class Or(a: Formula, b: Formula) extends Formula:
    override val hashCode: Int = mix(14, a.hashCode, b.hashCode)
    override def toString: String = "(" + a + " ∨ " + b + ")"

  final case class Imp(a: Formula, b: Formula) extends Formula:
    override val hashCode: Int = mix(15, a.hashCode, b.hashCode)
    override def toString: String = "(" + a + " → " + b + ")"

  final case class All(x: Term.V, f: Formula) extends Formula:
    override val hashCode: Int = mix(16, x.hashCode, f.hashCode)
    override def toString: String = "∀" + x + ". " + f

  final case class Ex(x: Term.V, f: Formula) extends Formula:
    override val hashCode: Int = mix(17, x.hashCode, f.hashCode)
    override def toString: String = "∃" + x + ". " + f

  /** Nested universal quantification. */
  def all(xs: Term.V*)(f: Formula): Formula = xs.foldRight(f)(All(_, _))

/** Operations on the object logic. */
object Logic:

  // The canonical key. Names and strings are prefixed with their length in
  // code points, so that a key reads back unambiguously.
  private def cps(s: String): Int = s.codePointCount(0, s.length)
  /**
   * The length prefix lets a key be read back unambiguously. For example, "ab" becomes "2:ab", so
   * "x" and "xI" cannot run together in a key such as "v1:xI".
   */
  private def named(s: String): String = s"${cps(s)}:$s"

  def sortKey(s: Sort): String = s match
    case Sort.Int      => "I"
    case Sort.Dec      => "D"
    case Sort.Str      => "S"
    case Sort.Named(n) => "N" + named(n)

  // A decimal, with trailing zeros removed so that values equal as decimals
  // share one form.
  def plain(d: java.math.BigDecimal): String =
    // Zero of any scale, such as 0.00, maps to "0". Other values lose trailing zeros and never use
    // exponent form: 1.500 gives "1.5" and 1E+3 gives "1000".
    if d.signum == 0 then "0"
    else d.stripTrailingZeros.toPlainString

  def key(t: Term): String = t match
    case Term.V(s, sort)  => "v" + named(s) + sortKey(sort)
    // Digits vary in length, so ";" ends the number and keeps it apart from whatever follows.
    case Term.I(n)        => "i" + n.toString + ";"
    case Term.D(n)        => "d" + plain(n.bigDecimal) + ";"
    case Term.S(s)        => "s" + named(s)
    case Term.Ap(fn, as)  =>
      "a" + named(fn.name) + fn.args.length + "(" + fn.args.map(sortKey).mkString + ")" +
        sortKey(fn.result) + "[" + as.map(_.key).mkString + "]"

  /** Code points order, not the encoding's (UTF-16) order: the two differ on
    * code points above the basic multilingual plane. */
  val byCodePoints: Ordering[String] = (a: String, b: String) =>
    // The two strings advance separately because a code point above the basic plane takes two
    // chars. When one string runs out first, the one with more code points left sorts later, so
    // "a" comes before "ab".
    var i = 0
    var j = 0
    var order = 0
    while order == 0 && i < a.length && j < b.length do
      val x = a.codePointAt(i)
      val y = b.codePointAt(j)
      order = java.lang.Integer.compare(x, y)
      i += Character.charCount(x)
      j += Character.charCount(y)
    if order != 0 then order
    else java.lang.Integer.compare(a.codePointCount(i, a.length), b.codePointCount(j, b.length))

  /** Terms ordered by their keys, in code points order. */
  val termOrder: Ordering[Term] = Ordering.by[Term, String](_.key)(byCodePoints)

  // The sort of a term, absent when its application does not fit the function's
  // signature. Only a well-sorted term has a sort.
  def sortOf(t: Term): Option[Sort] = t match
    case Term.V(_, s)    => Some(s)
    case _: Term.I       => Some(Sort.Int)
    case _: Term.D       => Some(Sort.Dec)
    case _: Term.S       => Some(Sort.Str)
    case Term.Ap(fn, as) => if fits(as, fn.args) then Some(fn.result) else None

  private def fits(as: List[Term], ss: List[Sort]): Boolean =
    // Argument count must equal the signature's length. An argument that has no sort itself makes
    // the whole application fail.
    if as.isEmpty && ss.isEmpty then true
    else if as.isEmpty || ss.isEmpty then false
    else if !sortOf(as.head).contains(ss.head) then false
    else fits(as.tail, ss.tail)

  /** Does the formula apply every symbol at the sort its signature fixes, and
    * compare only values of one sort? */
  def wellSorted(f: Formula): Boolean = f match
    case Formula.True | Formula.False => true
    // Both sides must have a sort, and it must be the same one.
    case Formula.Eq(a, b) => sortOf(a).isDefined && sortOf(a) == sortOf(b)
    case Formula.Lt(a, b) => numeric(a, b)
    case Formula.Le(a, b) => numeric(a, b)
    case Formula.P(p, as) => fits(as, p.args)
    case Formula.Not(g) => wellSorted(g)
    case Formula.And(a, b) => wellSorted(a) && wellSorted(b)
    case Formula.Or(a, b) => wellSorted(a) && wellSorted(b)
    case Formula.Imp(a, b) => wellSorted(a) && wellSorted(b)
    case Formula.All(_, g) => wellSorted(g)
    case Formula.Ex(_, g) => wellSorted(g)

  private def numeric(a: Term, b: Term): Boolean =
    val s = sortOf(a)
    // Int and Dec are never compared with each other. Both sides must share one numeric sort.
    s == sortOf(b) && (s.contains(Sort.Int) || s.contains(Sort.Dec))

  /** Substitution of a term for a free variable. */
  def subst(t: Term, x: Term.V, by: Term): Term = t match
    case v: Term.V => if v == x then by else v
    case Term.Ap(fn, as) =>
      // A subterm without x is returned as it is rather than rebuilt.
      if t.free.contains(x) then Term.Ap(fn, as.map(subst(_, x, by)))
      else t
    case _ => t

  /** Substitution of a term for a free variable, renaming bound variables to
    * avoid capture. */
  def subst(f: Formula, x: Term.V, by: Term): Formula =
    // If x is not free, the formula is returned as the same instance. This also covers True and
    // False.
    if !f.free.contains(x) then f
    else f match
      case Formula.Eq(a, b) => Formula.Eq(subst(a, x, by), subst(b, x, by))
      case Formula.Lt(a, b) => Formula.Lt(subst(a, x, by), subst(b, x, by))
      case Formula.Le(a, b) => Formula.Le(subst(a, x, by), subst(b, x, by))
      case Formula.P(p, as) => Formula.P(p, as.map(subst(_, x, by)))
      case Formula.Not(g) => Formula.Not(subst(g, x, by))
      case Formula.And(a, b) => Formula.And(subst(a, x, by), subst(b, x, by))
      case Formula.Or(a, b) => Formula.Or(subst(a, x, by), subst(b, x, by))
      case Formula.Imp(a, b) => Formula.Imp(subst(a, x, by), subst(b, x, by))
      case Formula.All(y, g) => binder(y, g, x, by)(Formula.All(_, _))
      case Formula.Ex(y, g) => binder(y, g, x, by)(Formula.Ex(_, _))
      case other => other

  private def binder(y: Term.V, g: Formula, x: Term.V, by: Term)(make: (Term.V, Formula) => Formula): Formula =
    if y == x then make(y, g)
    else if by.free.contains(y) then
      // x is avoided too. Otherwise renaming y to x would let the following substitution replace
      // occurrences that were bound.
      val y2 = fresh(y, by.free ++ g.free + x)
      make(y2, subst(subst(g, y, y2), x, by))
    else make(y, subst(g, x, by))

  def fresh(y: Term.V, avoid: Set[Term.V]): Term.V =
    // Tries y1, y2, … and returns the first name not in avoid. Only names are compared, not sorts,
    // so a variable of another sort still blocks its name. The search always ends because avoid is
    // finite.
    Iterator.from(1).map(i => Term.V(y.name + i, y.sort)).find(v => !avoid.exists(_.name == v.name)).get

  /** Equality up to renaming of bound variables. */
  def alphaEq(a: Formula, b: Formula): Boolean = (a, b) match
    case _ if a eq b => true
    // hashCode is a stored val, so comparing it first rejects most unequal pairs before the
    // structural comparison.
    case _ if a.hashCode == b.hashCode && a == b => true
    case (Formula.All(x, f), Formula.All(y, g)) => x.sort == y.sort && alphaBody(x, f, y, g)
    case (Formula.Ex(x, f), Formula.Ex(y, g)) => x.sort == y.sort && alphaBody(x, f, y, g)
    case (Formula.Not(f), Formula.Not(g)) => alphaEq(f, g)
    case (Formula.And(a1, b1), Formula.And(a2, b2)) => alphaEq(a1, a2) && alphaEq(b1, b2)
    case (Formula.Or(a1, b1), Formula.Or(a2, b2)) => alphaEq(a1, a2) && alphaEq(b1, b2)
    case (Formula.Imp(a1, b1), Formula.Imp(a2, b2)) => alphaEq(a1, a2) && alphaEq(b1, b2)
    // Atoms and constants bind nothing, so for them alpha-equality is plain structural equality.
    case _ => false

  private def alphaBody(x: Term.V, f: Formula, y: Term.V, g: Formula): Boolean =
    if x == y then alphaEq(f, g)
    else
      // z must not occur free in either body, nor be x or y. The caller has already checked that
      // the sorts match, so taking x's sort for z fits both sides.
      val z = fresh(x, f.free ++ g.free + x + y)
      alphaEq(subst(f, x, z), subst(g, y, z))
end Logic
