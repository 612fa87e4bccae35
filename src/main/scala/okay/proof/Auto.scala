/*
 * Searches for a kernel proof of a goal by depth-bounded backward chaining, with Choose supplying
 * the alternatives to backtrack over and Infer building each inference. Each step tries, in order:
 * known facts, closed arithmetic, splitting conjunctions and disjunctions, rewriting a closed
 * subterm by a fact equation, the linear-arithmetic decider, and finally axioms whose conclusion
 * matches the goal. Axioms are turned into rule shapes once, and the companion object's matchers
 * bind their variables against the goal and the facts.
 */
package okay.proof

import okay.scala3.{*, given}
import okay.scala3.std.Choose

/**
 * Every recursive subgoal gets one less depth, so both halves of a conjunction each get d - 1
 * rather than sharing it.
 */
class Auto(theory: Theory, facts: List[Formula], depth: Int = 32):
  import Kernel.Thm

  private case class RuleShape(name: String, vars: List[Term.V],
                               body: Option[Formula], head: Formula)

  private val rules: List[RuleShape] =
    // Peels leading universals; xs builds up reversed, so the result lists variables outermost
    // first, e.g. All(a, All(b, Imp(p, q))) gives (List(a, b), Imp(p, q)).
    @annotation.tailrec
    def strip(
        f: Formula,
        xs: List[Term.V] = Nil,
    ): (List[Term.V], Formula) = f match
      case Formula.All(v, b) => strip(b, v :: xs)
      case b                 => (xs.reverse, b)
    // Sorting by axiom name fixes the order in which rules are offered as choices.
    theory.axioms.toList.sortBy(_._1).map: (n, f) =>
      strip(f) match
        case (xs, Formula.Imp(b, h)) =>
          RuleShape(n, xs, Some(b), h)
        case (xs, h) =>
          RuleShape(n, xs, None, h)

  private val factSet: Set[Formula] = facts.toSet

  def prove[R[_]: Has[Infer] : Has[Choose]](goal: Formula): Prog[R, Thm] =
    go(goal, depth)

  private def none[R[_]: Has[Choose]]: Prog[R, Thm] = Choose.none

  private def go[R[_]: Has[Infer] : Has[Choose]](goal: Formula, d: Int): Prog[R, Thm] =
    // Exhausted depth fails this branch so the search can backtrack.
    if d <= 0 then none
    else if factSet.contains(goal) then Infer.assume(goal)
    else if goal.free.isEmpty && Arithmetic.truth(goal).isDefined then
      if Arithmetic.truth(goal).contains(true) then Infer.compute(goal)
      else none
    else goal match
      case Formula.And(a, b) =>
        go(a, d - 1).flatMap: ta =>
          go(b, d - 1).flatMap(tb => Infer.andI(ta, tb))
      case Formula.Or(a, b) =>
        // Both disjuncts are offered as alternatives, left first.
        Choose.among(List(true, false)).flatMap: left =>
          if left then
            go(a, d - 1).flatMap(t => Infer.step(Rule.OrI1(t, b)))
          else
            go(b, d - 1).flatMap(t => Infer.step(Rule.OrI2(a, t)))
      case _ =>
        rewrite(goal) match
          case Some((s, v, eq)) =>
            byRewriting(goal, s, v, eq, d)
          case None =>
            // Try the linear-arithmetic decider for goals of a sort it
            // handles; otherwise search the axioms.
            Linarith.sortOf(goal).flatMap { _ =>
              Linarith.prove(goal, facts)
            } match
              case Some(proof) => proof
              case None        => byRules(goal, d)

  private def rewrite(goal: Formula): Option[(Term, Term, Formula)] =
    // Collects closed applications of functions outside Fns.all, outer before inner: P(g(h(c)))
    // gives g(h(c)) then h(c).
    def sub(t: Term): List[Term] = t match
      case Term.Ap(f, as) =>
        (if !Fns.all.contains(f) && t.free.isEmpty then List(t) else Nil) ++
          as.flatMap(sub)
      case _ => Nil
    def terms(f: Formula): List[Term] = f match
      case Formula.Eq(a, b) => sub(a) ++ sub(b)
      case Formula.Lt(a, b) => sub(a) ++ sub(b)
      case Formula.Le(a, b) => sub(a) ++ sub(b)
      case Formula.P(_, as) => as.flatMap(sub)
      case Formula.Not(b)   => terms(b)
      case _                => Nil
    // The first candidate, in that order, that a fact equates to a different term with an
    // arithmetic value wins; facts are scanned in list order.
    terms(goal).iterator.flatMap: s =>
      facts.iterator.collect:
        case e @ Formula.Eq(t, v)
            if s == t && v != s && Arithmetic.value(v).isDefined =>
          (s, v, e)
    .nextOption()

  private def byRewriting[R[_]: Has[Infer] : Has[Choose]](
      goal: Formula,
      s: Term,
      v: Term,
      fact: Formula,
      d: Int,
  ): Prog[R, Thm] =
    // The .get relies on s being a closed application chosen by rewrite; x and y are fresh so they
    // clash with no variable already present.
    val sort  = Logic.sortOf(s).get
    val x     = Logic.fresh(Term.V("x", sort), goal.free)
    val shape = abstractTerm(goal, s, x)
    val y     = Logic.fresh(Term.V("y", sort), s.free + x)
    for
      // The goal with v in place of s is proved first; the equation rebuilt from the fact and
      // reflexivity of s then substitutes s back at x.
      inst <- go(Logic.subst(shape, x, v), d - 1)
      eq   <- Infer.assume(fact)
      self <- Infer.refl(s)
      back <- Infer.subst(eq, y, Formula.Eq(y, s), self)
      r    <- Infer.subst(back, x, shape, inst)
    yield r

  /**
   * Abstracts only inside the atom forms and negations that rewrite searches; any other formula
   * comes back unchanged.
   */
  private def abstractTerm(f: Formula, s: Term, x: Term.V): Formula =
    def t(u: Term): Term = u match
      case _ if u == s     => x
      case Term.Ap(f, as)  => Term.Ap(f, as.map(t))
      case _               => u
    f match
      case Formula.Eq(a, b) => Formula.Eq(t(a), t(b))
      case Formula.Lt(a, b) => Formula.Lt(t(a), t(b))
      case Formula.Le(a, b) => Formula.Le(t(a), t(b))
      case Formula.P(p, as) => Formula.P(p, as.map(t))
      case Formula.Not(b)   => Formula.Not(abstractTerm(b, s, x))
      case _                => f

  private def byRules[R[_]: Has[Infer] : Has[Choose]](
      goal: Formula,
      d: Int,
  ): Prog[R, Thm] =
    val candidates = rules.flatMap: r =>
      Auto.matchF(r.head, goal, r.vars.toSet, Map.empty).map((r, _))
    Choose.among(candidates).flatMap: (r, b) =>
      r.body match
        case None =>
          instantiate(r, b)
        case Some(body) =>
          // Variables absent from the head are bound by matching body conjuncts against facts; a
          // rule still leaving one unbound is rejected.
          bindFromFacts(conjuncts(body), r.vars.toSet, b).flatMap: b =>
            if !r.vars.forall(b.contains) then none
            else
              // The instantiated body becomes a subgoal, discharged by implication elimination on
              // the instantiated axiom.
              val inst = r.vars.foldLeft(body)((f, x) => Logic.subst(f, x, b(x)))
              for
                imp <- instantiate(r, b)
                arg <- go(inst, d - 1)
                res <- Infer.impE(imp, arg)
              yield res

  private def instantiate[R[_]: Has[Infer] : Has[Choose]](
      r: RuleShape,
      b: Map[Term.V, Term],
  ): Prog[R, Thm] =
    if !r.vars.forall(b.contains) then none
    else
      // Eliminates quantifiers outermost first, matching the order strip produced.
      r.vars.foldLeft(Infer.axiom(r.name)): (p, x) =>
        p.flatMap(t => Infer.allE(t, b(x)))

  private def conjuncts(f: Formula): List[Formula] = f match
    case Formula.And(a, b) => conjuncts(a) ++ conjuncts(b)
    case g                 => List(g)

  private def bindFromFacts[R[_]: Has[Choose]](
      cs: List[Formula],
      vars: Set[Term.V],
      b: Map[Term.V, Term],
  ): Prog[R, Map[Term.V, Term]] = cs match
    case Nil => pure(b)
    case c :: rest =>
      // A conjunct whose rule variables are all bound is skipped and left for the body proof;
      // otherwise each fact it matches becomes a choice.
      val open = c.free.intersect(vars).exists(x => !b.contains(x))
      if !open then bindFromFacts(rest, vars, b)
      else
        val options = facts.flatMap(f => Auto.matchF(c, f, vars, b))
        Choose.among(options).flatMap: b2 =>
          bindFromFacts(rest, vars, b2)

object Auto:

  def matchT(p: Term, t: Term, vars: Set[Term.V],
      b: Map[Term.V, Term]): Option[Map[Term.V, Term]] = p match
    // A bound variable must meet the identical term; an unbound one binds only to a term of its
    // own sort. Variables outside vars match only themselves.
    case v: Term.V if vars.contains(v) =>
      b.get(v) match
        case Some(u) => Option.when(u == t)(b)
        case None    =>
          Option.when(Logic.sortOf(t).contains(v.sort))(b + (v -> t))
    case Term.Ap(f, as) => t match
      case Term.Ap(g, bs) if f == g && as.length == bs.length =>
        matchAll(as, bs, vars, b)
      case _ => Option.when(p == t)(b)
    case _ => Option.when(p == t)(b)

  private def matchAll(
      ps: List[Term], ts: List[Term], vars: Set[Term.V], b: Map[Term.V, Term],
  ): Option[Map[Term.V, Term]] =
    // Threads bindings left to right and stops at the first mismatch.
    ps.lazyZip(ts).foldLeft(Option(b)): (acc, pt) =>
      acc.flatMap(b => matchT(pt(0), pt(1), vars, b))

  private[proof] def matchF(p: Formula, f: Formula, vars: Set[Term.V],
      b: Map[Term.V, Term]): Option[Map[Term.V, Term]] = (p, f) match
    case (Formula.Eq(a, c), Formula.Eq(x, y)) =>
      matchT(a, x, vars, b).flatMap(matchT(c, y, vars, _))
    case (Formula.Lt(a, c), Formula.Lt(x, y)) =>
      matchT(a, x, vars, b).flatMap(matchT(c, y, vars, _))
    case (Formula.Le(a, c), Formula.Le(x, y)) =>
      matchT(a, x, vars, b).flatMap(matchT(c, y, vars, _))
    case (Formula.P(p, as), Formula.P(q, bs)) if p == q =>
      matchAll(as, bs, vars, b)
    case (Formula.Not(a), Formula.Not(c)) => matchF(a, c, vars, b)
    case _ => Option.when(p == f)(b)

  def prove(
      kernel: Kernel,
      facts: List[Formula],
      goal: Formula,
      depth: Int = 32,
  ): Either[String, Option[Kernel.Thm]] =
    val search = new Auto(kernel.theory, facts, depth)
    // Choose.first keeps the first successful branch; Infer.checking runs each inference through
    // the kernel.
    run(Infer.checking(kernel)(Choose.first(search.prove[Pure + Infer + Choose](goal))))
      .flatMap:
        // A theorem the kernel does not own becomes an error; every other result passes through
        // unchanged.
        case Some(t) if !kernel.owns(t) =>
          Left(s"a theorem of another kernel: ${t.concl}")
        case r => Right(r)
