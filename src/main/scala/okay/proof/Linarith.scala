package okay.proof

import java.math.{BigDecimal, BigInteger, RoundingMode}
import okay.scala3.*
import okay.proof.Kernel.Thm

/** Plans for Positivstellensatz refutations:
 *  - linear ([[refute]]) via Fourier–Motzkin + Chvátal tightening;
 *  - nonlinear ([[refuteProducts]]) via bounded multiplication of base hypotheses
 *    (pairwise products and term squares) then the same elimination.
 *  Each [[Row]] carries its non-negative linear combination of leaves (rational, by construction). */
object Linarith:

  /** One atom of a plan: the hypothesis it is (or scales), or a congruence-tightened consequence. */
  enum Leaf:
    case Fact(f: Formula)                      // a hypothesis (assumed at the leaf, once)
    case Given(t: Thm)                         // a context theorem (reused as is)
    case Tight(prov: Map[Int, BigDecimal])     // tighten(sum of parent shares)
    case Prod(i: Int, j: Int)                  // product of two leaves' forms
    case Sq(t: Term)                           // t^2 >= 0 (the squared term)

  /** 0 < form when `strict`, else 0 ≤ form; `prov` gives each leaf's coefficient. */
  final case class Row(form: Lin, strict: Boolean, prov: Map[Int, BigDecimal])

  /** A refutation: the leaves (hypotheses + congruence-tightened consequences, any number of
   *  variables), the contradictory row, and the arithmetic — rational orders (`Dec`) or integers
   *  (`Int`). */
  final class Plan(val leaves: Vector[Leaf], val row: Row, val sort: Sort)

  /** Refute the conjunction of `facts` and the conclusions of `theorems` in the arithmetic `sort`
   *  (`Dec` for rational orders, `Int` for integer refutations). Only hypotheses connected to the
   *  atoms of the first fact are eliminated. */
  def refute(facts: List[Formula], theorems: List[Thm], sort: Sort, limit: Int = 4000): Option[Plan] =
    refuteFrom(facts.headOption, facts, theorems, sort, limit)

  private def relevant(goal: Option[Formula], cands: List[(Formula, Lin)]): Set[Formula] =
    val start = goal.flatMap(f => Linear.comparison(f)).map(c => atomsOf(c._1)).getOrElse(Set.empty)
    // Without goal atoms, nothing restricts the candidates, so all are kept.
    if start.isEmpty then cands.map(_._1).toSet
    else
      var atoms = start
      // Seed with the goal and with every atom-free candidate, which constant contradictions need.
      // Then grow to the fixpoint of hypotheses that share an atom.
      var chosen = cands.filter { case (f, l) => l.coeffs.isEmpty || f == goal.get }.map(_._1).toSet
      var grew = true
      while grew do
        grew = false
        for (f, l) <- cands if !chosen(f) && atomsOf(l).exists(atoms) do
          chosen += f; atoms ++= atomsOf(l); grew = true
      chosen

  private def select(goal: Formula, facts: List[Formula], theorems: List[Thm], sort: Sort)
      : (List[Formula], List[Thm]) =
    val cands = (facts ++ theorems.map(_.concl)).flatMap(f =>
      Linear.comparison(f).collect { case (l, _, s) if s == sort => (f, l) })
    val keep = relevant(Some(goal), cands)
    (facts.filter(keep), theorems.filter(t => keep(t.concl)))

  /** Refute `assumed ∧ facts ∧ theorems` in sort `s`: linear elimination first, then omega for
   *  `Int`, then the product pass, which only runs when a hypothesis is nonlinear. */
  private def falsum[R[_]: Has[Infer]](assumed: Formula, facts: List[Formula], theorems: List[Thm], s: Sort): Option[Prog[R, Thm]] =
    // `assumed` goes first so it seeds the relevance search.
    val (fs, ts) = select(assumed, assumed :: facts, theorems, s)
    // Omega runs only for Int, and the product pass only when some monomial has more than one
    // factor.
    refute(fs, ts, s).map(emit(_))
      .orElse { if s == Sort.Int then Omega.refute(fs, ts).map(Omega.emit(_)) else None }
      .orElse { if nonlinear(fs, ts) then refuteProducts(fs, ts, s).map(emit(_)) else None }

  /** Like [[refute]], but seeded from `goal`'s atoms: only hypotheses connected to them are
   *  eliminated. */
  private def refuteFrom(goal: Option[Formula], facts: List[Formula], theorems: List[Thm], sort: Sort,
                 limit: Int): Option[Plan] =
    // only sort-matching material enters, so a sort mismatch yields no plan
    val cands = (facts ++ theorems.map(_.concl)).flatMap(f =>
      Linear.comparison(f).collect { case (l, _, s) if s == sort => (f, l) })
    val keep = relevant(goal, cands)
    val leaves = scala.collection.mutable.ArrayBuffer.empty[Leaf]
    val rows = scala.collection.mutable.ArrayBuffer.empty[Row]
    def add(leaf: Leaf, f: Formula): Unit =
      if keep(f) then Linear.comparison(f) match
      case Some((form, kind, s)) if s == sort => addLeaf(leaf, form, kind)
      case _ => ()
    def addLeaf(leaf: Leaf, form: Lin, k: Linear.Kind): Unit =
      val i = leaves.length; leaves += leaf
      val e = Map(i -> BigDecimal.ONE)
      k match
        // An equation becomes two rows, form ≥ 0 and −form ≥ 0, with the second carrying share −1
        // on the same leaf.
        case Linear.Kind.Equal => rows += Row(form, false, e); rows += Row(form * BigDecimal.ONE.negate, false, Map(i -> BigDecimal.ONE.negate))
        case Linear.Kind.Strict => rows += Row(form, true, e)
        case Linear.Kind.NonStrict => rows += Row(form, false, e)
    facts.foreach(f => add(Leaf.Fact(f), f))
    theorems.foreach(t => add(Leaf.Given(t), t.concl))
    eliminate(rows.toVector, sort == Sort.Int, leaves, limit).map(Plan(leaves.toVector, _, sort))

  /** Nonlinear pass: pairwise products of the first `most` sort-matching base hypotheses, plus
   *  squares of the atoms occurring in them, then the same elimination. Degree above 2 is not
   *  handled. */
  def refuteProducts(facts: List[Formula], theorems: List[Thm], sort: Sort,
                     most: Int = 10, limit: Int = 6000): Option[Plan] =
    val pairs: List[(Leaf, Formula)] = facts.map(f => (Leaf.Fact(f), f)) ++ theorems.map(t => (Leaf.Given(t), t.concl))
    // At most `most` base rows, so products add n(n+1)/2 leaves, which is 55 for n = 10.
    val base = pairs.flatMap { case (leaf, f) => Linear.comparison(f).collect { case (l, k, `sort`) => (leaf, l, k) } }.take(most)
    val leaves = scala.collection.mutable.ArrayBuffer.empty[Leaf]
    val rows = scala.collection.mutable.ArrayBuffer.empty[Row]
    def addLeaf(leaf: Leaf, f: Lin, k: Linear.Kind): Unit =
      val i = leaves.length; leaves += leaf
      def push(ff: Lin, strict: Boolean, c: BigDecimal): Unit =
        rows += Row(ff, strict, Map(i -> c))
      k match
        case Linear.Kind.Equal => push(f, false, BigDecimal.ONE); push(f * BigDecimal.ONE.negate, false, BigDecimal.ONE.negate)
        case Linear.Kind.Strict => push(f, true, BigDecimal.ONE)
        case Linear.Kind.NonStrict => push(f, false, BigDecimal.ONE)
    // Each base entry adds exactly one leaf, in order, so leaf i is base(i), and Leaf.Prod(i, j)
    // relies on this.
    base.foreach { case (leaf, l, k) => addLeaf(leaf, l, k) }
    // pairwise products (each entry with itself too): an equation if either factor is one,
    // strict if both factors are strict, non-strict otherwise
    val n = base.length
    for i <- 0 until n; j <- i until n do
      val (_, f1, k1) = base(i)
      val (_, g1, k2) = base(j)
      // Any equation factor makes the product an equation, since its two rows cover both signs.
      val k = if k1 == Linear.Kind.Equal || k2 == Linear.Kind.Equal then Linear.Kind.Equal
              else if k1 == Linear.Kind.Strict && k2 == Linear.Kind.Strict then Linear.Kind.Strict
              else Linear.Kind.NonStrict
      addLeaf(Leaf.Prod(i, j), Linear.times(f1, g1, sort), k)
    // squares t·t of the atoms of the base comparisons
    val atoms = base.flatMap(_._2.coeffs.keys).flatMap(Linear.factors).distinct
    // Squares are always non-negative, never strict.
    atoms.foreach(a => addLeaf(Leaf.Sq(a), Linear.times(Lin.atom(a), Lin.atom(a), sort), Linear.Kind.NonStrict))
    eliminate(rows.toVector, sort == Sort.Int, leaves, limit).map(Plan(leaves.toVector, _, sort))

  private def contradiction(r: Row): Boolean =
    // A constant row refutes when c < 0 for 0 ≤ c, or when c ≤ 0 for 0 < c.
    r.form.isConst && { val c = r.form.const.signum(); c < 0 || (r.strict && c <= 0) }

  /** Fourier–Motzkin elimination with integer tightening and provenance tracking. */
  private def eliminate(start: Vector[Row], integers: Boolean, leaves: scala.collection.mutable.ArrayBuffer[Leaf], limit: Int)
      : Option[Row] =
    def tighten(r: Row): Row =
      if integers && !r.strict && !r.form.isConst && Linear.integral(r.form) then
        val g = Linear.gcd(r.form)
        // Tighten only when the gcd exceeds 1 and does not divide the constant. For example, 2x +
        // 3 ≥ 0 becomes x + floor(3/2) = x + 1 ≥ 0, and 2x − 3 ≥ 0 becomes x − 2 ≥ 0 because FLOOR
        // rounds −1.5 down.
        if g.compareTo(BigInteger.ONE) > 0 && r.form.const.toBigIntegerExact.mod(g).signum != 0 then
          val gd = new BigDecimal(g)
          // The tightened row gets a new leaf that records the old shares, so its provenance is a
          // single share of 1 on that leaf.
          val i = leaves.length; leaves += Leaf.Tight(r.prov)
          Row(Lin(r.form.coeffs.view.mapValues(_.divide(gd)).toMap, r.form.const.divide(gd, 0, RoundingMode.FLOOR)),
              false, Map(i -> BigDecimal.ONE))
        else r
      else r
    // Duplicates are dropped by form and strictness, and the first row's provenance is kept.
    var rows = start.map(tighten).distinctBy(r => (r.form, r.strict))
    var result: Option[Row] = None
    var searching = true
    while searching do
      rows.find(contradiction) match
        case Some(r) => result = Some(r); searching = false
        case None =>
          val atoms = rows.iterator.flatMap(_.form.coeffs.keysIterator).distinct.toVector
          // With no atoms left and no contradiction, the remaining constant rows are consistent,
          // so there is no plan.
          if atoms.isEmpty then searching = false
          else
            // cheapest atom first (fewest pairwise combinations)
            val x = atoms.minBy(a => rows.count(sign(_, a) > 0).toLong * rows.count(sign(_, a) < 0))
            val (pos, rest) = rows.partition(sign(_, x) > 0)
            val (neg, keep) = rest.partition(sign(_, x) < 0)
            val made = for
              p <- pos; n <- neg
              // Here a > 0 and b > 0, so b·p + a·n cancels x. For example, 2x in p and −3x in n
              // give b = 3 and a = 2, and 3·2x + 2·(−3x) = 0.
              a = p.form.coeffs(x); b = n.form.coeffs(x).negate
              sum = p.form * b + n.form * a
              prov: Map[Int, BigDecimal] = combine(p.prov, b, n.prov, a)
            yield tighten(Row(sum, p.strict || n.strict, prov))
            rows = (keep ++ made).distinctBy(r => (r.form, r.strict))
            // Give up once more than `limit` rows remain; result stays None.
            if rows.length > limit then searching = false
    result

  private def sign(r: Row, x: Term): Int =
    r.form.coeffs.get(x).map(_.signum).getOrElse(0)

  private def combine(p: Map[Int, BigDecimal], b: BigDecimal,
                      n: Map[Int, BigDecimal], a: BigDecimal): Map[Int, BigDecimal] =
    n.foldLeft(p.view.mapValues(_.multiply(b)).toMap): (m, kv) =>
      val v = m.getOrElse(kv._1, BigDecimal.ZERO).add(kv._2.multiply(a))
      // Shares that cancel to zero are removed so the plan never sums a zero multiple.
      if v.signum == 0 then m - kv._1 else m.updated(kv._1, v)

  private def zeroOf(s: Sort): Term =
    if s == Sort.Int then Term.I(0) else Term.D(scala.math.BigDecimal(0))

  /** The arithmetic a comparison goal refutes in, if any. */
  def sortOf(goal: Formula): Option[Sort] = goal match
  // A negated comparison refutes in its operand's sort.
  case Formula.Not(g) => Linear.comparison(g).map(_._3)
  case g => Linear.comparison(g).map(_._3)

  /** A proof of `goal` from `facts` and `theorems`: a closed numeric comparison by normalization,
   *  `a = b` by the two `≤` and antisymmetry, other comparisons by refuting their negation. */
  def prove[R[_]: Has[Infer]](goal: Formula, facts: List[Formula], theorems: List[Thm] = Nil): Option[Prog[R, Thm]] =
    // a bare numeric comparison: normalize it; if it holds, the normalization proves the goal
    goal match
    // A closed comparison is proved by normalization only when it holds. A false one falls through
    // to the cases below.
    case _: (Formula.Eq | Formula.Le | Formula.Lt) if Linear.comparison(goal).exists(_._1.isConst) && normHolds(goal) =>
      Some(Infer.step(Rule.Norm(goal)))
    // Both directions must be proved before antisymmetry yields the equation.
    case Formula.Eq(a, b) =>
      for
        le <- prove(Formula.Le(a, b), facts, theorems)
        ge <- prove(Formula.Le(b, a), facts, theorems)
      yield flatMap(le)(x => flatMap(ge)(y => Infer.step(Rule.Antisym(x, y))))
    case Formula.Not(g) if Linear.comparison(g).isDefined =>
      for
        s <- sortOf(g)
        f <- falsum(g, facts, theorems, s)
      yield flatMap(f)(f => Infer.step(Rule.NotI(g, f)))
    case g if Linear.comparison(g).isDefined =>
      for
        s <- sortOf(g)
        f <- falsum(Formula.Not(g), facts, theorems, s)
      yield flatMap(flatMap(f)(f => Infer.step(Rule.NotI(Formula.Not(g), f))))(n => Infer.step(Rule.Classic(n)))
    case _ => None

  /** Whether the constant of a comparison satisfies its kind (normalizer gate, for goals). */
  private def normHolds(goal: Formula): Boolean =
    Linear.comparison(goal).exists: (d, k, _) =>
      val c = d.const.signum
      k match
      case Linear.Kind.Equal => c == 0
      case Linear.Kind.NonStrict => c >= 0
      case Linear.Kind.Strict => c > 0

  /** Runs the proof found by [[prove]] in kernel `k`; `Right(None)` when none is found. */
  def decide(k: Kernel, goal: Formula, facts: List[Formula], theorems: List[Thm] = Nil)
      : Either[String, Option[Thm]] =
    prove(goal, facts, theorems) match
    case None => Right(None)
    case Some(p) => run(Infer.by(k)(p)).map(Some(_))

  /**
   * Monomials are split into factors so that a product hypothesis connects to each factor's atom.
   */
  private def atomsOf(l: Lin): Set[Term] = l.coeffs.keySet.flatMap(Linear.factors)
  private def nonlinear(fs: List[Formula], ts: List[Thm]): Boolean =
    (fs ++ ts.map(_.concl)).exists(f =>
      Linear.comparison(f).exists(_._1.coeffs.keysIterator.exists(m => Linear.factors(m).length > 1)))

  /** Emit a [[Plan]] as kernel steps: each leaf is built once (memoized), the row's shares are
   *  summed in leaf order, and the contradictory combination is closed by `NotE`. */
  def emit[R[_]: Has[Infer]](plan: Plan): Prog[R, Thm] =
    // Memoizing means each Fact is assumed only once, even when several products or tightenings
    // reuse it. The entry is stored when the leaf's program runs.
    val memo = scala.collection.mutable.Map.empty[Int, Thm]
    def leafProg(i: Int): Prog[R, Thm] = memo.get(i) match
      case Some(t) => pure(t)
      case None =>
        val p: Prog[R, Thm] = plan.leaves(i) match
          case Leaf.Fact(f) => Infer.assume(f)
          case Leaf.Given(t) => pure(t)
          case Leaf.Tight(prov) => flatMap(sum(prov))(c => Infer.step(Rule.Tighten(c)))
          case Leaf.Prod(a, b) => flatMap(leafProg(a))(fa => flatMap(leafProg(b))(fb => Infer.step(Rule.MulNonneg(fa, fb))))
          case Leaf.Sq(t) => Infer.step(Rule.Square(t))
        map(p) { t1 => memo(i) = t1; t1 }
    def sum(prov: Map[Int, BigDecimal]): Prog[R, Thm] =
      // Leaves are summed in index order, so the output order is fixed regardless of map
      // iteration.
      val folded = prov.toList.sortBy(_._1).foldLeft(pure[List[(Thm, scala.math.BigDecimal)], R](Nil)): (acc, kv) =>
        flatMap(acc)(l => map(leafProg(kv._1))(t => l :+ (t -> scala.math.BigDecimal(kv._2))))
      flatMap(folded)(ps => Infer.step(Rule.LinComb(ps)))
    flatMap(map(sum(plan.row.prov)) { c =>
      // The combination concludes 0 ≤ t or 0 < t with t constant. Its negation is computed and
      // then contradicted by NotE.
      val k = c.concl match
        case Formula.Le(_, t) => Formula.Not(Formula.Le(zeroOf(plan.sort), t))
        case Formula.Lt(_, t) => Formula.Not(Formula.Lt(zeroOf(plan.sort), t))
        case other => other
      (c, k)
    }) { (c, k) =>
      flatMap(Infer.compute(k))(no => Infer.step(Rule.NotE(no, c)))
    }
end Linarith
