/*
 * Builds kernel proofs that a policy rule's decision applies to a call. The rule's axiom is
 * instantiated with the call's values, and when the rule carries a condition, that condition is
 * proved from the known facts and states and discharged by modus ponens. Connectives and list
 * quantifiers are proved structurally, with Eval choosing which disjunct or witness to use. Atomic
 * conditions are reduced to closed formulas by putting known values in place of fact applications;
 * the closed formula is proved, and the proof is then rewritten back through each replacement.
 * Every step is an Infer program run under the caller's Place.
 */
package okay.policy

import TExpr.*, TCond.*
import okay.scala3.{In as _, Sub as _, *}
import okay.proof
import proof.*
import Formula.Imp
import Kernel.Thm
import Arithmetic.truth
import Logic.{sortOf, subst}

import scala.collection.mutable.ListBuffer

/**
 * Uses t to translate expressions, conditions and list element sorts into terms, formulas and
 * sorts, and to decide which function symbols are facts.
 */
class Prove(t: Theorize):

  import t.{term, formula, sort, member, instance, isFact}

  private type InferP[R[_], A] = Prog[R, A]

  /**
   * Puts a literal in place of each variable bound in env and leaves unbound variables as they
   * are; the factor of Mul is not rebuilt.
   */
  private def bind(e: TExpr, env: Map[String, Value]): TExpr =
    e match
      case Var(x, _)           => env.get(x).fold(e)(Lit(_))
      case Fact(c, as, o)      => Fact(c, as.map(bind(_, env)), o)
      case State(c, as, o)     => State(c, as.map(bind(_, env)), o)
      case Add(a, b, o)        => Add(bind(a, env), bind(b, env), o)
      case Sub(a, b, o)        => Sub(bind(a, env), bind(b, env), o)
      case Mul(a, by, o)       => Mul(bind(a, env), by, o)
      case ToDec(a)            => ToDec(bind(a, env))
      case lit                 => lit

  /**
   * A quantifier removes its own variable from env before binding its body, so an outer binding of
   * the same name is not substituted inside it; the list base still sees the outer env.
   */
  def bind(c: TCond, env: Map[String, Value]): TCond =
    c match
      case Compare(a, op, b) => Compare(bind(a, env), op, bind(b, env))
      case In(e, es) => In(bind(e, env), es.map(bind(_, env)))
      case Holds(n, as) => Holds(n, as.map(bind(_, env)))
      case Text(a, op, b) => Text(bind(a, env), op, bind(b, env))
      case And(a, b) => And(bind(a, env), bind(b, env))
      case Or(a, b) => Or(bind(a, env), bind(b, env))
      case Not(a) => Not(bind(a, env))
      case Every(x, l, b) => Every(x, l.copy(base = bind(l.base, env)), bind(b, env - x))
      case Exists(x, l, b) => Exists(x, l.copy(base = bind(l.base, env)), bind(b, env - x))

  /**
   * env must contain "caller" and "call", since env(...) throws on a missing key. When a condition
   * is present, the instantiated axiom is taken to be an implication and is applied to the
   * condition's proof.
   */
  def decision[R[_]](rule: TRule, call: Call, known: Known)(using Place[Infer, R, ?]): Prog[R, Thm] =
    val env = call.env
    val (axiom, values, when) = instance(rule, call.tool, term(env("caller")), term(env("call")))
    // Eliminates one universal per value, in order: values [a, b] gives allE(allE(axiom, a), b).
    val inst = values.foldLeft(Infer.axiom(axiom): InferP[R, Thm])((p, v) => p.flatMap(th => Infer.allE(th, v)))
    when match
      case None => inst
      case Some(c) =>
        val cond = bind(c, env)
        for imp  <- inst
            cnd  <- holds(cond, known)
            thm  <- Infer.impE(imp, cnd)  yield thm

  private def holds[R[_]](c: TCond, known: Known)(using Place[Infer, R, ?]): InferP[R, Thm] =
    
    def atom(f: Formula): InferP[R, Thm] =
      
      // An Is answer among the facts wins; any other answer, or no entry, falls back to the
      // recorded states.
      def valueOf(fn: Fn, args: List[Term]): Option[Term] =
        val key = FactRef(fn.name, for arg <- args yield valueOfTerm(arg))
        known.facts.get(key) match
          case Some(Answer.Is(v)) => Some(term(v))
          case _ => known.states.get(key).map(term(_))

      // Only literals and nullary constants of a named sort convert; a text term becomes Value.T,
      // and anything else throws.
      def valueOfTerm(tm: Term): Value =
        tm match
          case Term.I(v)             =>  Value.I(v)
          case Term.D(v)             =>  Value.D(v)
          case Term.S(v)             =>  Value.T(v)
          case Term.Ap(f, Nil) =>
            f.result match
              case Sort.Named(s)     =>  Value.E(s, f.name)
              case other => throw IllegalStateException(s"a constant of $other")
          case other => throw IllegalStateException(s"not a value: $other")

      // findApp searches the arguments before the node itself, so in f(g(1)), where both are
      // facts, g(1) is found first. A nullary fact also qualifies, because forall holds on an
      // empty argument list. Quantified formulas give None.
      def innermost(f: Formula): Option[Term.Ap] =

        def isValue(term: Term): Boolean =
          term match
            case _: Term.I | _: Term.D | _: Term.S => true
            case Term.Ap(fn, Nil)                  => !isFact(fn)
            case _                                 => false

        def findApp(tm: Term): Option[Term.Ap] =
          tm match
            case tm @ Term.Ap(fn, as) =>
              as.iterator.flatMap(findApp).nextOption orElse
                Option.when(isFact(fn) && as.forall(isValue))(tm)
            case _ => None

        f match
          case Formula.Eq(a, b) => findApp(a) orElse findApp(b)
          case Formula.Lt(a, b) => findApp(a) orElse findApp(b)
          case Formula.Le(a, b) => findApp(a) orElse findApp(b)
          case Formula.P(_, as) => as.iterator.flatMap(findApp).nextOption
          case Formula.Not(a)    => innermost(a)
          case Formula.And(a, b) => innermost(a) orElse innermost(b)
          case Formula.Or(a, b)  => innermost(a) orElse innermost(b)
          case Formula.Imp(a, b) => innermost(a) orElse innermost(b)
          case _ => None

      // Replaces every structurally equal occurrence of ft, but it does not look inside
      // quantifiers, matching innermost.
      def replace(f: Formula, ft: Term, by: Term): Formula =

        def replaceT(t: Term): Term =
          if t == ft then by
          else
            t match
              case Term.Ap(f, as) => Term.Ap(f, as.map(replaceT))
              case _ => t

        f match
          case Formula.Eq(a, b) => Formula.Eq(replaceT(a), replaceT(b))
          case Formula.Lt(a, b) => Formula.Lt(replaceT(a), replaceT(b))
          case Formula.Le(a, b) => Formula.Le(replaceT(a), replaceT(b))
          case Formula.P(p, as) => Formula.P(p, as.map(replaceT))
          case Formula.Not(a)    => Formula.Not(replace(a, ft, by))
          case Formula.And(a, b) => Formula.And(replace(a, ft, by), replace(b, ft, by))
          case Formula.Or(a, b)  => Formula.Or(replace(a, ft, by), replace(b, ft, by))
          case Formula.Imp(a, b) => Formula.Imp(replace(a, ft, by), replace(b, ft, by))
          case _ => f

      // From the assumption fact = v it derives v = fact: refl gives fact = fact, which is the
      // template x = fact with x := fact, and rewriting x with the assumption yields v = fact.
      // sortOf(...).get throws when fact has no sort.
      def reversed(fact: Term, v: Term): InferP[R, Thm] =
        val x = Term.V("§=", sortOf(fact).get)
        for
          eq   <- Infer.assume(Formula.Eq(fact, v))
          rfl  <- Infer.refl(fact)
          back <- Infer.subst(eq, x, Formula.Eq(x, fact), rfl)
        yield back

      def closed(f: Formula): InferP[R, Thm] =

        // Mirrors the cases of closed, so a disjunction takes its left side only when that side
        // can actually be closed.
        def provable(f: Formula): Boolean = (truth(f) contains true) ||
          (f match
            case Formula.Eq(a, b) => a == b
            case Formula.Or(a, b) => provable(a) || provable(b)
            case Formula.And(a, b) => provable(a) && provable(b)
            case _ => false)

        if truth(f) contains true then Infer.compute(f)
        else
          f match
            case Formula.Eq(a, b) if a == b => Infer.refl(a)
            case Formula.Or(a, b) if provable(a) => closed(a).flatMap(th => Infer.step(Rule.OrI1(th, b)))
            case Formula.Or(a, b) => closed(b).flatMap(th => Infer.step(Rule.OrI2(a, th)))
            case Formula.And(a, b) => for x <- closed(a); y <- closed(b); th <- Infer.andI(x, y) yield th
            // Predicates and negated predicates cannot be computed, so they are left as open
            // assumptions.
            case Formula.P(_, _) => Infer.assume(f)
            case Formula.Not(Formula.P(_, _)) => Infer.assume(f)
            case _ => Infer.refuse(s"not provable by computation: $f")

      // Replace innermost fact applications by their known values until none is left,
      // then prove the closed formula and carry the proof back through each replacement.
      val steps = ListBuffer[(Formula, Term.V, Term, Term)]()
      var g = f
      var n = 0
      var stuck: Option[String] = None
      // Stops at the first application that has no known value, and the whole atom is then
      // refused.
      while stuck.isEmpty && innermost(g).isDefined do
        val ft = innermost(g).get
        valueOf(ft.fn, ft.args) match
          case None => stuck = Some(s"no value of $ft")
          case Some(v) =>
            // Each step gets a fresh variable §n, so templates from different steps do not clash.
            val x = Term.V(s"§$n", sortOf(ft).get)
            n += 1
            val template = replace(g, ft, x)
            steps += ((template, x, ft, v))
            g = subst(template, x, v)
      stuck match
        case Some(why) => Infer.refuse(why)
        case None =>
          // Example: Eq(fact(a), 3) with fact(a) known as 3 gives the template Eq(§0, 3) and g =
          // Eq(3, 3). Once g is proved, reversed gives 3 = fact(a), and substituting into the
          // template proves Eq(fact(a), 3). Steps must be undone last first, because each template
          // was built on the g that the earlier steps had produced.
          steps.reverseIterator.foldLeft(closed(g)) {
            case (p, (template, x, ft, v)) =>
              for
                th   <- p
                eq   <- reversed(ft,v)
                next <- Infer.subst(eq, x, template, th)
              yield next
          }

    def holds(c: TCond): InferP[R, Thm] =

      // Assumes that every member of l equals one of the elements Eval lists, where a failed
      // listing counts as none. For an arbitrary member v, it splits on which element v is, proves
      // the body for that element, and finally generalises to all v.
      def every(x: String, l: TList, body: TCond): InferP[R, Thm] =
        val es = Eval.elements(l, Map.empty, known).getOrElse(Nil)
        val sort = t.sort(l.elem)
        val v = Term.V(x, sort)
        val p = formula(body)
        val e0 = Term.V("§e", sort)

        def oneOf(es: List[Value], y: Term): Formula =
          // An empty list yields False, which the Nil case eliminates by FalseE.
          if es.isEmpty then Formula.False else
          es.map { e => Formula.Eq(y, term(e)) }.reduceRight(Formula.Or(_, _))

        val closure = Formula.All(e0, Imp(member(l, e0), oneOf(es, e0)))

        def cases(d: Thm, rest: List[Value]): InferP[R, Thm] =
          // Turns v = e into e = v with the same refl trick as reversed, proves the body with x
          // bound to e, and rewrites that proof into p about v.
          def carried(e: Value, eq: Thm): InferP[R, Thm] =
            val r = Term.V("§r", sort)
            for refl <- Infer.refl(v)
                back <- Infer.subst(eq, r, Formula.Eq(r, v), refl)
                pe   <- holds(bind(body, Map(x -> e)))
                px   <- Infer.subst(back, v, p, pe) yield px
          rest match
            // p[x:=v] is shown by cases over the known elements of the list.
            case Nil => Infer.step(Rule.FalseE(d, p))
            case e :: Nil => carried(e, d)
            // The local rest shadows the parameter; it is the disjunction over the remaining
            // elements, which is proved by recursing on es.
            case e :: es =>
              val rest = es.map(e1 => Formula.Eq(v, term(e1)))
                           .reduceRight[Formula](Formula.Or(_, _))
              for
                first   <- Infer.assume(Formula.Eq(v, term(e))).flatMap(carried(e, _))
                others  <- Infer.assume(rest).flatMap(cases(_, es))
                both    <- Infer.step(Rule.OrE(d, first, others))
              yield both

        for
          c0    <- Infer.assume(closure)
          inst  <- Infer.allE(c0, v)
          m     <- Infer.assume(member(l, v))
          d     <- Infer.impE(inst, m)
          px    <- cases(d, es)
          imp   <- Infer.impI(member(l, v), px)
          all   <- Infer.allI(v, imp)
        yield all

      c match
        case And(a, b) => for x <- holds(a); y <- holds(b); th <- Infer.andI(x, y) yield th
        case Or(a, b) =>
          // The left branch is used only when Eval finds it true; otherwise the right branch is
          // attempted, and it may refuse.
          if Eval.holds(a, Map.empty, known) contains true
          then holds(a).flatMap(x => Infer.step(Rule.OrI1(x, formula(b))))
          else holds(b).flatMap(y => Infer.step(Rule.OrI2(formula(a), y)))
        case Every(x, l, c) => every(x, l, c)
        case Exists(x, l, c) =>
          val es = Eval.elements(l, Map.empty, known).getOrElse(Nil)
          // The witness is the first element, in list order, whose bound body evaluates to true.
          // Its membership is assumed, not proved.
          es.find(e => Eval.holds(bind(c, Map(x -> e)), Map.empty, known) contains true) match
            case None => Infer.refuse(s"no element of ${l.name} holds")
            case Some(e) =>
              val v = Term.V(x, sort(l.elem))
              for
                m     <- Infer.assume(member(l, term(e)))
                pe    <- holds(bind(c, Map(x -> e)))
                both  <- Infer.andI(m, pe)
                ex    <- Infer.step(Rule.ExI(v, Formula.And(member(l, v), formula(c)), term(e), both))
              yield ex
        // Comparisons, In, Holds, Text and Not are translated to a formula and proved as atoms.
        case _ => atom(formula(c))

    holds(c)
  end holds
end Prove
