package okay.proof

import java.math.BigDecimal

/** A linear form `const + Σᵢ cᵢ·atomᵢ`: a constant together with exact
 * `BigDecimal` coefficients over opaque [[Term]] atoms.  Products of atoms are
 * kept as "monomial" keys.  `BigDecimal` arithmetic is exact, so round-tripping
 * a rational through here is lossless.
 */
final case class Lin(coeffs: Map[Term, BigDecimal], const: BigDecimal):
  import Lin.merge

  def +(o: Lin): Lin       = Lin(merge(coeffs, o.coeffs,  BigDecimal.ONE),       const.add(o.const))
  def -(o: Lin): Lin       = Lin(merge(coeffs, o.coeffs,  BigDecimal.ONE.negate), const.subtract(o.const))
  def *(c: BigDecimal): Lin =
    // A zero factor returns the empty form, because scaling each coefficient by zero would keep
    // zero-valued keys. Those keys would make isConst false and break equality.
    if c.signum == 0 then Lin.zero
    else Lin(coeffs.view.mapValues(_.multiply(c)).toMap, const.multiply(c))
  def isConst: Boolean = coeffs.isEmpty

object Lin:
  val zero: Lin                  = Lin(Map.empty, BigDecimal.ZERO)
  def const(c: BigDecimal): Lin  = Lin(Map.empty, c)
  def atom(t: Term): Lin         = Lin(Map(t -> BigDecimal.ONE), BigDecimal.ZERO)

  /** `a + k·b`, dropping any coefficient that reaches exactly zero. */
  private[proof] def merge(a: Map[Term, BigDecimal], b: Map[Term, BigDecimal],
                            k: BigDecimal): Map[Term, BigDecimal] =
    b.foldLeft(a) { case (m, (t, c)) =>
      val v = m.getOrElse(t, BigDecimal.ZERO).add(c.multiply(k))
      // A coefficient that cancels to exactly zero is removed. This keeps the rule that no stored
      // coefficient is zero, so isConst means "has no atoms".
      if v.signum == 0 then m - t else m.updated(t, v)
    }

/** Translation from non-Boolean [[Term]]s to [[Lin]] forms, sort-directed so
 * integer and rational arithmetic stay syntactically distinct.  Any term the
 * value layer cannot evaluate and that is not a recognised arithmetic
 * operation is kept as an opaque atom, with its numeric children
 * canonicalized.
 */
object Linear:
  private def isInt(s: Sort): Boolean = s == Sort.Int
  private def numeric(s: Sort): Boolean = s == Sort.Int || s == Sort.Dec

  /** A [[Lin]] for `t` if it is numeric (sort `Int` or `Dec`); `None`
   * otherwise (Boolean / non-numeric terms).
   */
  def lin(t: Term): Option[Lin] =
    Logic.sortOf(t).filter(numeric).map(s => form(t, s))

  private def form(t: Term, s: Sort): Lin =
    (if t.free.isEmpty then Arithmetic.value(t) else None) match
      case Some(v: BigInt)     => Lin.const(BigDecimal(v.bigInteger))
      case Some(v: BigDecimal) => Lin.const(v)
      case _                    => t match
        case Term.I(v) => Lin.const(BigDecimal(v.bigInteger))
        case Term.D(v) => Lin.const(v.bigDecimal)
        case Term.Ap(Fns.add  | Fns.dadd, List(a, b)) => form(a, s) + form(b, s)
        case Term.Ap(Fns.sub  | Fns.dsub, List(a, b)) => form(a, s) - form(b, s)
        case Term.Ap(Fns.neg, List(a))                => form(a, s) * BigDecimal.ONE.negate
        case Term.Ap(Fns.mul  | Fns.dmul, List(a, b)) => times(form(a, s), form(b, s), s)
        // The atom is canonicalized first, so atoms that differ only in how their numeric
        // arguments are arranged share one key.
        case _                                        => Lin.atom(canonical(t))

  /** Product where possible: scale by a constant side, else expand a genuine
   * `(Σ …)·(Σ …)` into a sum of monomial-keyed terms, merging cross-products
   * that name the same factor set.
   */
  def times(x: Lin, y: Lin, s: Sort): Lin =
    if x.isConst then y * x.const
    else if y.isConst then x * y.const
    else
      // (Σaₘm + c)(Σbₙn + d) expands to d·Σaₘm + c·Σbₙn + ΣΣaₘbₙ·mn + cd. For example, (x+2)(y+3)
      // gives 3x + 2y + xy + 6.
      var coeffs = Lin.merge(Lin.merge(Map.empty, x.coeffs, y.const), y.coeffs, x.const)
      for (m, a) <- x.coeffs; (n, b) <- y.coeffs do
        // Factors are flattened and sorted, so x·y and y·x hit the same key and their coefficients
        // add or cancel.
        coeffs = Lin.merge(coeffs, Map(monomial(factors(m) ++ factors(n), s) -> a.multiply(b)), BigDecimal.ONE)
      Lin(coeffs, x.const.multiply(y.const))

  /** Flatten a product into its atom factors: `Mul(a, Mul(b, c))` gives
   * `List(a, b, c)`; a non-product atom is the singleton list.
   */
  def factors(m: Term): List[Term] = m match
    case Term.Ap(Fns.mul | Fns.dmul, List(a, b)) => factors(a) ++ factors(b)
    case t                                       => List(t)

  /** The canonical atom for a product of factors: sorted by [[Logic.termOrder]]
   * and left-nested with the sort-appropriate multiplication symbol.
   */
  def monomial(atoms: List[Term], s: Sort): Term =
    val mul = if isInt(s) then Fns.mul else Fns.dmul
    atoms.sorted(using Logic.termOrder).reduceLeft((a, b) => Term.Ap(mul, List(a, b)))

  /** Canonicalize the arithmetic skeleton: numeric subterms become canonical
   * linear polynomials, while other heads are preserved and their children
   * canonicalized.
   */
  private def canonical(t: Term): Term = t match
    case Term.Ap(fn, args) =>
      Term.Ap(fn, args.map { a =>
        Logic.sortOf(a) match
          case Some(s) if numeric(s) => term(form(a, s), s)
          case _                     => canonical(a)
      })
    case _ => t

  /** A left-nested canonical term for a [[Lin]] form at sort `s`, atoms in
   * [[Logic.termOrder]] order, constant last.
   */
  def term(l: Lin, s: Sort): Term =
    val one     = BigDecimal.ONE
    val add     = if isInt(s) then Fns.add else Fns.dadd
    val mul     = if isInt(s) then Fns.mul else Fns.dmul
    def lit(c: BigDecimal): Term =
      // toBigIntegerExact throws ArithmeticException if an Int-sort coefficient has a fractional
      // part.
      if isInt(s) then Term.I(BigInt(c.toBigIntegerExact))
      else Term.D(scala.math.BigDecimal(c))

    val parts = l.coeffs.toList.sortBy(_._1)(using Logic.termOrder).map { (a, c) =>
      if c.compareTo(one) == 0 then a else Term.Ap(mul, List(lit(c), a))
    }
    // A zero constant is left out unless there are no atoms. In that case the zero form becomes
    // the single literal 0.
    val all = if l.const.signum != 0 || parts.isEmpty then parts :+ lit(l.const) else parts
    all.reduceLeft((x, y) => Term.Ap(add, List(x, y)))

  /** Whether every coefficient and the constant are whole numbers. */
  def integral(l: Lin): Boolean =
    // After stripping, 3.00 has scale 0 and 100 has scale -2, so both are whole. A value like 2.50
    // has scale 1 and is not.
    def whole(c: BigDecimal): Boolean = c.signum == 0 || c.stripTrailingZeros.scale <= 0
    whole(l.const) && l.coeffs.values.forall(whole)

  /** `gcd` of the (integral) variable coefficients.  Zero when there are no
   * variables.
   */
  def gcd(l: Lin): java.math.BigInteger =
    // This throws if a coefficient is not whole, so it relies on integral holding. For
    // coefficients 6 and -4 the result is 2.
    l.coeffs.values.foldLeft(java.math.BigInteger.ZERO)((g, c) => g.gcd(c.toBigIntegerExact.abs))

  /** The relation carried by a linear theory literal. */
  enum Kind:
    case NonStrict, Strict, Equal

  /** A linear literal `a <rel> b` read as `0 <kind> d` with `d = b − a`.
   * Strict Int comparisons are normalised to the non-strict kind by a `-1`
   * shift, so `kind` is one of [[Kind.NonStrict]] / [[Kind.Strict]] /
   * [[Kind.Equal]].  Returns the linear form, the kind, and the operand sort;
   * `None` for non-arithmetic atoms.
   */
  def comparison(f: Formula): Option[(Lin, Kind, Sort)] =
    import okay.proof.{ Formula as F }
    import Kind.*
    def mk(a: Term, b: Term, k: Kind): Option[(Lin, Kind, Sort)] =
      // Both operands must have the same numeric sort. Otherwise the result is None.
      for s <- Logic.sortOf(a).filter(numeric) if Logic.sortOf(b).contains(s) yield
        val d = form(b, s) - form(a, s)
        // Over Int, a < b holds exactly when b − a − 1 ≥ 0. For example, 2 < 5 gives d = 3, which
        // is shifted to 2.
        if k == Strict && isInt(s) then (d - Lin.const(BigDecimal.ONE), NonStrict, s)
        else (d, k, s)
    f match
      case F.Le(a, b)              => mk(a, b, NonStrict)
      case F.Lt(a, b)              => mk(a, b, Strict)
      case F.Eq(a, b)              => mk(a, b, Equal)
      case F.Not(F.Le(a, b))       => mk(b, a, Strict)      // ¬(a ≤ b) ⇒ b < a
      case F.Not(F.Lt(a, b))       => mk(b, a, NonStrict)   // ¬(a < b) ⇒ b ≤ a
      case _                       => None
