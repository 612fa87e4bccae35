package okay.policy

/** Evaluation of policy expressions and conditions over partially known facts.
  *
  * The one rule that matters: **missing information yields unknown, never a guess.**
  */
object Eval:

  /** The call's variables by name. */
  type Env = Map[String, Value]

  // --- values ------------------------------------------------------------------------------------

  def plus(a: Value, b: Value): Value = (a, b) match
    case (Value.I(x), Value.I(y)) => Value.I(x + y)
    case (Value.D(x), Value.D(y)) => Value.D(x + y)
    case _                        => throw IllegalArgumentException(s"$a + $b")
  def minus(a: Value, b: Value): Value = (a, b) match
    case (Value.I(x), Value.I(y)) => Value.I(x - y)
    case (Value.D(x), Value.D(y)) => Value.D(x - y)
    case _                        => throw IllegalArgumentException(s"$a - $b")

  def ref(name: String, args: List[TExpr], env: Env, known: Known): Option[FactRef] =
    val vs = args.map(value(_, env, known))
    // A reference exists only when every argument is known; one unknown argument leaves the whole
    // fact or state unknown rather than naming a partial key.
    Option.when(vs.forall(_.isDefined))(FactRef(name, vs.flatten))

  // --- the facts a formula touches ----------------------------------------------------------------
  // Each reference is paired with whether it is a state (true) or a fact (false).

  def refs(e: TExpr, env: Env, known: Known): List[(Boolean, FactRef)] = e match
    // Facts inside the arguments come first, then the outer one, which is left out while any of
    // its arguments is unknown.
    case TExpr.Fact(n, as, _)  => as.flatMap(refs(_, env, known)) ++ ref(n, as, env, known).map(r => (false, r))
    case TExpr.State(n, as, _) => as.flatMap(refs(_, env, known)) ++ ref(n, as, env, known).map(r => (true, r))
    case TExpr.Add(a, b, _)    => refs(a, env, known) ++ refs(b, env, known)
    case TExpr.Sub(a, b, _)    => refs(a, env, known) ++ refs(b, env, known)
    // The multiplier is a plain value, so it touches no facts.
    case TExpr.Mul(a, _, _)    => refs(a, env, known)
    case TExpr.ToDec(a)        => refs(a, env, known)
    case _                     => Nil

  def refs(c: TCond, env: Env, known: Known): List[(Boolean, FactRef)] = c match
    case TCond.Compare(a, _, b) => refs(a, env, known) ++ refs(b, env, known)
    case TCond.In(a, os)        => refs(a, env, known) ++ os.flatMap(refs(_, env, known))
    case TCond.Holds(n, as)     => as.flatMap(refs(_, env, known)) ++ ref(n, as, env, known).map(r => (false, r))
    case TCond.Text(a, _, b)    => refs(a, env, known) ++ refs(b, env, known)
    case TCond.And(a, b)        => refs(a, env, known) ++ refs(b, env, known)
    case TCond.Or(a, b)         => refs(a, env, known) ++ refs(b, env, known)
    case TCond.Not(a)           => refs(a, env, known)
    // While the list's elements are unknown, the body contributes no references at all.
    case TCond.Every(v, l, b)   => elements(l, env, known).toList.flatten.flatMap(e => refs(b, env + (v -> e), known))
    case TCond.Exists(v, l, b)  => elements(l, env, known).toList.flatten.flatMap(e => refs(b, env + (v -> e), known))

  /** The elements of a list, looked up by its name and base value; None while either is unknown. */
  def elements(l: TList, env: Env, known: Known): Option[List[Value]] =
    // Lists are keyed by their name and a single base value, e.g. FactRef(l.name, List(b)).
    value(l.base, env, known).flatMap(b => known.lists.get(FactRef(l.name, List(b))))

  // --- values and conditions over a partial world ------------------------------------------------

  def value(e: TExpr, env: Env, known: Known): Option[Value] = e match
    case TExpr.Lit(v)          => Some(v)
    case TExpr.Var(n, _)       => env.get(n)
    // Only an Is answer gives a value; any other answer reads as unknown.
    case TExpr.Fact(n, as, _)  => ref(n, as, env, known).flatMap(known.facts.get) match
      case Some(Answer.Is(v)) => Some(v)
      case _                  => None
    case TExpr.State(n, as, _) => ref(n, as, env, known).flatMap(known.states.get)
    // Both sides must be known. Mixing kinds, e.g. I(2) + D(1.5), throws rather than giving
    // unknown.
    case TExpr.Add(a, b, _)    => for x <- value(a, env, known); y <- value(b, env, known) yield plus(x, y)
    case TExpr.Sub(a, b, _)    => for x <- value(a, env, known); y <- value(b, env, known) yield minus(x, y)
    case TExpr.Mul(a, by, _)   => value(a, env, known).map: x =>
      (x, by) match
        case (Value.I(p), Value.I(q)) => Value.I(p * q)
        case (Value.D(p), Value.D(q)) => Value.D(p * q)
        case _                        => throw IllegalArgumentException(s"$x * $by")
    // Only integers are converted; decimals and every other value pass through unchanged.
    case TExpr.ToDec(a)        => value(a, env, known).map:
      case Value.I(i) => Value.D(BigDecimal(i))
      case other      => other

  private def compare(a: Value, b: Value): Int = (a, b) match
    case (Value.I(x), Value.I(y)) => x.compare(y)
    case (Value.D(x), Value.D(y)) => x.compare(y)
    // Ordering across kinds throws, while Eq and Ne across kinds just compare unequal.
    case _                        => throw IllegalArgumentException(s"$a compared with $b")
  /** Decimals are equal by numeric value, not by representation: 3.0 equals 3.00. */
  private def same(a: Value, b: Value): Boolean = (a, b) match
    case (Value.D(x), Value.D(y)) => x.compare(y) == 0
    // Different cases are never equal, so I(3) does not equal D(3.0).
    case _                        => a == b

  /** None means "can't tell yet" — NOT false. And never a guess.
    *
    * `and`/`or` are Kleene three-valued: a false conjunct settles an `and` even with unknowns
    * around it, a true disjunct settles an `or`. Anything else waits for the missing fact.
    */
  def holds(c: TCond, env: Env, known: Known): Option[Boolean] = c match
    case TCond.Compare(a, cmp, b) => for x <- value(a, env, known); y <- value(b, env, known) yield cmp match
      case Cmp.Eq => same(x, y)
      case Cmp.Ne => !same(x, y)
      case Cmp.Lt => compare(x, y) <  0
      case Cmp.Le => compare(x, y) <= 0
      case Cmp.Gt => compare(x, y) >  0
      case Cmp.Ge => compare(x, y) >= 0
    // An unknown left side is unknown even if the options are all known. With no options, the
    // answer is false.
    case TCond.In(a, os) => value(a, env, known).flatMap: x =>
      val vs = os.map(value(_, env, known))
      if vs.exists(_.exists(same(x, _))) then Some(true)   // found it; unknowns can't unfind it
      else if vs.forall(_.isDefined) then Some(false)      // saw them all; it isn't here
      else None                                            // might be the one we haven't seen
    // A fact answered with Is rather than Holds counts as unknown here.
    case TCond.Holds(s, as)     => ref(s, as, env, known).flatMap(known.facts.get) match
      case Some(Answer.Holds(t)) => Some(t)
      case _                     => None
    case TCond.Text(a, op, b)   => value(a, env, known).flatMap:
      // A known but non-text right side gives unknown, not false.
      case Value.T(x) => value(b, env, known).collect { case Value.T(y) => op match
        case TextOp.Starts   => x.startsWith(y)
        case TextOp.Ends     => x.endsWith(y)
        case TextOp.Contains => x.contains(y)
      }
      // A known but non-text left side gives unknown, not false.
      case _          => None
    // Both sides are always evaluated, so order never changes the result or which errors are
    // thrown.
    case TCond.And(a, b)        => (holds(a, env, known), holds(b, env, known)) match
      case (Some(false), _) | (_, Some(false)) => Some(false)
      case (Some(true), Some(true))            => Some(true)
      case _                                   => None
    case TCond.Or(a, b)         => (holds(a, env, known), holds(b, env, known)) match
      case (Some(true), _) | (_, Some(true)) => Some(true)
      case (Some(false), Some(false))        => Some(false)
      case _                                 => None
    case TCond.Not(a)           => holds(a, env, known).map(!_)

    // An empty list holds vacuously; a list whose elements are unknown stays unknown.
    case TCond.Every(v, l, b) => elements(l, env, known).flatMap { es =>
      val each = es.map(e => holds(b, env + (v -> e), known))
      if each.contains(Some(false)) then Some(false)       // one failure is enough
      else if each.forall(_.isDefined) then Some(true)     // only checks out when we've seen everyone
      else None
    }
    // An empty list gives false.
    case TCond.Exists(v, l, b) => elements(l, env, known).flatMap { es =>
      val each = es.map(e => holds(b, env + (v -> e), known))
      if each.contains(Some(true)) then Some(true)         // one witness settles it
      else if each.forall(_.isDefined) then Some(false)    // seen everyone and found none
      else None
    }

  // --- why ---------------------------------------------------------------------------------------

  /** The reasons a condition does not hold: each part that is false or unknown, described with
    * `show`. Parts that hold give no reason.
    */
  def why(c: TCond, env: Env, known: Known): List[String] = c match
    // A true part adds no reason, so only the failing or unknown parts are listed.
    case TCond.And(a, b) => why(a, env, known) ++ why(b, env, known)
    case TCond.Or(a, b)  =>
      // For example, reasons "x is false" and "y: unknown" become "neither x is false nor y:
      // unknown".
      if holds(c, env, known).contains(true) then Nil
      else List((why(a, env, known) ++ why(b, env, known)).mkString("neither ", " nor ", ""))
    case _ => holds(c, env, known) match
      case Some(true)  => Nil
      case Some(false) => List(s"${show(c, env, known)} is false")
      case None        => List(s"${show(c, env, known)}: unknown")

  def show(c: TCond, env: Env, known: Known): String = c match
    case TCond.Compare(a, cmp, b) => s"${show(a, env, known)} ${cmp.text} ${show(b, env, known)}"
    case TCond.In(a, os)          => s"${show(a, env, known)} in [${os.map(show(_, env, known)).mkString(", ")}]"
    // With all arguments known, the reference prints as itself; otherwise it prints as the name
    // with the arguments shown.
    case TCond.Holds(n, as)       => ref(n, as, env, known).fold(s"$n(${as.map(show(_, env, known)).mkString(", ")})")(_.toString)
    case TCond.Text(a, op, b)     => s"${show(a, env, known)} ${op.word} ${show(b, env, known)}"
    case TCond.And(a, b)          => s"${show(a, env, known)} and ${show(b, env, known)}"
    case TCond.Or(a, b)           => s"(${show(a, env, known)} or ${show(b, env, known)})"
    case TCond.Not(a)             => s"not ${show(a, env, known)}"
    // The body is elided here; only the variable and list name are printed.
    case TCond.Every(v, l, _)     => s"every $v in ${l.name.stripPrefix("arg:")}: (...)"
    case TCond.Exists(v, l, _)    => s"some $v in ${l.name.stripPrefix("arg:")}: (...)"

  /** A formula as text, with the current value of each fact and state beside it. */
  def show(e: TExpr, env: Env, known: Known): String = e match
    case TExpr.Lit(v) => v.toString
    // An unbound variable prints as its bare name.
    case TExpr.Var(n, _) => env.get(n).fold(n)(v => s"$n ($v)")
    // Only an arg: fact applied to exactly the variable call takes this form, and it says
    // "missing" where others say "unknown".
    case TExpr.Fact(n, List(TExpr.Var("call", _)), _) if n.startsWith("arg:") =>
      // arguments of the call are shown by their bare name
      s"${n.stripPrefix("arg:")} (${value(e, env, known).fold("missing")(_.toString)})"
    case TExpr.Fact(n, as, _) =>
      s"${ref(n, as, env, known).fold(n)(_.toString)} (${value(e, env, known).fold("unknown")(_.toString)})"
    case TExpr.State(n, as, _) =>
      s"${ref(n, as, env, known).fold(n)(_.toString)} (${value(e, env, known).fold("unknown")(_.toString)})"
    case TExpr.Add(a, b, _) => s"${show(a, env, known)} + ${show(b, env, known)}"
    case TExpr.Sub(a, b, _) => s"${show(a, env, known)} - ${show(b, env, known)}"
    case TExpr.Mul(a, by, _) => s"${show(a, env, known)} * $by"
    case TExpr.ToDec(a) => s"dec(${show(a, env, known)})"
