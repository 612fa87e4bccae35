package okay.policy

import okay.policy.Decl.Count
import okay.policy.Parser.parse

object Types:

  /** The type of the built-in `caller`: who asks. */
  val callerType = "User"

  /** The type of the built-in `call`: the tool it reaches and the arguments
   *  the agent filled in. */
  val callType = "Call"

  /** The built-in `call`, an entity of the call's type. */
  val call: TExpr = TExpr.Var("call", Sort.Entity(callType))

  /** Settle the meaning of a parsed policy; every problem at once, so a
   *  policy is cleaned up in one pass not one error at a time. */
  def check(p: Policy): Either[List[Problem], Checked] = Checking(p).run()

  // --- entry points --------------------------------------------------------

  /** A condition with every `not` pushed inward, onto the facts and
   *  comparisons beneath it — negation normal form. Quantifiers flip with
   *  the negation on their body: `¬∀` is `∃ ¬`, `¬∃` is `∀ ¬`. */
  def nnf(c: TCond): TCond =
    c match
      case TCond.And(a, b)       => TCond.And(nnf(a), nnf(b))
      case TCond.Or(a, b)        => TCond.Or(nnf(a), nnf(b))
      case TCond.Every(x, l, b)  => TCond.Every(x, l, nnf(b))
      case TCond.Exists(x, l, b) => TCond.Exists(x, l, nnf(b))
      case TCond.Not(a) =>
        a match
          // Two negations cancel, and the inner condition is normalised in turn.
          case TCond.Not(deep)       => nnf(deep)
          case TCond.And(a, b)       => TCond.Or(nnf(TCond.Not(a)), nnf(TCond.Not(b)))
          case TCond.Or(a, b)        => TCond.And(nnf(TCond.Not(a)), nnf(TCond.Not(b)))
          case TCond.Every(x, l, b)  => TCond.Exists(x, l, nnf(TCond.Not(b)))
          case TCond.Exists(x, l, b) => TCond.Every(x, l, nnf(TCond.Not(b)))
          // `c` is the whole `Not` here. A negated fact or comparison stays as it is, since that
          // is where the negation rests.
          case _                     => c
      case _ => c

  /** Text to settled meaning. */
  def apply(text: String): Either[List[Problem], Checked] =
    // A parse failure is a single problem, wrapped in a list so both kinds of failure share one
    // shape.
    parse(text).left.map(List(_)).flatMap(check)

  /** A tests file, against the policy it was checked for. */
  def tests(c: Checked, f: TestFile): Either[List[Problem], List[TTest]] =
    Checking(c.policy).tests(c, f)

  def tests(c: Checked, text: String): Either[List[Problem], List[TTest]] =
    Parser.parseTests(text).left.map(List(_)).flatMap(tests(c, _))

  // --- the checker ---------------------------------------------------------

  private final class Checking(p: Policy):
    /**
     * Problems accumulate, and checking goes on after each one. The result is Left if there was
     * any problem at all.
     */
    private val problems = scala.collection.mutable.ArrayBuffer.empty[Problem]
    private def problem(pos: Pos, message: String): Unit =
      problems += Problem(pos, message)

    private val types = p.types.map(_.name).toSet
    /**
     * This must stay above `records`: `norm` reads `recordNames`, and a val that is not yet
     * initialised is still null while `records` is being built.
     */
    private val recordNames = p.records.map(_.name).toSet
    private val records = p.records.map(r =>
      r.name -> r.fields.map(f => Field(f.name, norm(f.sort), f.optional))).toMap

    /** A named type: a record when a record carries the name, the entity it
     *  was otherwise; a list by its elements. */
    private def norm(s: Sort): Sort = s match
      case Sort.Entity(n) if recordNames(n) => Sort.Rec(n)
      case Sort.ListOf(e) => Sort.ListOf(norm(e))
      case other => other

    private def numeric(s: Sort): Boolean = s == Sort.Int || s == Sort.Dec
    private def known(s: Sort, pos: Pos): Boolean = s match
      // This case must come before the general list case below, which would otherwise accept the
      // list.
      case Sort.ListOf(Sort.Bool) =>
        problem(pos, "a list of Bool: not yet"); false
      case Sort.Entity(n) if !types(n) && !recordNames(n) =>
        problem(pos, s"an unknown type $n"); false
      case Sort.ListOf(e) => known(e, pos)
      case _ => true

    /** A sort a fact's parameter, its value or a state's key can carry:
     *  a number, a text or an entity — no list, record or truth value. */
    private def flat(s: Sort, pos: Pos, what: String): Unit =
      val t = norm(s)
      // The normalised sort is checked, so a record named as an entity is still rejected.
      if t.isInstanceOf[Sort.Rec] || t.isInstanceOf[Sort.ListOf] || t == Sort.Bool then
        problem(pos, s"$what is a number, a text or an entity, not $s" +
          (if s == Sort.Bool then " (a relation fact is what is true or not)" else ""))

    def run(): Either[List[Problem], Checked] =
      // names, once each in kind; the call's own type is built in, so no
      // type may take its name
      duplicates(p.types.map(t => t.name -> t.pos) ++ p.records.map(r => r.name -> r.pos), "type")
      (p.types.map(t => t.name -> t.pos) ++ p.records.map(r => r.name -> r.pos)).find(_._1 == callType)
        .foreach((_, pos) => problem(pos, s"`$callType` is the call's own type"))
      // each record's fields: once each, and of known sorts
      p.records.foreach { r =>
        duplicates(r.fields.map(f => f.name -> f.pos), "field")
        r.fields.foreach(f => known(f.sort, f.pos))
      }
      duplicates(p.facts.map(f => f.name -> f.pos) ++ p.states.map(s => s.name -> s.pos), "fact or state")
      duplicates(p.calls.map(c => c.tool -> c.pos), "call")

      val facts = p.facts.map { f =>
        f.params.foreach(x => { known(x.sort, x.pos); flat(x.sort, x.pos, s"a fact's parameter ${x.name}") })
        f.result.foreach { r =>
          known(r, f.pos)
          flat(r, f.pos, s"${f.name}'s value")
        }
        duplicates(f.params.map(x => x.name -> x.pos), "parameter")
        // a retrieval's arguments are scoped to the function's own
        // parameters only — never the call's
        val fetch = f.fetch.flatMap { fe =>
          // This scope holds only the function's parameters and no signatures. A call's argument,
          // a fact or a state written here is therefore reported as unknown.
          val scope = Scope(f.params.map(x => x.name -> norm(x.sort)).toMap,
                            Map.empty, Sigs(Map.empty, Map.empty, Map.empty, Map.empty), Target.Any, Nil)
          val as = fe.args.map { case (k, v) => k -> expr(v, scope, None) }
          if fe.at.isEmpty then
            problem(fe.pos, "a path in the tool's result: \"\" names nothing")
          // The retrieval is kept only when every argument checked and the path is non-empty.
          // Otherwise the fact has no retrieval, and a problem has already been recorded.
          Option.when(as.forall(_._2.isDefined) && fe.at.nonEmpty)(
            TFetch(fe.tool, f.params.map(_.name),
                   as.map((k, v) => k -> v.get), fe.at.split('.').toList))
        }
        f.name -> FactSig(f.name, f.params.map(_.sort), f.result, f.source, fetch)
      }.toMap

      val states = p.states.flatMap { s =>
        s.params.foreach(x => { known(x.sort, x.pos); flat(x.sort, x.pos, s"a state's key ${x.name}") })
        known(s.sort, s.pos)
        // Bool, list and record states are not caught here. They fail in `literal`, which has no
        // case for them.
        if s.sort == Sort.Text || s.sort.isInstanceOf[Sort.Entity] then
          problem(s.pos, s"a state is a number: ${s.name} is ${s.sort}")
        // A state whose starting value is not a literal of its sort is left out of `states`. Uses
        // of it then also meet "unknown state".
        literal(s.init, s.sort).map(v => s.name -> StateSig(s.name, s.params.map(_.sort), s.sort, s.window, v))
      }.toMap

      val calls = p.calls.map { c =>
        c.params.foreach(x => known(x.sort, x.pos))
        duplicates(c.params.map(x => x.name -> x.pos), "argument")
        // the built-in names are not arguments: a tool that took one would
        // be shadowed by them
        c.params.find(x => x.name == "caller" || x.name == "tool" || x.name == "call")
          .foreach(x => problem(x.pos, s"`${x.name}` is every call's own: not an argument"))
        c.tool -> CallSig(c.tool, c.params.map(x =>
          Field(x.name, norm(x.sort), x.optional)), c.reads)
      }.toMap

      val sigs = Sigs(facts, states, calls, records)

      // Each index is the rule's place in `p.rules`, counting rules that fail the check. The
      // indexes therefore stay in step with the source order.
      val rules = p.rules.zipWithIndex.flatMap((r, i) => rule(r, i, sigs))
      val counts = p.counts.flatMap(count(_, sigs))
      // Only the first default counts.
      p.defaults.drop(1).foreach(d => problem(d.pos, "a second default: a policy has one"))
      duplicates(p.webhooks.map(w => w.name -> w.pos), "webhook")
      // If a webhook is declared twice, `toMap` keeps the last address. The duplicate has already
      // been reported.
      val hooks: Map[String, Hook] = p.webhooks.map(w => w.name -> w.at).toMap

      /** A decision names only declared webhooks. */
      def declared(names: List[String], pos: Pos): Unit =
        names.filterNot(hooks.contains).foreach(n => problem(pos, s"an unknown webhook $n: declare it with `webhook`"))

      p.rules.foreach(r => declared(r.notifies, r.pos))

      val notices = p.notices.flatMap { n =>
        declared(n.names, n.pos)
        for
          scope <- scopeOf(n.target, n.pos, sigs)
          when = n.when.flatMap(cond(_, scope)).map(nnf)
          // This tells "no condition" apart from "a condition that failed". Only the second drops
          // the notice.
          if n.when.isEmpty || when.isDefined
        yield TNotice(n.names, n.on, scope.tools, when, n)
      }

      // no default says deny — an omission never opens anything
      val verdict = p.defaults.headOption.fold(Verdict.Deny)(_.verdict)

      if problems.isEmpty then
        Right(Checked(p, types, records,
          facts, states, calls, rules, counts, verdict, hooks, notices))
      else
        // Problems are sorted by source position, not by the order they were found.
        Left(problems.toList.sortBy(q => (q.pos.line, q.pos.col)))

    def tests(c: Checked, f: TestFile): Either[List[Problem], List[TTest]] =
      // A mismatched policy name is reported, but the tests are still checked.
      if f.policy != c.policy.name then
        problem(f.pos, s"tests for ${f.policy}, not for ${c.policy.name}")
      val sigs = Sigs(c.facts, c.states, c.calls, c.records)
      duplicates(f.tests.map(t => t.name -> t.pos), "test")
      val out = f.tests.flatMap(test(_, sigs))
      if problems.isEmpty then Right(out)
      else Left(problems.toList.sortBy(q => (q.pos.line, q.pos.col)))

    /** Once each: every occurrence after the first is a problem. */
    private def duplicates(names: List[(String, Pos)], what: String): Unit =
      names.groupBy(_._1).foreach: (n, occurrences) =>
        if occurrences.size > 1 then
          // The first occurrence by position is kept, and only the later ones are reported.
          occurrences.sortBy((_, pos) => (pos.line, pos.col)).tail.foreach((_, pos) => problem(pos, s"a $what $n again"))

    /** A state's starting value: a literal, and of its own sort. */
    private def literal(e: Expr, s: Sort): Option[Value] = (e, s) match
      case (Expr.IntLit(v, _), Sort.Int)   => Some(Value.I(v))
      // An Int literal is widened for a Dec state, so `0` starts a Dec state.
      case (Expr.IntLit(v, _), Sort.Dec)   => Some(Value.D(BigDecimal(v)))
      case (Expr.DecLit(v, _), Sort.Dec)   => Some(Value.D(v))
      case (Expr.TextLit(v, _), Sort.Text) => Some(Value.T(v))
      // A bare name starts an entity state as that entity.
      case (Expr.Var(n, _), Sort.Entity(t))      => Some(Value.E(t, n))
      case (_, _) =>
        problem(e.pos, s"expected a literal of $s, found ${Printer.expr(e)}"); None

    /** A rule's scope: whose tools, and the names in them. A rule is true of
     *  every tool it decides, so only the arguments they all share are
     *  names. */
    private def scopeOf(target: Target, pos: Pos, sigs: Sigs): Option[Scope] =
      val tools: List[String] = target match
        case Target.Tool(t) =>
          if !sigs.calls.contains(t) then problem(pos, s"an unknown tool $t: declare it with `call`")
          List(t)
        // The trailing dot matters: server `mail` matches `mail.send` but not `mailbox.read`. The
        // sorting keeps the tool order independent of map order.
        case Target.Server(s) => sigs.calls.keys.filter(_.startsWith(s"$s.")).toList.sorted
        case Target.Any       => sigs.calls.keys.toList.sorted
      val common = tools.map(t => sigs.calls.get(t).fold(Map.empty[String, Field])(_.params.map(f => f.name -> f).toMap))
      // shared means named alike and of one sort, or not shared at all
      val args = common.headOption.fold(Map.empty[String, Field])(first =>
        first.filter((n, f) => common.forall(_.get(n).exists(_.sort == f.sort))))
      // a tool that resolves to no call gives no scope: the unknown-tool
      // problem is reported once
      Option.when((tools.nonEmpty || !target.isInstanceOf[Target.Tool]) && tools.forall(sigs.calls.contains))(
        Scope(Map("caller" -> Sort.Entity(callerType), "tool" -> Sort.Text), args, sigs, target, tools))

    private def rule(r: Decl.Rule, index: Int, sigs: Sigs): Option[TRule] =
      for
        scope   <- scopeOf(r.target, r.pos, sigs)
        when    = r.when.flatMap(cond(_, scope)).map(nnf)
        updates = r.updates.flatMap(update(_, scope))
        if (r.when.isEmpty || when.isDefined)
      yield TRule(index, r.verdict, scope.tools, when, updates, r.because, r)

    private def count(c: Count, sigs: Sigs): Option[TCount] =
      for
        scope   <- scopeOf(c.target, c.pos, sigs)
        when    = c.when.flatMap(cond(_, scope)).map(nnf)
        updates = c.updates.flatMap(update(_, scope))
        if (c.when.isEmpty || when.isDefined)
      yield TCount(scope.tools, when, updates, c)

    private def update(u: Update, scope: Scope): Option[TUpdate] = scope.sigs.states.get(u.state) match
      case None =>
        if scope.sigs.facts.contains(u.state) then
          problem(u.pos, s"${u.state} is a fact: only a state changes")
        else problem(u.pos, s"an unknown state ${u.state}")
        None
      case Some(sig) =>
        val key = args(u.state, u.key, sig.params, u.pos, scope)
        val value = expr(u.value, scope, Some(sig.sort))
        // Only `Set` works on a non-numeric state. Any other change needs a number.
        if u.change != Change.Set && !numeric(sig.sort) then
          problem(u.pos, s"${u.change.text} on a ${sig.sort}")
        for
          k <- key
          v <- value
          // The value is widened to the state's sort where that is possible, such as an Int into a
          // Dec state.
          w <- fit(v, sig.sort, u.value.pos)
        yield TUpdate(u.state, k, u.change, w)

    // --- terms ---------------------------------------------------------------

    /** What a dotted name turns out to be. */
    private enum Named:
      case Leaf(e: TExpr)                    // a value, done
      case Lst(l: TList)                     // a list, for count/every/some
      case Record(name: String, base: TExpr, rec: String) // a record, for has

    private def path(p: String, pos: Pos, scope: Scope): Option[Named] =
      val segs = p.split('.').toList
      val head = segs.head
      val start: Option[(TExpr, String, Sort)] =
        scope.env.get(head) match
          // a name in scope is already the value it stands for
          case Some(Sort.Rec(r))     => Some((TExpr.Var(head, Sort.Rec(r)), r, Sort.Rec(r)))
          case Some(sort)            => Some((TExpr.Var(head, sort), "", sort))
          // A call's argument starts from `call` and is named "arg:" plus its name.
          case None                  => scope.args.get(head).map(f => (call, s"arg:$head", f.sort))
      start match
        case None =>
          scope.missing(head, pos); None
        // a bare name of the scope's own is the value itself; a call's
        // argument is a fact of the call
        case Some((base, name0, sort0)) if segs.tail.isEmpty && base != call =>
          sort0 match
            case Sort.Rec(r) => Some(Named.Record(head, base, r))
            case s           => Some(Named.Leaf(base))
        case Some((base, name0, sort0)) =>
          var name = name0
          var sort = sort0
          var ok = true
          // The loop stops at the first segment that fails.
          for seg <- segs.tail if ok do sort match
            case Sort.Rec(r1) =>
              scope.sigs.records(r1).find(_.name == seg) match
                case Some(f) =>
                  // a call's argument keeps its own spelling; a record
                  // reached from a name is spelled by its type
                  name = if name.nonEmpty && (name != r1 || base == call) then s"$name.$seg" else s"$r1.$seg"
                  sort = f.sort
                case None =>
                  problem(pos, s"$r1 has no field $seg")
                  ok = false
            case Sort.ListOf(_) =>
              problem(pos, s"a list's elements are reached by every or some, not by a path: $p")
              ok = false
            case s =>
              problem(pos, s"$s has no fields: $p")
              ok = false
          if !ok then None else
            sort match
              case Sort.ListOf(e) => Some(Named.Lst(TList(name, base, e)))
              case Sort.Rec(r)    => Some(Named.Record(name, base, r))
              case s              => Some(Named.Leaf(TExpr.Fact(name, List(base), s)))

    /** Widen an integer to a decimal where one belongs; otherwise sorts must
     *  agree. */
    private def fit(e: TExpr, s: Sort, pos: Pos): Option[TExpr] =
      if e.sort == s then Some(e)
      else if e.sort == Sort.Int && s == Sort.Dec then
        // A literal is widened in place. Any other expression is wrapped in `ToDec`.
        Some(e match
          case TExpr.Lit(Value.I(v)) => TExpr.Lit(Value.D(BigDecimal(v)))
          case other => TExpr.ToDec(other))
      else
        problem(pos, s"expected $s, found ${e.sort}"); None

    private def args(name: String, as: List[Expr], sorts: List[Sort],
                     pos: Pos, scope: Scope): Option[List[TExpr]] =
      if as.length != sorts.length then
        problem(pos, s"$name takes ${sorts.length} argument${if sorts.length == 1 then "" else "s"}, given ${as.length}")
        None
      else
        val checked = as.zip(sorts).map { (a, s) =>
          a match
            // A fact's argument may not be another fact's application.
            case _: Expr.Apply =>
              problem(a.pos, s"a fact's argument is a name or a literal, not a fact: ${Printer.expr(a)}"); None
            case _ => expr(a, scope, Some(s)).flatMap(fit(_, s, a.pos))
        }
        // The result is all or nothing: one bad argument fails the whole list.
        Option.when(checked.forall(_.isDefined))(checked.flatten)

    private def expr(e: Expr, scope: Scope, want: Option[Sort]): Option[TExpr] = e match
      case Expr.IntLit(v, _)   => Some(TExpr.Lit(Value.I(v)))
      case Expr.DecLit(v, _)   => Some(TExpr.Lit(Value.D(v)))
      case Expr.TextLit(v, _)  => Some(TExpr.Lit(Value.T(v)))
      // A dotted name counts as a name in scope when its first segment is one.
      case Expr.Var(n, pos) if scope.env.contains(n.takeWhile(_ != '.')) || scope.args.contains(n.takeWhile(_ != '.')) =>
        path(n, pos, scope).flatMap {
          case Named.Leaf(t) if t.sort == Sort.Bool =>
            problem(pos, s"$n is a Bool: a condition by itself (`$n`, `not $n`), not a value")
            None
          case Named.Leaf(t) => Some(t)
          case Named.Lst(_) =>
            problem(pos, s"$n is a list: count($n), every or some"); None
          case Named.Record(_, _, r) =>
            problem(pos, s"$n is a $r: a field of it, or has($n)"); None
        }
      case Expr.Var(n, pos) =>
        // a name outside the scope is an entity literal where an entity is
        // wanted
        want match
          // A dotted name outside the scope is never an entity literal.
          case Some(Sort.Entity(t)) if !n.contains('.') => Some(TExpr.Lit(Value.E(t, n)))
          case _ => scope.missing(n.takeWhile(_ != '.'), pos); None
      // the size of a list, unless a fact takes the name `count`
      case Expr.Apply("count", List(Expr.Var(n, vp)), pos) if !scope.sigs.facts.contains("count") =>
        path(n, vp, scope).flatMap {
          // The length is a fact of its own, named after the list. `count(items)` on argument
          // `items` is Fact("arg:items#count", List(call), Int).
          case Named.Lst(l) => Some(TExpr.Fact(l.name + "#count", List(l.base), Sort.Int))
          case _ =>
            problem(pos, s"count of a list only: $n"); None
        }
      case Expr.Apply("dec", List(a), _) if !scope.sigs.facts.contains("dec") =>
        // an Int made a Dec, unless a fact takes the name `dec`
        expr(a, scope, Some(Sort.Int)).flatMap {
          case t if t.sort == Sort.Int => Some(TExpr.ToDec(t))
          case t => problem(a.pos, s"dec(...) takes an Int, given ${t.sort}"); None
        }
      case Expr.Apply(n, as, pos) =>
        scope.sigs.facts.get(n) match
          case Some(FactSig(_, ps, Some(result), _, _)) =>
            args(n, as, ps, pos, scope).map(TExpr.Fact(n, _, result))
          case Some(_) =>
            problem(pos, s"$n is a relation: a condition, not a value"); None
          case None => scope.sigs.states.get(n) match
            case Some(sig) =>
              args(n, as, sig.params, pos, scope).map(TExpr.State(n, _, sig.sort))
            case None =>
              problem(pos, s"an unknown fact or state $n"); None
      case Expr.Add(a, b, pos) => arith(a, b, pos, scope, want, TExpr.Add(_, _, _), "+")
      case Expr.Sub(a, b, pos) => arith(a, b, pos, scope, want, TExpr.Sub(_, _, _), "-")
      case Expr.Mul(a, b, pos) =>
        // only by a literal: the conditions stay linear
        ((a, b) match {
          // The literal may be on either side: `2 * x` and `x * 2` both work. If both sides are
          // literals, the first one is taken as the operand.
          case (x, lit: (Expr.IntLit | Expr.DecLit)) => Some((x, lit))
          case (lit: (Expr.IntLit | Expr.DecLit), x) => Some((x, lit))
          case _ => None
        }) match
          case Some((x, lit)) => expr(x, scope, want).flatMap { x =>
            if !numeric(x.sort) then
              problem(pos, s"a product of a ${x.sort}"); None
            else (lit, x.sort) match
              case (Expr.IntLit(v, _), Sort.Int) => Some(TExpr.Mul(x, Value.I(v), Sort.Int))
              case (Expr.IntLit(v, _), Sort.Dec) => Some(TExpr.Mul(x, Value.D(BigDecimal(v)), Sort.Dec))
              case (Expr.DecLit(v, _), Sort.Dec) => Some(TExpr.Mul(x, Value.D(v), Sort.Dec))
              case _ =>
                // A Dec literal times an Int operand lands here.
                problem(pos, "an Int times a decimal: dec(...) first"); None
          }
          case None =>
            problem(pos, s"a product by a literal only (the conditions stay linear): ${Printer.expr(e)}"); None
      // only a test's call writes a list or a record
      case Expr.ListLit(_, _) | Expr.RecLit(_, _) =>
        problem(e.pos, "a list or a record is written only in a test's call"); None

    /** `+` and `-` share everything: numeric operands of one sort, an Int
     *  widened where a Dec is due. */
    private def arith(a: Expr, b: Expr, pos: Pos, scope: Scope, want: Option[Sort],
                      make: (TExpr, TExpr, Sort) => TExpr, op: String): Option[TExpr] =
      expr(a, scope, want).flatMap { x =>
        // When nothing is wanted, the right side is checked against the left side's sort. That
        // lets a bare name on the right become an entity literal of that sort.
        expr(b, scope, want.orElse(Some(x.sort))).flatMap { y =>
          join(x, y, pos, op).flatMap { s =>
            fit(x, s, a.pos).flatMap(l => fit(y, s, b.pos).map(r => make(l, r, s)))
          }
        }
      }

    private def join(x: TExpr, y: TExpr, pos: Pos, op: String): Option[Sort] =
      val (a, b) = (x.sort, y.sort)
      val intLiteral = (e: TExpr) => e match { case TExpr.Lit(Value.I(_)) => true; case _ => false }
      if !numeric(a) || !numeric(b) then
        problem(pos, s"$op of $a and $b: numbers only"); None
      else if a == b then Some(a)
      else
        // Mixed sorts are allowed only when one side is an Int literal. With a Dec `price`, `price
        // + 1` is a Dec and the 1 is widened. With an Int variable `n`, `n + price` is a problem.
        if intLiteral(x) || intLiteral(y) then
          Some(Sort.Dec)
        else
          problem(pos, s"$op of $a and $b: dec(...) to make an Int a Dec"); None

    /** A name not yet given a meaning takes the sort of the side that has one,
     *  as in `=`. */
    private def sides(a: Expr, b: Expr, scope: Scope): Option[(TExpr, TExpr)] =
      val bare = (e: Expr) => e match
        case Expr.Var(n, _) =>
          !scope.env.contains(n.takeWhile(_ != '.')) && !scope.args.contains(n.takeWhile(_ != '.'))
        case _ => false
      // If only the left side is a bare name, the right side is checked first. In `admin =
      // caller.role`, for example, `admin` then takes the sort of `caller.role`.
      if bare(a) && !bare(b) then expr(b, scope, None).flatMap(y => expr(a, scope, Some(y.sort)).map((_, y)))
      else expr(a, scope, None).flatMap(x => expr(b, scope, Some(x.sort)).map((x, _)))

    // --- conditions ----------------------------------------------------------

    private def cond(c: Cond, scope: Scope): Option[TCond] = c match
      case Cond.And(a, b) =>
        // Both sides are checked before they are combined, so problems in both halves are
        // reported. A short-circuiting flatMap would hide the second half's problems.
        val (x, y) = (cond(a, scope), cond(b, scope))
        x.flatMap(l => y.map(r => TCond.And(l, r)))
      case Cond.Or(a, b) =>
        val (x, y) = (cond(a, scope), cond(b, scope))
        x.flatMap(l => y.map(r => TCond.Or(l, r)))
      case Cond.Not(a, _) => cond(a, scope).map(TCond.Not(_))
      case Cond.Flag(p, pos) =>
        path(p, pos, scope).flatMap {
          // a Bool is the relation it names, true exactly when that
          // relation holds
          case Named.Leaf(TExpr.Fact(n, List(base), Sort.Bool)) => Some(TCond.Holds(n, List(base)))
          case _ =>
            problem(pos, s"$p is not a Bool: a condition needs a comparison"); None
        }
      case Cond.Has(p, pos) =>
        // `has` is a relation of its own, named after what it asks about
        path(p, pos, scope).map {
          // `has(amount)` on a call's argument becomes Holds("has:arg:amount", List(call)).
          case Named.Leaf(TExpr.Fact(n, List(base), _)) => TCond.Holds(s"has:$n", List(base))
          // A bare name of the scope's own keeps its written spelling after "has:".
          case Named.Leaf(t) => TCond.Holds(s"has:$p", List(t))
          case Named.Lst(l)  => TCond.Holds(s"has:${l.name}", List(l.base))
          case Named.Record(n, base, _) => TCond.Holds(s"has:$n", List(base))
        }
      case Cond.Every(x, l, body, pos) => quantified(x, l, body, pos, scope, TCond.Every(_, _, _))
      case Cond.Exists(x, l, body, pos) => quantified(x, l, body, pos, scope, TCond.Exists(_, _, _))
      case Cond.Holds(n, as, pos) =>
        scope.sigs.facts.get(n) match
          case Some(FactSig(_, ps, None, _, _)) =>
            args(n, as, ps, pos, scope).map(TCond.Holds(n, _))
          case Some(_) =>
            problem(pos, s"$n is a function fact: compare its value (`$n(...) = ...`)"); None
          case None =>
            if scope.sigs.states.contains(n) then
              problem(pos, s"$n is a state: compare its value")
            else problem(pos, s"an unknown fact $n")
            None
      case Cond.Text(a, op, b, pos) =>
        // both sides are texts
        for
          a <- expr(a, scope, Some(Sort.Text))
          b <- expr(b, scope, Some(Sort.Text))
          _ <- if a.sort == Sort.Text && b.sort == Sort.Text then Some(())
               else { problem(pos, s"${a.sort} ${op.word} ${b.sort}: texts only"); None }
        yield TCond.Text(a, op, b)
      case Cond.In(a, os, pos) =>
        expr(a, scope, None).flatMap { a =>
          val es = os.map(o => expr(o, scope, Some(a.sort)))
          val s = if a.sort == Sort.Int && es.flatten.exists(_.sort == Sort.Dec) then Sort.Dec else a.sort
          val os2 = es.zip(os).map((e, o) => e.flatMap(fit(_, s, o.pos)))
          val a2 = fit(a, s, pos)
          Option.when(os2.forall(_.isDefined))(os2.flatten).flatMap(os2 => a2.map(TCond.In(_, os2)))
        }
      case Cond.Compare(a, cmp, b, pos) =>
        sides(a, b, scope).flatMap { (x, y) =>
          val s =
            // Mixed Int and Dec compare as Dec, and `fit` below widens the Int side.
            if x.sort == y.sort then Some(x.sort)
            else if numeric(x.sort) && numeric(y.sort) then Some(Sort.Dec)
            else { problem(pos, s"${x.sort} ${cmp.text} ${y.sort}: different sorts"); None }
          s.flatMap { s =>
            if cmp != Cmp.Eq && cmp != Cmp.Ne && !numeric(s) then
              problem(pos, s"${cmp.text} on $s: an order of numbers only"); None
            else if cmp == Cmp.Ne && s.isInstanceOf[Sort.Entity] then
              // two names of entities are not known to be two things
              problem(pos, s"!= between ${s}s: not yet (two names are not known to be two things)")
              None
            else
              for l <- fit(x, s, a.pos); r <- fit(y, s, b.pos) yield TCond.Compare(l, cmp, r)
          }
        }

    /** A quantifier ranges over a list, and makes its element a name. */
    private def quantified(x: String, l: String, body: Cond, pos: Pos,
                           scope: Scope, make: (String, TList, TCond) => TCond): Option[TCond] =
      // An element may not shadow a name in scope or a shared argument.
      if scope.env.contains(x) || scope.args.contains(x) then
        problem(pos, s"$x is taken: an element needs a name of its own"); None
      else path(l, pos, scope).flatMap {
        // The element is bound only in the body's scope; the outer scope is left unchanged.
        case Named.Lst(list) => cond(body, scope.bind(x, list.elem)).map(make(x, list, _))
        case _ =>
          problem(pos, s"$l is not a list"); None
      }

    // --- tests ---------------------------------------------------------------

    private def test(t: Decl.Test, sigs: Sigs): Option[TTest] =
      val sig = sigs.calls.get(t.tool)
      // givens and arguments are literals only: a scope with no names
      val noVars = Scope(Map.empty, Map.empty, sigs, Target.Tool(t.tool), List(t.tool))

      val givens = t.givens.flatMap {
        case Given.Holds(n, as, truth, pos) =>
          sigs.facts.get(n) match
            // The parameter count is checked before the zip, which would otherwise silently drop
            // the extra arguments.
            case Some(FactSig(_, ps, None, _, _)) if ps.length == as.length =>
              val vs = as.zip(ps).map((e, s) => constant(noVars, e, s))
              Option.when(vs.forall(_.isDefined))(TGiven(n, vs.flatten, Left(truth)))
            case Some(FactSig(_, ps, None, _, _)) =>
              problem(pos, s"$n takes ${ps.length}, given ${as.length}"); None
            case Some(_) =>
              problem(pos, s"$n is a function fact: give its value (`$n(...) = ...`)"); None
            case None =>
              problem(pos, s"an unknown relation fact $n"); None
        case Given.Value(n, as, v, pos) =>
          // A function fact is looked up before a state. A relation fact has no result, so it
          // falls through to the states.
          val sig = sigs.facts.get(n).flatMap(f => f.result.map(r => (f.params, r)))
            .orElse(sigs.states.get(n).map(s => (s.params, s.sort)))
          sig match
            case Some((ps, result)) if ps.length == as.length =>
              val args = as.zip(ps).map((e, s) => constant(noVars, e, s))
              val value = constant(noVars, v, result)
              Option.when(args.forall(_.isDefined) && value.isDefined)(
                TGiven(n, args.flatten, Right(value.get)))
            case Some((ps, _)) =>
              problem(pos, s"$n takes ${ps.length}, given ${as.length}"); None
            case None =>
              problem(pos, s"an unknown function fact or state $n"); None
      }

      val caller = Value.E(callerType, t.caller)
      // the call's arguments, checked as a record: undeclared ones and
      // absent required ones are problems, absent optional ones stay absent
      val args = fields(sigs, noVars, t.args.map(a => (a.name, a.value, a.pos)), sig.fold(Nil: List[Field])(_.params),
               s"${t.tool} has no argument", t.pos).toList.flatMap(_.toList).toMap

      // a test's caller is of the built-in caller type, which the policy
      // must declare
      if !types(callerType) then
        problem(t.pos, s"a test's caller is a $callerType: declare the type")
      Some(TTest(t.name, givens, caller, t.tool, args, t.expect, t.because, t))

    /** A test's supplied values against an expected shape: a name nobody
     *  expected is a problem, a required one missing likewise, an optional
     *  one omitted becomes absent — the call's shape checked the same way
     *  wherever a value is written for it. */
    private def fields(sigs: Sigs, noVars: Scope, supplied: List[(String, Expr, Pos)], of: List[Field],
                       what: String, pos: Pos): Option[Map[String, Data]] =
      // Each unexpected name is reported at its own position.
      supplied.filterNot(g => of.exists(_.name == g._1)).foreach((n, _, p) => problem(p, s"$what $n"))
      val written = supplied.map(g => g._1 -> g._2).toMap
      val out = of.map: f =>
        written.get(f.name) match
          case None =>
            if !f.optional then problem(pos, s"the call's argument ${f.name} is missing")
            // `Some(None)` means "checked and absent". The outer Option is reserved for failure.
            f.name -> Some(None)
          case Some(v) => f.name -> data(sigs, noVars, v, f.sort).map(Some(_))
      // Absent optional arguments are dropped from the map rather than stored as empty.
      Option.when(out.forall(_._2.isDefined))(out.flatMap((n, d) => d.get.map(n -> _)).toMap)

    /** A test's literal, of the sort it is checked against — recursively for
     *  records and lists. A bare name where an entity is due is the entity
     *  literal it writes elsewhere. */
    private def data(sigs: Sigs, noVars: Scope, e: Expr, s: Sort): Option[Data] =
      (e, s) match
        case (Expr.ListLit(items, _), Sort.ListOf(el)) =>
          val ds = items.map(data(sigs, noVars, _, el))
          Option.when(ds.forall(_.isDefined))(Data.Lst(ds.flatten))
        case (Expr.RecLit(fs, rp), Sort.Rec(r)) =>
          // Every field of a record literal is reported at the record's position.
          fields(sigs, noVars, fs.map((n, v) => (n, v, rp)), sigs.records(r), s"$r has no field", rp)
            .map(m => Data.Rec(m))
        // a list or a record is due and something else is written
        case (_, Sort.ListOf(_)) | (_, Sort.Rec(_)) =>
          problem(e.pos, s"expected a $s, found ${Printer.expr(e)}"); None
        // `true` and `false` arrive as names, not as literals.
        case (Expr.Var("true", _), Sort.Bool) => Some(Data.Bit(true))
        case (Expr.Var("false", _), Sort.Bool) => Some(Data.Bit(false))
        case (_, Sort.Bool) =>
          // only `true` and `false` spell a truth value
          problem(e.pos, s"expected true or false, found ${Printer.expr(e)}"); None
        case _ => constant(noVars, e, s).map(Data.Leaf(_))

    private def constant(noVars: Scope, e: Expr, s: Sort): Option[Value] =
      // Only a value that reduces to a literal is accepted. `1 + 2` checks as a sum and is
      // rejected.
      expr(e, noVars, Some(s)).flatMap(fit(_, s, e.pos)).flatMap {
        case TExpr.Lit(v) => Some(v)
        case _ =>
          problem(e.pos, s"a literal or a name, in a test: ${Printer.expr(e)}"); None
      }

    // --- what a scope holds --------------------------------------------------

    private final case class Scope(env: Map[String, Sort], args: Map[String, Field],
                                   sigs: Sigs, target: Target, tools: List[String]):
      def bind(x: String, s: Sort): Scope =
        copy(env = env + (x -> s))
      /** A name not in scope: an argument of only some of the decided tools
       *  is said so, with the tools that have it; anything else is unknown. */
      def missing(name: String, pos: Pos): Unit =
        // The tools that do have the name are listed, so the message can say where it is an
        // argument.
        val inSome = tools.filter(t => sigs.calls.get(t).exists(_.params.exists(_.name == name)))
        if inSome.nonEmpty then
          problem(pos, s"`$name` is not an argument of every tool this rule decides (${target.word}): only of ${inSome.mkString(", ")}")
        else problem(pos, s"an unknown name $name")

    private final case class Sigs(facts: Map[String, FactSig], states: Map[String, StateSig],
                                  calls: Map[String, CallSig], records: Map[String, List[Field]])

end Types
