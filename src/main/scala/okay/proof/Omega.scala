package okay.proof

import okay.scala3.{*, given}
import okay.proof.Linear.Kind.Equal
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** The Omega test for linear integer arithmetic, in certificate-producing form.
  *
  * `refute` searches for a REFUTATION of a set of integer facts: it decides their infeasibility,
  * so there is no satisfying-assignment model to produce.
  *
  * The search does unit and exact elimination, INEQUALITY elimination through REAL SHADOWS with
  * DARK SHADOWS and GREY-shadow splinters, a several-variable EQUALITY reduction (a symmetric-modulo
  * step introducing one fresh existential), and INTEGER (GCD) TIGHTENING at every row. `emit` replays
  * the recorded refutation into a Thm. `budget` bounds how long we look. */
object Omega:
  /** Where a recorded row came from: a hypothesis formula,
    * a library theorem atom (by theorem), or a derived (tightened) row. */
  private sealed trait Node
  private final case class Fact(f: Formula) extends Node
  private final case class Given(t: Thm) extends Node
  private final class Tight(val prov: Map[Node, BigDecimal]) extends Node

  /** A row `form rel 0` (const >= 0, or const = 0 for an equality) justified by the rational
    * combination `prov` of hypotheses/theorems/tightened rows. */
  private final case class Row(form: Lin, prov: Map[Node, BigDecimal])

  /** The refutation tree recorded by the search and replayed by `emit`. */
  private enum Ref:
    /** A row whose data is already contradictory (its constant is negative). */
    case Contra(row: Row)
    /** Case-split on `f` (its positive form). */
    case Split(f: Formula, yes: Ref, no: Ref)
    /** A fresh existential: `exists sigma. sigma = q /\ body`, introduced by equality elimination. */
    case Exists(sigma: Term.V, q: Term, body: Ref)

  /** A recorded refutation. */
  final class Plan private[Omega] (private[Omega] val ref: Ref)

  private val one = BigDecimal.ONE
  private def num(n: Long): BigDecimal = BigDecimal.valueOf(n)

  /** Search for a refutation of the given integer hypotheses and theorems. */
  def refute(facts: List[Formula], theorems: List[Thm], budget: Int = 20000): Option[Plan] =
    val names = (facts ++ theorems.map(_.concl)).flatMap(_.free.map(_.name)).toSet
    val start = facts.flatMap(f => rowsOf(Fact(f), f)) ++ theorems.flatMap(t => rowsOf(Given(t), t.concl))
    Search(budget, names).refute(start.toVector).map(new Plan(_))

  /** The rational row(s) for a linear-arithmetic formula: `sum c*x + d rel 0`.
    * An integer equality splits into the two inequalities. */
  private def rowsOf(n: Node, f: Formula): List[Row] =
    Linear.comparison(f) match
      case Some((lin, kind, Sort.Int)) if kind == Equal =>
        // A weight of -1 on the same node stands for the negated equality. Only equalities ever
        // get negative weights.
        List(Row(lin, Map(n -> one)), Row(lin * one.negate, Map(n -> one.negate)))
      case Some((lin, _, Sort.Int)) => List(Row(lin, Map(n -> one)))
      case _                        => Nil

  // nonneg integer combination: la*a + lb*b; provenance adds.
  private def plus(a: Row, la: BigDecimal, b: Row, lb: BigDecimal): Row =
    val prov = b.prov.foldLeft(a.prov.view.mapValues(_.multiply(la)).toMap) { case (m, (k, c)) =>
      val v = m.getOrElse(k, BigDecimal.ZERO).add(c.multiply(lb))
      // Zero weights are removed, so emit never assumes or sums a node that contributes nothing.
      if v.signum == 0 then m - k else m.updated(k, v)
    }
    Row((a.form * la) + (b.form * lb), prov)

  private def coef(r: Row, x: Term): BigDecimal = r.form.coeffs.getOrElse(x, BigDecimal.ZERO)

  /** Structurally opposite linear forms: same variables, every coefficient negated, opposite constants
    * — so the two rows sum identically to zero (a proof-local equality hint). */
  private def opposite(a: Lin, b: Lin): Boolean =
    // The size check together with the forall over a's keys forces equal key sets.
    a.coeffs.size == b.coeffs.size &&
    a.const.add(b.const).signum == 0 &&
    a.coeffs.forall { case (k, c) => b.coeffs.get(k).exists(_.add(c).signum == 0) }

  private def floorDiv(a: BigDecimal, b: BigDecimal): BigDecimal = a.divide(b, 0, RoundingMode.FLOOR)

  // Symmetric mod: the residue of v in [-m/2, m/2).
  private def modHat(v: BigInteger, m: BigInteger): BigInteger =
    val two = BigInteger.valueOf(2)
    // q = floor((2v + m) / 2m) puts v - m*q in [-m/2, m/2). Example with m = 4: v = 5 gives 1, and
    // v = 6 gives 6 - 8 = -2.
    val q = floorDivI(v.multiply(two).add(m), m.multiply(two))
    v.subtract(m.multiply(q))

  private def floorDivI(a: BigInteger, b: BigInteger): BigInteger =
    val qr = a.divideAndRemainder(b)
    // BigInteger division truncates toward zero, so a remainder whose sign differs from the
    // divisor's needs one step down. Example: -7 / 2 gives -3 rem -1, so the result is -4.
    if qr(1).signum != 0 && qr(1).signum != b.signum then qr(0).subtract(BigInteger.ONE) else qr(0)

  /** Replay the recorded refutation into an integer-contradiction `Thm`. */
  def emit[R[_]: Has[Infer]](plan: Plan): Thm ! R =
    val facts = collection.mutable.Map[Formula, Thm]()
    // tightened rows are cached by identity
    val tights = new java.util.IdentityHashMap[Tight, Thm]()

    def node(n: Node): Thm ! R = n match
      case Fact(f) =>
        facts.get(f) match
          case Some(t) => pure(t)
          case None    => map(Infer.assume(f))(t => { facts(f) = t; t })
      case Given(t)  => pure(t)
      case d: Tight =>
        Option(tights.get(d)) match
          case Some(r) => pure(r)
          case None    => map(flatMap(sum(d.prov))(c => Infer.step(Rule.Tighten(c))))(r => { tights.put(d, r); r })

    def sum(prov: Map[Node, BigDecimal]): Thm ! R =
      flatMap(prov.toList.foldLeft(pure[List[(Thm, scala.math.BigDecimal)], R](Nil)) { case (acc, (n, c)) =>
        flatMap(acc)(l => map(node(n))(t => l :+ (t -> scala.math.BigDecimal(c))))
      })(ps => Infer.step(Rule.LinComb(ps)))

    def ref(r: Ref): Thm ! R = r match
      case Ref.Contra(row) =>
        flatMap(sum(row.prov))(c =>
          val no = c.concl match
            case Formula.Le(z, k) => Formula.Not(Formula.Le(z, k))
            case Formula.Lt(z, k) => Formula.Not(Formula.Lt(z, k))
            case other            => Formula.Not(other)
          flatMap(Infer.compute(no))(n => Infer.step(Rule.NotE(n, c))))
      case Ref.Split(f, yes, no) =>
        flatMap(Infer.cases(f))(em =>
          flatMap(ref(yes))(y =>
            flatMap(ref(no))(n => Infer.step(Rule.OrE(em, y, n)))))
      case Ref.Exists(s, q, body) =>
        flatMap(Infer.refl(q))(rfl =>
          flatMap(Infer.step(Rule.ExI(s, Formula.Eq(s, q), q, rfl)))(ex =>
            flatMap(ref(body))(b => Infer.step(Rule.ExE(ex, s, b)))))

    ref(plan.ref)

  /** The decision search; it only records a `Ref`. */
  private final class Search(var budget: Int, names: Set[String]):

    private var fresh = 0
    private val used = scala.collection.mutable.Set.from(names)
    private def sigma(): Term.V =
      var v = Term.V("σ", Sort.Int)
      // Fresh names skip every free-variable name of the input and every earlier sigma.
      while used.contains(v.name) do { fresh += 1; v = Term.V("σ" + fresh, Sort.Int) }
      used += v.name
      v

    /** Integer tightening: divide by the gcd `g` of the variable coefficients and take the floor. */
    private def tighten(r: Row): Row =
      if r.form.isConst then r
      else
        val g = Linear.gcd(r.form)
        if g.compareTo(java.math.BigInteger.ONE) <= 0 then r
        else
          val gd = new BigDecimal(g)
          // Coefficients divide exactly by their gcd, and only the constant is floored. Example:
          // 2x + 4y + 3 >= 0 becomes x + 2y + 1 >= 0. The whole old provenance moves into one
          // Tight node, which emit replays through Rule.Tighten.
          Row(Lin(r.form.coeffs.view.mapValues(_.divide(gd)).toMap, floorDiv(r.form.const, gd)), Map(Tight(r.prov) -> one))

    def refute(input: Vector[Row]): Option[Ref] =
      // The budget is shared by every branch of one search. Once it is spent, each pending call
      // returns None and the whole refutation fails.
      budget -= 1
      if budget <= 0 then None
      else
        // A constant row with a non-negative constant is always true, so it is dropped. Any
        // constant row left has a negative constant and is a contradiction.
        val rows = input.map(tighten).filterNot(r => r.form.isConst && r.form.const.signum >= 0)
        rows.find(_.form.isConst) match
          case Some(r) => Some(Ref.Contra(r))
          case None =>
            equality(rows) match
              case Some((pos, neg)) => solve(rows, pos, neg)
              case None             => inequalities(rows)

    /** A proof-local equality hint: a structurally OPPOSITE row pair (one row's linear form is the
      * negation of the other's, so the two inequalities together encode an equality such as `A-B=0`).
      * A pair with a unit coefficient is preferred; otherwise the first pair is taken. */
    private def equality(rows: Vector[Row]): Option[(Row, Row)] =
      val all = for
        i <- rows.indices.iterator
        j <- (i + 1 until rows.length).iterator
        if opposite(rows(i).form, rows(j).form)
      yield (rows(i), rows(j))
      val cands = all.toVector
      // Preferring a unit coefficient in pos lets solve take its exact branch.
      cands.find((p, _) => p.form.coeffs.values.exists(_.abs.compareTo(one) == 0))
        .orElse(cands.headOption)

    /** Reduce an equality `0 <= E (pos), 0 <= -E (neg)`. */
    private def solve(rows: Vector[Row], pos: Row, neg: Row): Option[Ref] =
      pos.form.coeffs.find(_._2.abs.compareTo(one) == 0) match
        case Some((x, c)) =>
          // unit coefficient: eliminate x exactly, adding pos or neg by the sign needed to cancel it.
          val rest = rows.filterNot(r => r eq pos).filterNot(r => r eq neg).map { r =>
            val d = coef(r, x)
            if d.signum == 0 then r
            else
              // Because c is ±1, d + l*c = 0, which cancels x. Example: d = 3, c = -1 gives l = 3,
              // so r + 3*pos. A negative l uses neg with -l, since all multipliers passed to plus
              // stay non-negative.
              val l = (d.multiply(c)).negate
              if l.signum > 0 then plus(r, one, pos, l) else plus(r, one, neg, l.negate)
          }
          refute(rest)
        case None =>
          // no unit coefficient: pick the smallest-|coef| variable and do the symmetric-modulo step.
          val (xk, ck) = pos.form.coeffs.minBy(_._2.abs)
          val m = ck.toBigIntegerExact.abs.add(java.math.BigInteger.ONE)
          val md = new BigDecimal(m)
          // The difference modHat(v, m) - v is always a multiple of m, so the division is exact.
          // Example: ck = 3, m = 4 gives q(3) = (-1 - 3) / 4 = -1. Coefficients must be integral,
          // or toBigIntegerExact throws ArithmeticException.
          def q(v: BigDecimal): BigDecimal = new BigDecimal(modHat(v.toBigIntegerExact, m).subtract(v.toBigIntegerExact)).divide(md)
          val qForm = Lin(pos.form.coeffs.view.mapValues(q).toMap.filter(_._2.signum != 0), q(pos.form.const))
          val s = sigma()
          val qTerm = Linear.term(qForm, Sort.Int)
          val h = Formula.Eq(s, qTerm)   // sigma = q : a defining equality (unit on sigma), itself a linear equality
          rowsOf(Fact(h), h) match
            case List(hp, hn) =>
              val pos2 = plus(pos, one, hp, md)
              val neg2 = plus(neg, one, hn, md)
              // pos and neg stay in rows. The result is wrapped in Exists so that emit introduces
              // sigma before replaying the body.
              refute(rows :+ pos2 :+ neg2).map(r => Ref.Exists(s, qTerm, r))
            case _ => None

    /** Inequality elimination: real-shadow / dark-shadow / splinters unless some variable is exact. */
    private def inequalities(rows: Vector[Row]): Option[Ref] =
      def lowers(x: Term): Vector[Row] = rows.filter(coef(_, x).signum > 0) // lower bound on x
      def uppers(x: Term): Vector[Row] = rows.filter(coef(_, x).signum < 0) // upper bound on x
      /** x is exact when every lower has a +1 coefficient or every upper a -1 coefficient. */
      def exact(x: Term): Boolean =
        lowers(x).forall(coef(_, x).compareTo(one) == 0) ||
        uppers(x).forall(coef(_, x).compareTo(one.negate) == 0)
      def cost(x: Term): Long = lowers(x).length.toLong * uppers(x).length
      val atoms = rows.iterator.flatMap(_.form.coeffs.keysIterator).distinct.toVector
      if atoms.isEmpty then None
      else atoms.find(x => lowers(x).isEmpty || uppers(x).isEmpty) match
        // x is bounded on one side only, so its rows can always be met by choosing x. They are
        // dropped.
        case Some(x) => refute(rows.filter(coef(_, x).signum == 0)) // one-sided: drop its rows
        case None =>
          // prefer an exact variable (unit shadow coefficient on one side); among them, cheapest shadow.
          val x = atoms.filter(exact(_)).minByOption(cost(_)).getOrElse(atoms.minBy(cost(_)))
          /** Real shadow of `l` (lower) and `u` (upper): `(-beta)*l + alpha*u >= 0`, x cancelled. */
          def shadow(l: Row, u: Row): Row =
            // l has x-coefficient a > 0 and u has -b < 0, so b*l + a*u cancels x. Example: a = 2,
            // b = 3 gives 3l + 2u.
            plus(l, coef(u, x).negate, u, coef(l, x))
          val ls = lowers(x); val us = uppers(x)
          val without = rows.filter(coef(_, x).signum == 0)
          val pairs = for l <- ls; u <- us yield (l, u)
          val real = without ++ pairs.map((l, u) => shadow(l, u))
          // With unit coefficients on one side, the real shadow equals the integer projection, so
          // no dark shadow is needed.
          if exact(x) then refute(real) // the real shadow is exact
          else
            // not exact: try the real shadow, then the dark shadows with grey-zone splinters.
            refute(real).orElse(darkOrGrey(rows, without, x, pairs.toList, Vector.empty))

    /** Try every pair's DARK shadow; split on each projection `f`, its negation going to the grey zone. */
    private def darkOrGrey(rows: Vector[Row], without: Vector[Row], x: Term, pairs: List[(Row, Row)],
        dark: Vector[Row]): Option[Ref] = pairs match
      case Nil => refute(without ++ dark)
      case (l, u) :: rest =>
        val a = coef(l, x); val b = coef(u, x).negate
        val combo = plus(l, b, u, a).form                  // a*(upper) + b*(lower), x cancelled
        // Example: a = 2, b = 3 gives d = 1*2 = 2, so the dark shadow needs combo >= 2.
        val d = (a.subtract(one)).multiply(b.subtract(one)) // (a-1)(b-1)
        val f = Formula.Le(Term.I(BigInt(d.toBigIntegerExact)), Linear.term(combo, Sort.Int)) // d <= combo
        // Dark rows accumulate over all pairs. If any later stage fails, the whole chain returns
        // None.
        darkOrGrey(rows, without, x, rest, dark ++ rowsOf(Fact(f), f)) match
          case None => None // no refutation under the dark shadow
          case Some(yes) =>
            // The grey branch starts again from the full rows, not from the projection.
            grey(rows ++ rowsOf(Fact(Formula.Not(f)), Formula.Not(f)), l, b, d).map(no => Ref.Split(f, yes, no))

    /** Grey-zone splinters: split on `t <= i` for each `0 <= i <= floor((d-1)/b)`, `t` the lower row's term. */
    private def grey(rows: Vector[Row], l: Row, b: BigDecimal, d: BigDecimal): Option[Ref] =
      // Example: d = 2, b = 3 gives k = 0, so the only splinter is t <= 0.
      val k = floorDiv(d.subtract(one), b)
      // the lower-bound row as a term
      val t = Linear.term(l.form, Sort.Int)
      def sp(i: BigDecimal, rs: Vector[Row]): Option[Ref] =
        // This branch carries Not(t <= i) for every i from 0 to k.
        if i.compareTo(k) > 0 then refute(rs)
        else
          val f = Formula.Le(t, Term.I(BigInt(i.toBigIntegerExact))) // t <= i
          refute(rs ++ rowsOf(Fact(f), f)) match
            case None => None // no refutation with t <= i
            case Some(yes) =>
              sp(i.add(one), rs ++ rowsOf(Fact(Formula.Not(f)), Formula.Not(f))).map(no => Ref.Split(f, yes, no))
      sp(BigDecimal.ZERO, rows)
  end Search

end Omega
