package okay.policy
import okay.proof.{Sort => _, _}

/** Compile a checked ruleset into an okay.proof theory. */
class Theorize(val checked: Checked) {

  def sort(s: Sort): okay.proof.Sort = s match {
    case Sort.Int       => okay.proof.Sort.Int
    case Sort.Dec       => okay.proof.Sort.Dec
    case Sort.Text      => okay.proof.Sort.Str
    case Sort.Entity(n) => okay.proof.Sort.Named(n)
    case Sort.Rec(n)    => okay.proof.Sort.Named(n)
    case Sort.ListOf(e) =>
      throw new IllegalArgumentException(s"a list is no sort of the logic: List[$e]")
    case Sort.Bool =>
      throw new IllegalArgumentException("a Bool is no sort of the logic: a relation is")
  }

  def term(v: Value): Term = v match {
    case Value.I(x)    => Term.I(x)
    case Value.D(x)    => Term.D(x)
    case Value.T(x)    => Term.S(x)
    // An entity value becomes a zero-argument constant of its entity's sort.
    case Value.E(s, n) => Term.Ap(Fn(n, Nil, okay.proof.Sort.Named(s)), Nil)
  }

  private lazy val nullary: Set[(String, okay.proof.Sort)] =
    (checked.facts.values.collect {
      case FactSig(n, Nil, Some(r), _, _) => (n, sort(r))
    } ++ checked.states.values.collect {
      case StateSig(n, Nil, r, _, _) => (n, sort(r))
    }).toSet

  /** A kernel atom: a fact or state function, not a built-in one. */
  def isFact(fn: Fn): Boolean =
    (fn.args.nonEmpty || nullary((fn.name, fn.result))) && !Fns.all.contains(fn)

  /* In the logic's terms: the verdict a rule proves, and the variables every
   * axiom stands over. */
  private val callerSort = Sort.Entity(Types.callerType)
  private val callSort   = Sort.Entity(Types.callType)

  def verdict(v: Verdict, tool: String): Pred =
    Pred(s"${v.word}:$tool", List(sort(callerSort), sort(callSort)))

  def vars(tool: String): List[Term.V] =
    List(Term.V("caller", sort(callerSort)), Term.V("call", sort(callSort)))

  /** An axiom's name carries its origin: where the rule stands and which tool
    * it speaks of. */
  def axiomName(r: TRule, tool: String): String =
    // The index is zero-based, and the name shows it one-based.
    s"rule ${r.index + 1} (line ${r.source.pos.line}) on $tool"

  def axiom(r: TRule, tool: String): (String, Formula) = {
    val head = Formula.P(verdict(r.verdict, tool), vars(tool))
    // Replaces the free tool variable with this tool's own name, so each per-tool axiom stands
    // over caller and call only.
    val body = r.when.map(c => named(tool, formula(c)))
    axiomName(r, tool) -> Formula.all(vars(tool)*)(body.fold(head)(_.implies(head)))
  }

  /* A rule on a declared tool gets a verdict per tool; a rule open to any
   * tool takes the tool's name as a third argument instead. */

  def declared(tool: String): Boolean = checked.calls.contains(tool)

  def openVerdict(v: Verdict): Pred =
    Pred(s"${v.word}:*", List(sort(callerSort), sort(callSort), okay.proof.Sort.Str))

  def openVars: List[Term.V] = vars("") :+ Term.V("tool", okay.proof.Sort.Str)

  def openName(r: TRule): String =
    s"rule ${r.index + 1} (line ${r.source.pos.line}) on any tool"

  /** An open rule's condition: its own when, and for a server target, that
    * the tool's name starts with the server's. */
  def openWhen(r: TRule): Option[TCond] = r.source.target match {
    case Target.Server(s) =>
      // The added dot makes server "fs" match "fs.read" but not "fsx.read".
      val of = TCond.Text(TExpr.Var("tool", Sort.Text), TextOp.Starts, TExpr.Lit(Value.T(s + ".")))
      Some(r.when.fold(of)(c => TCond.And(of, c)))
    case _ => r.when
  }

  def openAxiom(r: TRule): (String, Formula) = {
    val head = Formula.P(openVerdict(r.verdict), openVars)
    openName(r) -> Formula.all(openVars*)(openWhen(r).map(formula).fold(head)(_.implies(head)))
  }

  /** The axiom a rule gives for a call: its name, the terms its variables
    * stand for, and its condition. */
  def instance(r: TRule, tool: String, caller: Term, call: Term): (String, List[Term], Option[TCond]) =
    // The term order must match vars and openVars: caller, call, then the tool's name for an open
    // rule.
    if (declared(tool)) (axiomName(r, tool), List(caller, call), r.when)
    else (openName(r), List(caller, call, Term.S(tool)), openWhen(r))

  def term(e: TExpr): Term = e match {
    case TExpr.Lit(v)            => term(v)
    case TExpr.Var(n, s)         => Term.V(n, sort(s))
    case TExpr.Fact(n, as, s)    => Term.Ap(Fn(n, as.map(a => sort(a.sort)), sort(s)), as.map(term))
    case TExpr.State(n, as, s)   => Term.Ap(Fn(n, as.map(a => sort(a.sort)), sort(s)), as.map(term))
    // Int operands take the integer operation, and every other sort takes the decimal one.
    case TExpr.Add(a, b, s)      => Term.Ap(if (s == Sort.Int) Fns.add else Fns.dadd, List(term(a), term(b)))
    case TExpr.Sub(a, b, s)      => Term.Ap(if (s == Sort.Int) Fns.sub else Fns.dsub, List(term(a), term(b)))
    case TExpr.Mul(a, by, s)     => Term.Ap(if (s == Sort.Int) Fns.mul else Fns.dmul, List(term(a), term(by)))
    case TExpr.ToDec(a)          => Term.Ap(Fns.dec, List(term(a)))
  }

  /** Membership in a named list: a fact over the list's own atom. */
  def member(l: TList, x: Term): Formula =
    Formula.P(Pred(l.name, List(sort(l.base.sort), sort(l.elem))), List(term(l.base), x))

  def formula(c: TCond): Formula = c match {
    case TCond.Compare(l, op, r) =>
      val x = term(l); val y = term(r)
      op match {
        case Cmp.Eq => Formula.Eq(x, y)
        case Cmp.Ne => Formula.Not(Formula.Eq(x, y))
        case Cmp.Lt => Formula.Lt(x, y)
        case Cmp.Le => Formula.Le(x, y)
        // Gt and Ge swap the operands, so only Lt and Le reach the logic: a > b becomes b < a.
        case Cmp.Gt => Formula.Lt(y, x)
        case Cmp.Ge => Formula.Le(y, x)
      }
    case TCond.In(e, opts) =>
      val x = term(e)
      // The options must be non-empty, since reduceRight throws on an empty list. Three options
      // fold as x=o1 ∨ (x=o2 ∨ x=o3).
      opts.map(o => Formula.Eq(x, term(o))).reduceRight(Formula.Or(_, _))
    case TCond.Holds(n, args) =>
      Formula.P(Pred(n, args.map(a => sort(a.sort))), args.map(term))
    case TCond.Text(l, op, r) =>
      val x = term(l); val y = term(r)
      op match {
        // x starts with y when the first length(y) characters of x equal y. For "fs.read" and
        // "fs.", take gives "fs.", which matches.
        case TextOp.Starts   => Formula.Eq(Term.Ap(Fns.take, List(x, Term.Ap(Fns.length, List(y)))), y)
        case TextOp.Ends     => Formula.Eq(Term.Ap(Fns.takeRight, List(x, Term.Ap(Fns.length, List(y)))), y)
        // indexOf is negative when y is absent, so any index of 0 or more means x contains y.
        case TextOp.Contains => Formula.Le(Term.I(0), Term.Ap(Fns.indexOf, List(x, y)))
      }
    case TCond.And(a, b) => Formula.And(formula(a), formula(b))
    case TCond.Or(a, b)  => Formula.Or(formula(a), formula(b))
    case TCond.Not(a)    => Formula.Not(formula(a))
    case TCond.Every(x, l, b) =>
      val v = Term.V(x, sort(l.elem))
      Formula.All(v, Formula.Imp(member(l, v), formula(b)))
    case TCond.Exists(x, l, b) =>
      val v = Term.V(x, sort(l.elem))
      Formula.Ex(v, Formula.And(member(l, v), formula(b)))
  }

  private def named(tool: String, f: Formula): Formula =
    Logic.subst(f, Term.V("tool", okay.proof.Sort.Str), Term.S(tool))

  val theory: Theory = {
    val ruled = checked.rules.flatMap(r => r.tools.map(axiom(r, _)))
    // A rule on an open target gets one open axiom in addition to its per-tool axioms from the
    // line above.
    val open  = checked.rules.filter(r => checked.open(r.source.target)).map(openAxiom)
    Theory(checked.policy.name, (ruled ++ open)*)
  }

  /** The kernel over this ruleset's theory. */
  val kernel: Kernel = new Kernel(theory)
}
