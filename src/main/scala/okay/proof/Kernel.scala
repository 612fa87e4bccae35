/**
  * A small proof kernel. Only code in this file can build a `Kernel.Thm`,
  * and a `Kernel` accepts only theorems it made itself, compared by object
  * identity, so a theorem of one theory cannot be used in another.
  *
  * Terms are variables, constants, and applications of the `Fns` members,
  * which `Arithmetic` can compute.
  */
package okay.proof

enum Rule:
  /** `f ⊢ f`: a hypothesis stands alone. */
  case Assume(f: Formula)

  /** An axiom of the kernel's theory, by name. */
  case Axiom(name: String)

  /** A closed, well-sorted formula that `Arithmetic.truth` computes to be true. */
  case Compute(f: Formula)

  case AndI(a: Thm, b: Thm)
  case AndE1(t: Thm)
  case AndE2(t: Thm)
  case OrI1(t: Thm, right: Formula)
  case OrI2(left: Formula, t: Thm)

  /** Case analysis: from `a ∨ b`, and one conclusion under `a` and under `b`, that conclusion. */
  case OrE(t: Thm, left: Thm, right: Thm)

  /** Discharges the hypothesis `f`. */
  case ImpI(f: Formula, t: Thm)
  case ImpE(imp: Thm, arg: Thm)
  case NotI(f: Formula, t: Thm) // premise concludes False
  case NotE(not: Thm, t: Thm)

  /** `¬¬a ⊢ a`: the one classical rule. */
  case Classic(t: Thm)

  /** False proves any well-sorted formula. */
  case FalseE(t: Thm, f: Formula)

  case AllI(x: Term.V, t: Thm) // x not free in the hypotheses
  case AllE(t: Thm, by: Term)
  case ExI(x: Term.V, f: Formula, by: Term, t: Thm) // t must conclude f[x:=by]
  case ExE(ex: Thm, y: Term.V, t: Thm)

  /** `t = t`. */
  case Refl(t: Term)

  /** From `s = u` and a proof of `f[x:=s]`, conclude `f[x:=u]`. */
  case Subst(eq: Thm, x: Term.V, f: Formula, t: Thm)

  /** Integer induction from 0: from `f[x:=0]` and `∀x. 0 ≤ x ∧ f → f[x:=x+1]`, conclude `∀x. 0 ≤ x → f`. */
  case Induct(x: Term.V, f: Formula, base: Thm, step: Thm)

  /** A comparison whose sides differ by a constant, decided by that constant. */
  case Norm(f: Formula)

  /** A linear combination of comparisons of one sort (nonnegative coefficients
    * on `≤`/`<`, any sign on `=`, integral over `Int`), concluding `0 ≤` or
    * `0 <` the sum.
    */
  case LinComb(premises: List[(Thm, BigDecimal)])

  /** `a = b` from `a ≤ b` and `b ≤ a`, over `Int` or `Dec`. */
  case Antisym(le: Thm, ge: Thm)

  /** `0 ≤ F` over `Int`, divided by the gcd of F's coefficients, the constant floored. */
  case Tighten(t: Thm)

  /** `0 ≤ f·g` from comparisons of `f` and `g` with 0; strict when both are
    * strict, an equation when either is one. */
  case MulNonneg(a: Thm, b: Thm)

  /** `0 ≤ t·t` for a numeric term. */
  case Square(t: Term)

/** A named set of closed, well-sorted axioms. */
final class Theory private (val name: String, val axioms: Map[String, Formula]):
  def apply(n: String): Option[Formula] = axioms.get(n)
  /**
   * On a name found in both theories, this theory's formula is kept, because the right operand of
   * `++` wins. The result is closed and sort-checked again.
   */
  def ++(that: Theory): Theory = Theory(s"$name+${that.name}", (that.axioms ++ this.axioms).toList*)
  override def toString = s"Theory($name: ${axioms.size} axioms)"

object Theory:
  def apply(name: String, axioms: (String, Formula)*): Theory =
    val m = axioms.toMap
    // a name may repeat only with the same formula each time
    require(
      m.size == axioms.size ||
        axioms.groupBy(_._1).forall(_._2.map(_._2).distinct.size == 1),
      "an axiom's name given twice, to two formulas")
    for (n, f) <- m do
      // Closedness and sorts are checked once here, so `Rule.Axiom` returns the formula without
      // checking again.
      require(f.free.isEmpty, s"axiom $n is not closed: ${f.free.mkString(", ")} free")
      require(Logic.wellSorted(f), s"axiom $n is not well-sorted: $f")
    new Theory(name, m)

  val empty = Theory("empty")

final class Kernel(val theory: Theory):
  import Kernel.foreign

  /** A theorem is stamped with the kernel that proved it, and a kernel only
    * accepts its own.
    */
  def owns(t: Thm): Boolean = t.kernel eq this

  /** The standard lemmas, each proved in this kernel on first use. */
  lazy val lemmas: Lemmas = new Lemmas(this)

  private def thm(hyps: Set[Formula], concl: Formula, by: Rule): Either[String, Thm] =
    Right(Kernel.make(this, hyps, concl, by))
  private inline def need(ok: Boolean, why: => String)(body: => Either[String, Thm]) =
    if ok then body else Left(why)
  /**
   * Compares kernels by identity, so two kernels over equal theories still refuse each other's
   * theorems.
   */
  private def ours(ts: Thm*) = ts.forall(_.kernel eq this)

  /** Applies one rule; `Left` says why it does not apply. */
  def derive(r: Rule): Either[String, Thm] = r match

    case Rule.Assume(f) => need(Logic.wellSorted(f), s"not well-sorted: $f")(thm(Set(f), f, r))

    case Rule.Axiom(n) =>
      theory(n) match
        case Some(f) => thm(Set.empty, f, r)
        case None    => Left(s"no axiom '$n' in ${theory.name}")

    case Rule.Compute(f) =>
      // `truth` is None on what it cannot compute; a computed false is refused
      need(Logic.wellSorted(f) && f.free.isEmpty, s"not closed and well-sorted: $f") {
        Arithmetic.truth(f) match
          case Some(true)  => thm(Set.empty, f, r)
          case Some(false) => Left(s"computed false: $f")
          case None        => Left(
            s"not computable (a symbol of one's own, a quantifier, an undefined operation): $f")
      }

    case Rule.AndI(a, b)       => need(ours(a, b), foreign)(thm(a.hyps ++ b.hyps, Formula.And(a.concl, b.concl), r))
    case Rule.AndE1(t)         => need(ours(t), foreign) { t.concl match
      case Formula.And(a, _) => thm(t.hyps, a, r); case c => Left(s"not a conjunction: $c") }
    case Rule.AndE2(t)         => need(ours(t), foreign) { t.concl match
      case Formula.And(_, b) => thm(t.hyps, b, r); case c => Left(s"not a conjunction: $c") }
    case Rule.OrI1(t, right)   => need(ours(t) && Logic.wellSorted(right), foreign + ", or not well-sorted: " + right)(thm(t.hyps, Formula.Or(t.concl, right), r))
    case Rule.OrI2(left, t)    => need(ours(t) && Logic.wellSorted(left), foreign + ", or not well-sorted: " + left)(thm(t.hyps, Formula.Or(left, t.concl), r))
    case Rule.OrE(t, l, rt)    => need(ours(t, l, rt), foreign) { t.concl match
      case Formula.Or(a, b) =>
        need(Logic.alphaEq(l.concl, rt.concl), s"two cases, two conclusions: ${l.concl}; ${rt.concl}") {
          // Hypotheses are removed by the set's equality, while the two conclusions only have to
          // agree up to alphaEq.
          thm(t.hyps ++ (l.hyps - a) ++ (rt.hyps - b), l.concl, r)
        }
      case c => Left(s"not a disjunction: $c") }
    // If f is not among the hypotheses, removing it changes nothing, and the implication still
    // holds.
    case Rule.ImpI(f, t)       => need(ours(t) && Logic.wellSorted(f), foreign + ", or not well-sorted: " + f)(thm(t.hyps - f, Formula.Imp(f, t.concl), r))
    case Rule.ImpE(imp, arg)   => need(ours(imp, arg), foreign) { imp.concl match
      case Formula.Imp(p, q) =>
        need(Logic.alphaEq(p, arg.concl), s"the premise ${arg.concl} is not $p") { thm(imp.hyps ++ arg.hyps, q, r) }
      case c => Left(s"not an implication: $c") }
    case Rule.NotI(f, t)       => need(ours(t) && Logic.wellSorted(f) && t.concl == Formula.False, s"not False from $f: ${t.concl}")(thm(t.hyps - f, Formula.Not(f), r))
    case Rule.NotE(not, t)     => need(ours(not, t), foreign) { not.concl match
      case Formula.Not(p) =>
        need(Logic.alphaEq(p, t.concl), s"${t.concl} is not $p") { thm(not.hyps ++ t.hyps, Formula.False, r) }
      case c => Left(s"not a negation: $c") }
    case Rule.Classic(t)       => need(ours(t), foreign) { t.concl match
      case Formula.Not(Formula.Not(p)) => thm(t.hyps, p, r)
      case c => Left(s"not a double negation: $c") }
    case Rule.FalseE(t, f)     => need(ours(t) && t.concl == Formula.False && Logic.wellSorted(f), s"not False: ${t.concl}")(thm(t.hyps, f, r))
    // x is bound in the conclusion, so only the hypotheses are checked for it.
    case Rule.AllI(x, t)       => need(ours(t), foreign)(need(!t.hyps.exists(_.free.contains(x)), s"$x is free in a hypothesis")(thm(t.hyps, Formula.All(x, t.concl), r)))
    case Rule.AllE(t, by)      => need(ours(t), foreign) { t.concl match
      case Formula.All(x, f) =>
        // sortOf must be defined and equal x's sort, so an ill-sorted witness is refused.
        need(Logic.sortOf(by).contains(x.sort), s"$by is not of $x's sort ${x.sort}")(thm(t.hyps, Logic.subst(f, x, by), r))
      case c => Left(s"not universal: $c") }
    case Rule.ExI(x, f, by, t) =>
      need(ours(t) && Logic.wellSorted(f) && Logic.sortOf(by).contains(x.sort), foreign + s", or ill-sorted: $f, $by") {
        need(Logic.alphaEq(t.concl, Logic.subst(f, x, by)), s"${t.concl} is not ${Logic.subst(f, x, by)}")(thm(t.hyps, Formula.Ex(x, f), r))
      }
    case Rule.ExE(ex, y, t)    => need(ours(ex, t), foreign) { ex.concl match
      case Formula.Ex(x, f) =>
        val inst = Logic.subst(f, x, y)
        val rest = t.hyps - inst
        // y must be fresh in both conclusions and in every remaining hypothesis. The instance
        // f[x:=y] itself is removed first, since it is the one place y may appear. Equal sorts
        // keep that instance well-sorted.
        need(y.sort == x.sort && !t.concl.free.contains(y) && !ex.concl.free.contains(y) &&
             !rest.exists(_.free.contains(y)) && !ex.hyps.exists(_.free.contains(y)),
             s"$y is not fresh")(thm(ex.hyps ++ rest, t.concl, r))
      case c => Left(s"not existential: $c") }

    case Rule.Refl(t)          => need(Logic.sortOf(t).isDefined, s"not well-sorted: $t")(thm(Set.empty, Formula.Eq(t, t), r))
    case Rule.Subst(eq, x, f, t) => need(ours(eq, t) && Logic.wellSorted(f), foreign + ", or not well-sorted: " + f) {
      eq.concl match
        case Formula.Eq(s, u) =>
          need(Logic.sortOf(s).contains(x.sort), s"$s is not of $x's sort") {
            need(Logic.alphaEq(t.concl, Logic.subst(f, x, s)), s"${t.concl} is not ${Logic.subst(f, x, s)}") {
              thm(eq.hyps ++ t.hyps, Logic.subst(f, x, u), r)
            }
          }
        case c => Left(s"not an equation: $c")
    }

    case Rule.Induct(x, f, base, step) =>
      need(ours(base, step) && x.sort == Sort.Int && Logic.wellSorted(f), foreign + ", or not over the integers") {
        need(Logic.alphaEq(base.concl, Logic.subst(f, x, Term.I(0))), s"the base ${base.concl} is not ${Logic.subst(f, x, Term.I(0))}") {
          // The step must be, up to alphaEq, exactly ∀x. 0 ≤ x ∧ f → f[x:=x+1], with the same x as
          // the conclusion.
          val next = Logic.subst(f, x, Term.Ap(Fns.add, List(x, Term.I(1))))
          val want = Formula.All(x, Formula.Imp(Formula.And(Formula.Le(Term.I(0), x), f), next))
          need(Logic.alphaEq(step.concl, want), s"the step ${step.concl} is not $want") {
            thm(base.hyps ++ step.hyps, Formula.All(x, Formula.Imp(Formula.Le(Term.I(0), x), f)), r)
          }
        }
      }

    case Rule.Norm(f) =>
      need(f.isInstanceOf[Formula.Eq | Formula.Le | Formula.Lt] && Logic.wellSorted(f), s"not a comparison: $f") {
        Linear.comparison(f) match
          // The comparison is read as `0 k d`. With d constant, an equation holds only at d = 0,
          // `≤` at d ≥ 0 and `<` at d > 0.
          case Some((d, k, _)) if d.isConst =>
            val holds = k match
              case Linear.Kind.Equal     => d.const.signum == 0
              case Linear.Kind.NonStrict => d.const.signum >= 0
              case Linear.Kind.Strict    => d.const.signum > 0
            if holds then thm(Set.empty, f, r) else Left(s"the sides differ by ${d.const}: $f is false")
          case Some(_) => Left(s"the sides differ by more than a constant: $f")
          case None    => Left(s"not a comparison over Int or Dec: $f")
      }

    case Rule.LinComb(ps)      => linComb(r, ps)

    case Rule.MulNonneg(a, b)  => need(ours(a, b), foreign) {
      (Linear.comparison(a.concl), Linear.comparison(b.concl)) match
        case (Some((f, k1, s1)), Some((g, k2, s2))) if s1 == s2 =>
          val p = Linear.term(Linear.times(f, g, s1), s1)
          val c: Formula =
            // 0 = f gives 0 = f·g whatever g is, so an equation wins over strictness.
            if k1 == Linear.Kind.Equal || k2 == Linear.Kind.Equal then Formula.Eq(zero(s1), p)
            else if k1 == Linear.Kind.Strict && k2 == Linear.Kind.Strict then Formula.Lt(zero(s1), p)
            else Formula.Le(zero(s1), p)
          thm(a.hyps ++ b.hyps, c, r)
        case _ => Left(s"not two comparisons of one sort, Int or Dec: ${a.concl}; ${b.concl}")
    }
    case Rule.Square(t)        =>
      (Logic.sortOf(t).filter(s => s == Sort.Int || s == Sort.Dec).flatMap(s => Linear.lin(t).map(s -> _)) match
        case Some((s, f)) =>
          thm(Set.empty, Formula.Le(zero(s), Linear.term(Linear.times(f, f, s), s)), r)
        case None => Left(s"not a numeric term: $t"))

    case Rule.Antisym(le, ge)  => need(ours(le, ge), foreign) {
      (le.concl, ge.concl) match
        // Both sides are matched with ==, not alphaEq, so the two premises must name the same
        // terms literally.
        case (Formula.Le(a, b), Formula.Le(b2, a2)) if a == a2 && b == b2 && Logic.sortOf(a).exists(s => s == Sort.Int || s == Sort.Dec) =>
          thm(le.hyps ++ ge.hyps, Formula.Eq(a, b), r)
        case _ => Left(s"not a \u2264 b and b \u2264 a: ${le.concl}; ${ge.concl}")
    }

    case Rule.Tighten(t)       => need(ours(t), foreign) {
      Linear.comparison(t.concl) match
        // the coefficients divided by their gcd, the constant floored
        case Some((d, Linear.Kind.NonStrict, Sort.Int)) if !d.isConst && Linear.integral(d) =>
          // Example: from 0 ≤ 2x + 3 over Int, the gcd is 2 and 3/2 floors to 1, giving 0 ≤ x + 1.
          // From 0 ≤ 2x − 3 it gives 0 ≤ x − 2. Excluding a constant F keeps the coefficient set
          // nonempty, so the gcd is never taken over no coefficients.
          val g = new java.math.BigDecimal(Linear.gcd(d))
          val c = d.const.divide(g, 0, java.math.RoundingMode.FLOOR)
          // Each coefficient divides exactly, since the gcd divides every integral coefficient;
          // only the constant is rounded.
          val scaled = Lin(d.coeffs.view.mapValues(_.divide(g)).toMap, c)
          thm(t.hyps, Formula.Le(Term.I(0), Linear.term(scaled, Sort.Int)), r)
        case _ => Left(s"not 0 ≤ F over Int, F of integer coefficients and an atom: ${t.concl}")
    }

  private def zero(s: Sort): Term = if s == Sort.Int then Term.I(0) else Term.D(BigDecimal(0))

  private def linComb(r: Rule, ps: List[(Thm, BigDecimal)]) =
    // each premise read as a linear comparison; the scaled sum is the conclusion
    val read = ps.map((t, c) => (t, c.bigDecimal, Linear.comparison(t.concl)))
    // Unreadable premises are reported first. Emptiness, ownership, sorts and coefficients are
    // checked after them, in that order.
    read.collectFirst { case (t, _, None) => t } match
      case Some(t) => Left(s"not a linear comparison over Int or Dec: ${t.concl}")
      case None =>
        val rows = read.map {
          case (t, c, Some((f, k, s1))) => (t, c, f, k, s1)
          // Every row is Some here, because the collectFirst above found no None.
          case _ => sys.error("unreachable")
        }
        val sorts = rows.map(_._5).distinct
        if ps.isEmpty then Left("no premises")
        else if !ours(ps.map(_._1)*) then Left(foreign)
        else if sorts.length != 1 then
          Left(s"premises of two sorts: ${sorts.mkString(", ")}")
        else
          val s = sorts.head
          rows.collectFirst {
              // Equations may take any sign, since scaling an equation by a negative still gives
              // an equation; a comparison with a negative coefficient would be reversed.
              case (t, c, _, k, _) if k != Linear.Kind.Equal && c.signum < 0 =>
                s"a negative coefficient $c for ${t.concl}"
              // stripTrailingZeros lets 3.0 pass as an integer, while 2.5 is refused with scale 1.
              case (_, c, _, _, _) if s == Sort.Int && c.stripTrailingZeros.scale > 0 =>
                s"over Int, $c is not an integer"
            } match
            case Some(why) => Left(why)
            case None =>
              val sum = rows.foldLeft(Lin.zero) { case (a, (_, c, f, _, _)) => a + (f * c) }
              // A strict premise makes the sum strict only with a positive coefficient; at
              // coefficient 0 it adds nothing.
              val strict = rows.exists { case (_, c, _, k, _) => k == Linear.Kind.Strict && c.signum > 0 }
              val body = Linear.term(sum, s)
              val concl =
                if strict then Formula.Lt(zero(s), body)
                else Formula.Le(zero(s), body)
              thm(rows.foldLeft(Set.empty[Formula])(_ ++ _._1.hyps), concl, r)

object Kernel:
  /**
   * The constructor is private to the companion object, so only `make` creates theorems.
   */
  final class Thm private[Kernel](val kernel: Kernel, val hyps: Set[Formula], val concl: Formula, val by: Rule):
    override def toString = (if hyps.isEmpty then "" else hyps.mkString(", ") + " ") + "⊢ " + concl
  private def make(k: Kernel, hyps: Set[Formula], concl: Formula, by: Rule) =
    new Thm(k, hyps, concl, by)
  private val foreign = "a theorem of another kernel (another theory) used here"

/** The functions terms may apply, each computed by `Arithmetic`. */
object Fns:
  val add = Fn("+", List(Sort.Int, Sort.Int), Sort.Int)
  val sub = Fn("-", List(Sort.Int, Sort.Int), Sort.Int)
  val mul = Fn("*", List(Sort.Int, Sort.Int), Sort.Int)
  val neg = Fn("neg", List(Sort.Int), Sort.Int)
  /**
   * Example: div(−7, 2) = −4 and mod(−7, 2) = 1, while mod(7, −2) = −1.
   */
  val div = Fn("div", List(Sort.Int, Sort.Int), Sort.Int) // floor, guarded at 0
  val mod = Fn("mod", List(Sort.Int, Sort.Int), Sort.Int) // the divisor's sign

  val dec    = Fn("dec", List(Sort.Int), Sort.Dec)
  val dadd   = Fn("d+", List(Sort.Dec, Sort.Dec), Sort.Dec)
  val dsub   = Fn("d-", List(Sort.Dec, Sort.Dec), Sort.Dec)
  val dmul   = Fn("d*", List(Sort.Dec, Sort.Dec), Sort.Dec)
  val ddiv   = Fn("d/", List(Sort.Dec, Sort.Dec, Sort.Int), Sort.Dec)
  val round  = Fn("round", List(Sort.Dec, Sort.Int), Sort.Dec)
  val roundHalfUp = Fn("roundHalfUp", List(Sort.Dec, Sort.Int), Sort.Dec)

  val concat    = Fn("++", List(Sort.Str, Sort.Str), Sort.Str)
  val length    = Fn("length", List(Sort.Str), Sort.Int)
  val take      = Fn("take", List(Sort.Str, Sort.Int), Sort.Str)
  val takeRight = Fn("takeRight", List(Sort.Str, Sort.Int), Sort.Str)
  val indexOf   = Fn("indexOf", List(Sort.Str, Sort.Str), Sort.Int)

  val all: Set[Fn] = Set(add, sub, mul, neg, div, mod,
    dec, dadd, dsub, dmul, ddiv, round, roundHalfUp,
    concat, length, take, takeRight, indexOf)

/** Evaluates closed terms over `Fns`: integers as `BigInt`, decimals as
  * `java.math.BigDecimal`, strings as `String`, string lengths and positions
  * in code points. `None` where a term has a variable, a foreign function or
  * an undefined operation.
  */
object Arithmetic:
  import java.math.{BigDecimal as JDecimal, RoundingMode}

  def value(t: Term): Option[Any] = t match
    case Term.I(v) => Some(v)
    case Term.D(v) => Some(v.bigDecimal)
    case Term.S(v) => Some(v)
    case _: Term.V => None
    case Term.Ap(fn, args) =>
      // A Fn outside `Fns.all` is never computed, even if its name matches one.
      if !Fns.all.contains(fn) then None
      else
        val vs = args.map(value)
        if vs.exists(_.isEmpty) then None else apply(fn, vs.map(_.get))

  // a decimal scale, kept within ±1000
  private def scale(n: BigInt): Option[Int] = Option.when(n >= -1000 && n <= 1000)(n.toInt)

  private def apply(fn: Fn, vs: List[Any]): Option[Any] = (fn.name, vs) match
    case ("+", List(a: BigInt, b: BigInt))   => Some(a + b)
    case ("-", List(a: BigInt, b: BigInt))   => Some(a - b)
    case ("*", List(a: BigInt, b: BigInt))   => Some(a * b)
    case ("neg", List(a: BigInt))            => Some(-a)
    case ("div", List(a: BigInt, b: BigInt)) => Option.when(b != 0)(floorDiv(a, b))
    case ("mod", List(a: BigInt, b: BigInt)) => Option.when(b != 0)(a - b * floorDiv(a, b))
    case ("dec", List(a: BigInt))            => Some(new JDecimal(a.bigInteger))
    case ("d+", List(a: JDecimal, b: JDecimal)) => Some(a.add(b))
    case ("d-", List(a: JDecimal, b: JDecimal)) => Some(a.subtract(b))
    case ("d*", List(a: JDecimal, b: JDecimal)) => Some(a.multiply(b))
    case ("d/", List(a: JDecimal, b: JDecimal, s: BigInt)) =>
      // A zero divisor, or a scale outside ±1000, gives None, so `Compute` refuses it.
      if b.signum == 0 then None else scale(s).map(a.divide(b, _, RoundingMode.HALF_EVEN))
    case ("round", List(a: JDecimal, s: BigInt))       => scale(s).map(a.setScale(_, RoundingMode.HALF_EVEN))
    case ("roundHalfUp", List(a: JDecimal, s: BigInt)) => scale(s).map(a.setScale(_, RoundingMode.HALF_UP))
    case ("++", List(a: String, b: String))  => Some(a + b)
    case ("length", List(a: String))         => Some(BigInt(a.codePointCount(0, a.length)))
    case ("take", List(a: String, n: BigInt)) =>
      val cs = codePoints(a)
      // n is clamped to [0, length] before toInt, so a huge or negative count cannot overflow.
      // Anything past the end takes the whole string.
      Some(text(cs.take(n.max(0).min(cs.length).toInt)))
    case ("takeRight", List(a: String, n: BigInt)) =>
      val cs = codePoints(a)
      Some(text(cs.drop(cs.length - n.max(0).min(cs.length).toInt)))
    // The result is a code-point position, −1 when the pattern is absent and 0 for an empty
    // pattern.
    case ("indexOf", List(a: String, p: String)) => Some(BigInt(codePoints(a).indexOfSlice(codePoints(p))))
    case _ => None

  private def codePoints(a: String): Vector[Int] =
    val b = Vector.newBuilder[Int]
    var i = 0
    while i < a.length do
      val c = a.codePointAt(i)
      b += c
      // Stepping by charCount makes a surrogate pair one code point, so positions agree with
      // `length`.
      i += Character.charCount(c)
    b.result()

  private def text(cs: Seq[Int]): String =
    val b = new java.lang.StringBuilder
    cs.foreach(c => b.append(Character.toChars(c)))
    b.toString

  private def floorDiv(a: BigInt, b: BigInt): BigInt =
    val (q, r) = a /% b
    // BigInt `/%` truncates toward zero, as in −7 /% 2 = (−3, −1). A remainder whose sign differs
    // from the divisor's steps the quotient down to −4.
    if r != 0 && r.signum != b.signum then q - 1 else q

  /**
   * Strings and mixed sorts have no order, so `<` and `≤` on them give None.
   */
  private def compare(a: Any, b: Any): Option[Int] = (a, b) match
    case (x: BigInt, y: BigInt)     => Some(x.compare(y))
    case (x: JDecimal, y: JDecimal) => Some(x.compareTo(y))
    case _ => None

  def truth(f: Formula): Option[Boolean] = f match
    case Formula.True  => Some(true)
    case Formula.False => Some(false)
    case Formula.Eq(a, b) =>
      value(a).flatMap(x => value(b).map { y =>
        (x, y) match
          // BigDecimal equals is scale-sensitive, so 2.0 and 2.00 differ by equals. compareTo
          // makes them equal.
          case (p: JDecimal, q: JDecimal) => p.compareTo(q) == 0
          case _ => x == y
      })
    case Formula.Lt(a, b) => value(a).flatMap(x => value(b).flatMap(y => compare(x, y).map(_ < 0)))
    case Formula.Le(a, b) => value(a).flatMap(x => value(b).flatMap(y => compare(x, y).map(_ <= 0)))
    case Formula.Not(g)    => truth(g).map(!_)
    // Short-circuits: a false left side decides the result even when the right side cannot be
    // computed. Or and Imp do the same with their deciding value.
    case Formula.And(a, b) => truth(a).flatMap(x => if !x then Some(false) else truth(b))
    case Formula.Or(a, b)  => truth(a).flatMap(x => if x then Some(true) else truth(b))
    case Formula.Imp(a, b) => truth(a).flatMap(x => if !x then Some(true) else truth(b))
    case _ => None
