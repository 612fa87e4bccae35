package okay.guard.policy

import scala.collection.mutable.{ListBuffer, LinkedHashMap}
import okay.effects.json.Json
import Json.*
import okay.guard.{Case, Cond, Names, Op, Policy, Rule, RuleAction}
import okay.policy.{Printer, Pos}
import okay.policy.{Sort, Param, Target, Arg, Expr, Verdict, Cmp, TextOp}
import okay.policy.{Decl, Policy as Doc, TestFile}

/** Graduate a studio policy into the policy language: a policy text and a test file.
  * Each tool a rule (wildcards aside) or case names is declared, and its arguments are
  * typed from what is observable: from the cases that call it and the paths the rules
  * look at.
  *
  * A rule whose condition has no form in the language is left out. The generated policy
  * is a starting point: it is edited in the policy language from here. */
object Graduate:

  private val at = Pos(0, 0)

  // What an argument looks like, as inferred from the cases and the rule conditions.
  private enum Kind:
    case Num, Text, Flag, Texts, Nums
    case Fields(fs: Map[String, Kind])

  private def kind(j: Json): Option[Kind] = j match
    case Num(_)  => Some(Kind.Num)
    case Str(_)  => Some(Kind.Text)
    case Bool(_) => Some(Kind.Flag)
    case Arr(xs) if xs.nonEmpty && xs.forall(_.isInstanceOf[Str]) => Some(Kind.Texts)
    case Arr(xs) if xs.nonEmpty && xs.forall(_.isInstanceOf[Num]) => Some(Kind.Nums)
    case Obj(fs) => Some(Kind.Fields(fs.flatMap((k, v) => kind(v).map(k -> _)).toMap))
    case _       => None // mixed lists, empty lists and the rest: nothing to go on

  private def join(a: Kind, b: Kind): Kind = (a, b) match
    case (Kind.Fields(x), Kind.Fields(y)) =>
      Kind.Fields((x.keySet ++ y.keySet).map { k =>
        k -> ((x.get(k), y.get(k)) match
          case (Some(p), Some(q)) => join(p, q)
          case (p, q)             => p.orElse(q).get)
      }.toMap)
    case _ => a // a disagreement keeps the first

  private def at(path: List[String], k: Kind): Kind = path match
    case Nil          => k
    case f :: rest    => Kind.Fields(Map(f -> at(rest, k)))

  private def shape(tool: String, p: Policy): Map[String, Kind] =
    val seen = p.cases.filter(_.tool == tool).flatMap(c => kind(c.arguments).toList)
    val read = p.rules.filter(r => Names.matches(r.tool, tool))
      .flatMap(_.when)
      .flatMap { c =>
        (c.op match
          case Op.Contains => c.value match
            case Str(_) => Some(Kind.Text)
            case Num(_) => Some(Kind.Nums)
            case v      => kind(v)
          case _ => kind(c.value)).map(k => at(c.path, k))
      }
    (seen ++ read).foldLeft[Kind](Kind.Fields(Map.empty))(join) match
      case Kind.Fields(fs) => fs
      case _               => Map.empty

  private def kindAt(fs: Map[String, Kind], path: List[String]): Option[Kind] = path match
    case Nil      => None
    case s :: Nil => fs.get(s)
    case s :: rest => fs.get(s).collect { case Kind.Fields(m) => m }.flatMap(kindAt(_, rest))

  // A studio condition, in the policy language: every prefix of the path, the path
  // itself included, must be present before the test looks at it.
  private def cond(c: Cond, fs: Map[String, Kind]): Option[okay.policy.Cond] =
    val path = c.path.mkString(".")
    // For path a.b.c, inits reversed gives Nil, a, a.b, a.b.c; tail drops Nil, so the checks are
    // has a, has a.b, has a.b.c.
    val present = c.path.inits.toList.reverse.tail
      .map(p => okay.policy.Cond.Has(p.mkString("."), at))
    val v = Expr.Var(path, at)
    val test: Option[okay.policy.Cond] = (c.op, c.value, kindAt(fs, c.path)) match
      case (Op.Eq | Op.Ne, Bool(b), Some(Kind.Flag)) =>
        // a flag is a condition, not a comparison
        val f: okay.policy.Cond = okay.policy.Cond.Flag(path, at)
        // Eq true and Ne false give the bare flag; Eq false and Ne true give its negation.
        Some(if (c.op == Op.Eq) == b then f else okay.policy.Cond.Not(f, at))
      case (Op.Contains, Str(s), Some(Kind.Text)) =>
        Some(okay.policy.Cond.Text(v, TextOp.Contains, Expr.TextLit(s, at), at))
      case (Op.Contains, lit, Some(Kind.Texts | Kind.Nums)) =>
        // A list element that is neither number nor text has no literal, so the whole rule is left
        // out.
        literal(lit).map { l =>
          okay.policy.Cond.Exists("x", path,
            okay.policy.Cond.Compare(Expr.Var("x", at), Cmp.Eq, l, at), at): okay.policy.Cond
        }
      case (op, lit, Some(Kind.Num | Kind.Text)) if op != Op.Contains =>
        literal(lit).map(l => okay.policy.Cond.Compare(v, cmp(op), l, at))
      case _ => None
    // The presence checks come before the test in the And chain, so the test only sees a path
    // already known to be present.
    test.map(t => (present :+ t).reduceLeft[okay.policy.Cond](okay.policy.Cond.And(_, _)))

  private def cmp(op: Op): Cmp = op match
    case Op.Gt => Cmp.Gt
    case Op.Ge => Cmp.Ge
    case Op.Lt => Cmp.Lt
    case Op.Le => Cmp.Le
    case Op.Eq => Cmp.Eq
    case _     => Cmp.Ne

  private def literal(j: Json): Option[Expr] = j match
    case Json.Num(n) => Some(Expr.DecLit(n, at))
    case Json.Str(s) => Some(Expr.TextLit(s, at))
    case _           => None

  private def rulesOf(tool: String, rules: List[Rule], fs: Map[String, Kind]): List[Decl.Rule] =
    val mine = rules.zipWithIndex.filter((r, _) => Names.matches(r.tool, tool))
    val conds = mine.map((r, _) => r.when.map(c => cond(c, fs)))
    val out = ListBuffer.empty[Decl.Rule]
    var earlier: List[okay.policy.Cond] = List.empty
    var open = true
    for ((r, i), c) <- mine.zip(conds) if open do
      val own: Option[Option[okay.policy.Cond]] = c match
        case None          => Some(None)     // an unconditional rule
        case Some(Some(x)) => Some(Some(x))
        case Some(None)    => None           // no form in the policy language: the rule is left out
      own.foreach { o =>
        // A kept rule also carries the negation of every kept rule above it, so each rule fires
        // only where no earlier one would; this keeps the studio's first-match order. Left-out
        // rules add nothing to that list.
        val when = (o.toList ++ earlier.map(e => okay.policy.Cond.Not(e, at)))
          .reduceLeftOption(okay.policy.Cond.And(_, _))
        out += Decl.Rule(verdict(r.action), Target.Tool(tool), when, Nil,
          Option.when(r.reason.nonEmpty)(r.reason).orElse(Some("rule " + (i + 1))), at)
        o match
          case None    => open = false  // it matches every call: the rules under it are dead
          case Some(x) => earlier = earlier :+ x
      }
    // The closing allow holds only where no kept rule matched, keeping the studio's default of
    // passing.
    if open then
      out += Decl.Rule(Verdict.Allow, Target.Tool(tool),
        earlier.map(e => okay.policy.Cond.Not(e, at)).reduceLeftOption(okay.policy.Cond.And(_, _)),
        Nil, None, at)
    out.toList

  private def verdict(a: RuleAction): Verdict = a match
    case RuleAction.Pass  => Verdict.Allow
    case RuleAction.Ask   => Verdict.Ask
    case RuleAction.Block => Verdict.Deny

  private def test(c: Case, i: Int, fs: Map[String, Kind]): Decl.Test =
    // an argument of the case, as a literal of the kind it was typed with
    def value(j: Json, k: Kind): Option[Expr] = (j, k) match
      // A flag literal is written as a variable named true or false.
      case (Bool(b), Kind.Flag)       => Some(Expr.Var(b.toString, at)) // true | false
      case (Num(n), Kind.Num)         => Some(Expr.DecLit(n, at))
      case (Str(s), Kind.Text)        => Some(Expr.TextLit(s, at))
      case (Arr(xs), Kind.Texts | Kind.Nums) => Some(Expr.ListLit(xs.toList.flatMap(literal), at))
      case (Obj(vs), Kind.Fields(ks)) =>
        Some(Expr.RecLit(vs.toList.flatMap((n, v) =>
          ks.get(n).flatMap(k2 => value(v, k2)).map(n -> _)), at))
      case _ => None
    val args = c.arguments match
      // An argument whose value does not fit its inferred kind is left out of the test.
      case Obj(vs) => vs.toList.flatMap((n, v) =>
        fs.get(n).flatMap(k => value(v, k)).map(e => Arg(n, e, at)))
      case _ => Nil
    Decl.Test(s"case ${i + 1}: ${c.tool}", Nil, "agent", c.tool, args,
      verdict(c.expect), None, at)

  def apply(p: Policy): (String, String) =
    val name = ident(p.name, "policy")
    // Wildcard rules declare no tool of their own; they still apply through Names.matches. Sorting
    // keeps the output order stable.
    val tools = (p.rules.map(_.tool).filterNot(_.endsWith("*")) ++ p.cases.map(_.tool)).distinct.sorted
    val shapes: Map[String, Map[String, Kind]] = tools.map(t => t -> shape(t, p)).toMap

    // the sort of a kind: an object becomes a record, named after its tool and path
    def sortOf(records: LinkedHashMap[String, List[Param]], tool: String, path: List[String], k: Kind): Sort =
      k match
        case Kind.Num   => Sort.Dec
        case Kind.Text  => Sort.Text
        case Kind.Flag  => Sort.Bool
        case Kind.Texts => Sort.ListOf(Sort.Text)
        case Kind.Nums  => Sort.ListOf(Sort.Dec)
        case Kind.Fields(fs) =>
          // Tool fs.read at path opts, mode becomes Fs_readOptsMode. Nested records are stored
          // before the record using them, because the fields are computed before the assignment.
          val r = (ident(tool, "tool") :: path).map(_.capitalize).mkString
          records(r) = fs.toList.sortBy(_._1).map((f, k2) =>
            Param(f, sortOf(records, tool, path :+ f, k2), at, true))
          Sort.Entity(r)
    val records = LinkedHashMap.empty[String, List[Param]]
    // Building the calls fills records as a side effect, so this must run before decls reads
    // records.
    val calls = tools.map { t =>
      Decl.Call(t, shapes(t).toList.sortBy(_._1).map((a, k) =>
        Param(a, sortOf(records, t, List(a), k), at, true)), at)
    }
    val rules = tools.flatMap(t => rulesOf(t, p.rules, shapes(t)))
    val decls = List(Decl.Type("User", at)) ++ records.map((n, fs) => Decl.Record(n, fs, at)) ++ calls ++ rules

    val policyText =
      "-- graduated from the studio's policy: the first rule that matches decides, else the call passes\n" +
      "-- a tool not declared here is denied: declare it to allow it\n" +
      Printer(Doc(name, decls))
    val tests = p.cases.zipWithIndex.map((c, i) =>
      test(c, i, shapes.getOrElse(c.tool, Map.empty)))
    (policyText, Printer(TestFile(name, tests, at)))

  private def ident(s: String, otherwise: String): String =
    // "3-way tool" becomes "3_way_tool", then leading non-letters go, leaving "way_tool".
    val t = s.map(c => if c.isLetterOrDigit then c else '_').dropWhile(!_.isLetter)
    if t.isEmpty then otherwise else t
