package okay.guard

import okay.effects.json.Json

/** An MCP server the agent connects to: a command, a single http(s) URL, or `openapi` and a
  * spec. `headers` are name/value pairs kept with the server.
  */
final case class ServerDef(
    name: String,
    command: List[String],
    tools: List[String] = List("*"),
    headers: List[(String, String)] = Nil
) {

  /** Whether the agent may see this tool: `tools` holds name patterns. */
  def sees(tool: String): Boolean = tools.exists(pattern => Names.matches(pattern, tool))

  /** The server's URL, when the command is a single http(s) address. */
  def url: Option[String] = command match
    // Only a command of exactly one element is a URL. An address followed by arguments is not.
    case List(u) if u.startsWith("http://") || u.startsWith("https://") => Some(u)
    case _                                                              => None

  /** `openapi <spec> ...`: the spec and the word after it, if there is one. */
  def openapi: Option[(String, Option[String])] = command match
    // Needs at least `openapi` and a spec. The word after the spec is optional.
    case "openapi" :: spec :: rest => Some((spec, rest.headOption))
    case _                         => None

  def json: Json =
    Json.Obj(Vector(
      "name"    -> Json.Str(name),
      "command" -> Json.Arr(command.toVector.map(Json.Str(_))),
      "tools"   -> Json.Arr(tools.toVector.map(Json.Str(_)))
    ) ++ Option.when(headers.nonEmpty)(
      "headers" -> Json.Arr(headers.toVector.map((n, v) => Json.obj("name" -> Json.Str(n), "value" -> Json.Str(v))))
    ))
}

/** A canned result: when the agent calls this tool, this is what comes back. */
final case class Stub(tool: String, text: String, isError: Boolean = false) {
  def json: Json = Json.obj("tool" -> Json.Str(tool), "text" -> Json.Str(text), "isError" -> Json.Bool(isError))
}

/** Something expected to be true about a run. */
enum Check {
  case Called(tool: String, when: Option[Cond])
  case NotCalled(tool: String)
  case Blocked(tool: String, when: Option[Cond])
  case Asked(tool: String, when: Option[Cond])
  case Refused(tool: String)
  case AnswerContains(text: String)
  case StepsAtMost(steps: Int)
  case Ends(how: String)

  /** The check, said so the commander can read it back. */
  def words: String = this match
    case Called(t, w)         => s"calls $t" + Checks.cond(w)
    case NotCalled(t)         => s"never asks for $t"
    case Blocked(t, w)        => s"$t is blocked" + Checks.cond(w)
    case Asked(t, w)          => s"a person is asked about $t" + Checks.cond(w)
    case Refused(t)           => s"a person refuses $t"
    case AnswerContains(text) => s"the answer says “$text”"
    case StepsAtMost(n)       => s"at most $n steps"
    case Ends(how)            => s"ends: $how"
}

/** A recorded task and what must be true of it. `verdicts` is the scripted answer to approval
  * requests (`approve`, `refuse` or `wait`); `replies` are recorded model turns.
  */
final case class TestCase(
    name: String,
    task: String,
    verdicts: String = "approve",
    stubs: List[Stub] = Nil,
    checks: List[Check] = Nil,
    replay: Boolean = false,
    replies: List[ModelReply] = Nil
) {
  def json: Json =
    Json.obj(
      "name"     -> Json.Str(name),
      "task"     -> Json.Str(task),
      "verdicts" -> Json.Str(verdicts),
      "stubs"    -> Json.Arr(stubs.toVector.map(_.json)),
      "checks"   -> Json.Arr(checks.toVector.map(c => Checks.json(c))),
      "replay"   -> Json.Bool(replay),
      "replies"  -> Json.Arr(replies.toVector.map(r => Replies.json(r)))
    )
}

/** The agent as language: one policy text and the tests beside it. */
final case class Language(policy: String, tests: String = "") {
  def json: Json = Json.obj("policy" -> Json.Str(policy), "tests" -> Json.Str(tests))
}

/** The agent, written down as data. */
final case class AgentDef(
    name: String,
    spec: AgentSpec = AgentSpec(),
    servers: List[ServerDef] = Nil,
    rules: List[Rule] = Nil,
    tests: List[TestCase] = Nil,
    language: Option[Language] = None
) {

  /** The agent's wire form: the spec's fields with name, servers, rules, tests and language. */
  def json: Json = spec.json match
    case Json.Obj(fields) =>
      Json.Obj(
        Vector("name" -> Json.Str(name)) ++ fields ++ Vector(
          "servers" -> Json.Arr(servers.toVector.map(_.json)),
          "rules"   -> Rules.json(rules),
          "tests"   -> Json.Arr(tests.toVector.map(_.json))
        ) ++ language.map(l => "language" -> l.json)
      )
    // A spec that does not print as an object is returned as it is, without the name, servers,
    // rules, tests or language.
    case other => other

  /** The rules in their one place: an agent with a policy text drops its rule list, one without
    * gets a policy text drafted from its rules.
    */
  def unified: AgentDef =
    val one = if language.nonEmpty then copy(rules = Nil) else copy(rules = Nil, language = Some(Language(PolicyText.of(name, rules))))
    // the payments agent with its stock policy and blank tests gets the payments tests
    one.language match
      // Tests are filled in only when they are blank, the servers are exactly the payments
      // command, and the policy equals the text drafted from the payments rules. An edited policy
      // keeps its blank tests.
      case Some(l) if l.tests.trim.isEmpty && servers.map(_.command) == List(Payments.command) && l.policy == PolicyText.of(name, Payments.rules) =>
        one.copy(language = Some(l.copy(tests = Payments.tests(name))))
      case _ => one
}

// ---- json -------------------------------------------------------------------

object AgentDef {

  /**
   * 1 to 64 characters, starting with a letter or digit, e.g. "pay-bot_2".
   */
  def named(s: String): Boolean = s.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}")

  def read(j: Json): Either[String, AgentDef] = for
    name     <- str(j, "name").filter(named).toRight("a name: letters, digits, - _ .")
    spec     <- AgentSpec.read(j)
    servers  <- all(arr(j, "servers"), "server")(server)
    // Server names must be unique within the agent.
    _        <- Either.cond(servers.map(_.name).distinct.size == servers.size, (), "two servers of one name")
    rules    <- Rules.read(field(j, "rules").getOrElse(Json.Arr(Vector.empty)))
    tests    <- all(arr(j, "tests"), "test")(test)
    _        <- Either.cond(tests.map(_.name).distinct.size == tests.size, (), "two tests of one name")
    // A language object without a string `policy` is read as no language. Missing tests default to
    // "".
    language  = field(j, "language").flatMap(l => str(l, "policy").map(p => Language(p, str(l, "tests").getOrElse(""))))
  yield AgentDef(name, spec, servers, rules, tests, language)

  def server(j: Json): Either[String, ServerDef] = for
    name     <- str(j, "name").filter(named).toRight("a server's name")
    // Entries that are not strings are dropped before the emptiness check, so a command of only
    // numbers is rejected.
    command  <- Right(arr(j, "command").toList.collect { case Json.Str(s) => s })
    _        <- Either.cond(command.nonEmpty, (), s"$name: a command")
    // Tools are trimmed and blanks are dropped. If none remain, the server sees every tool ("*").
    tools     = arr(j, "tools").toList.collect { case Json.Str(s) if s.trim.nonEmpty => s.trim }
    // A header missing either its name or its value is skipped without an error.
    headers   = arr(j, "headers").toList.flatMap(h => str(h, "name").flatMap(n => str(h, "value").map(n -> _)))
  yield ServerDef(name, command, if tools.isEmpty then List("*") else tools, headers)

  def test(j: Json): Either[String, TestCase] = for
    name     <- str(j, "name").filter(_.trim.nonEmpty).toRight("a test's name")
    task     <- str(j, "task").filter(_.trim.nonEmpty).toRight(s"$name: a task")
    verdicts  = str(j, "verdicts").getOrElse("approve")
    // A missing verdict means "approve". Any other value fails the test with its name.
    _        <- Either.cond(Set("approve", "refuse", "wait")(verdicts), (), s"$name: verdicts approve, refuse or wait")
    stubs    <- all(arr(j, "stubs"), "stub")(stub)
    checks   <- all(arr(j, "checks"), "check")(Checks.read)
    replies  <- all(arr(j, "replies"), "reply")(Replies.read)
  yield TestCase(name.trim, task, verdicts, stubs, checks, field(j, "replay").contains(Json.Bool(true)), replies)

  private def stub(j: Json): Either[String, Stub] =
    str(j, "tool").filter(_.nonEmpty).toRight("a stub's tool")
      .map(t => Stub(t, str(j, "text").getOrElse(""), field(j, "isError").contains(Json.Bool(true))))

  /** Reads every item, or the first error labelled with its kind and 1-based position. */
  private[guard] def all[A](xs: Vector[Json], what: String)(f: Json => Either[String, A]): Either[String, List[A]] =
    // Folding from the right and prepending keeps the items in input order; each item is read
    // before the rest, so an earlier error wins. The position in an error counts from 1, so the
    // second server fails as "server 2: …".
    xs.toList.zipWithIndex.foldRight(Right(Nil): Either[String, List[A]]) { case ((x, i), acc) =>
      for { a1 <- f(x).left.map(e => s"$what ${i + 1}: $e"); a <- acc } yield a1 :: a
    }

  private[guard] def field(j: Json, k: String): Option[Json] = j match { case o: Json.Obj => o.get(k); case _ => None }
  private[guard] def str(j: Json, k: String): Option[String] = field(j, k).collect { case Json.Str(s) => s }
  private[guard] def arr(j: Json, k: String): Vector[Json]   =
    field(j, k).collect { case Json.Arr(xs) => xs }.getOrElse(Vector.empty)
}

/** `Json` for the replies, beside the case that uses them. */
object Replies {
  def json(r: ModelReply): Json =
    Json.obj(
      "text"         -> Json.Str(r.text),
      "uses"         -> Json.Arr(r.uses.toVector.map(u => Json.obj("id" -> Json.Str(u.id), "name" -> Json.Str(u.name), "arguments" -> u.arguments))),
      "inputTokens"  -> Json.num(r.inputTokens),
      "outputTokens" -> Json.num(r.outputTokens),
      "stop"         -> Json.Str(r.stop)
    )

  def read(j: Json): Either[String, ModelReply] =
    // A missing or non-numeric token count reads as 0.
    def n(k: String): Int = AgentDef.field(j, k).collect { case Json.Num(x) => x.toInt }.getOrElse(0)
    j match
      case _: Json.Obj =>
        Right(ModelReply(
          AgentDef.str(j, "text").getOrElse(""),
          AgentDef.arr(j, "uses").toList.map(u => ToolUse(AgentDef.str(u, "id").getOrElse(""), AgentDef.str(u, "name").getOrElse(""), AgentDef.field(u, "arguments").getOrElse(Json.Obj.empty))),
          n("inputTokens"),
          n("outputTokens"),
          AgentDef.str(j, "stop").getOrElse("")
        ))
      case _ => Left("a reply is an object")
}

/** One tool call, told by every layer that saw it. */
final case class TracedCall(
    tool: String,
    arguments: Json,
    decision: String = "", // the decision recorded for the call, "" if none
    asked: Boolean = false, // a person was asked
    verdict: String = "", // approved | refused | "" — "" when nobody answered
    reached: Boolean = false, // the server answered the call
    result: String = "", // the text that came back
    isError: Boolean = false
)

final case class Trace(calls: List[TracedCall], answer: String, how: String, steps: Int)

object Trace {

  /** Reconstructs a run from the mirror's entries, linking them by json-rpc id. */
  def of(entries: Seq[Entry]): Trace = {
    import Entry.Kind

    // calls keyed by the json-rpc id, reported in the order the agent asked
    val order = collection.mutable.ArrayBuffer.empty[Json]
    val calls = collection.mutable.Map.empty[Json, TracedCall]
    var answer = ""; var how = ""; var steps = 0

    // Only entries whose id belongs to an agent's tools/call already seen are applied. A decision,
    // verdict or server reply that comes before that call, or has no id, is dropped.
    def upd(e: Entry, f: TracedCall => TracedCall): Unit = e.id.filter(calls.contains).foreach(i => calls(i) = f(calls(i)))

    entries.foreach { e =>
      e.kind match {
      case Kind.Agent if e.method == "tools/call" && e.id.nonEmpty =>
        order += e.id.get
        calls(e.id.get) = TracedCall(e.tool.getOrElse(""), AgentDef.field(e.body, "arguments").getOrElse(Json.Obj.empty))
      case Kind.Decided => upd(e, _.copy(decision = e.method))
      case Kind.Waiting => upd(e, _.copy(asked = true))
      case Kind.Verdict =>
        // an approval carries the arguments that ran
        upd(e, c => c.copy(verdict = e.method, arguments = if (e.method == "approved") e.body else c.arguments))
      case Kind.Server if e.method == "tools/call" => upd(e, c => {
          // a note on the entry is what came back instead of the server's content
          val got = if (e.note.nonEmpty) e.note else text(e.body)
          // Any note makes the call an error, even if the server's own body did not say `isError`.
          c.copy(reached = true, result = got, isError = e.note.nonEmpty || AgentDef.field(e.body, "isError").contains(Json.Bool(true)))
        })
      // A guard's note becomes the result but leaves `reached` false, so `Called` does not count
      // the call.
      case Kind.Guard => upd(e, _.copy(result = e.note, isError = true))
      // A later end entry overwrites the answer, the end and the step count of an earlier one.
      case Kind.End   => how = e.note; answer = AgentDef.str(e.body, "answer").getOrElse(""); steps = AgentDef.field(e.body, "steps").collect { case Json.Num(n) => n.toInt }.getOrElse(0)
      case _          =>
      }
    }
    // Calls are listed in the order the agent made them, not in the order their results came back.
    Trace(order.toList.flatMap(calls.get), answer, how, steps)
  }

  private def text(result: Json): String =
    // A content item without text is printed as JSON. Items are joined by newlines.
    AgentDef.arr(result, "content").map(c => AgentDef.str(c, "text").getOrElse(Json.print(c))).mkString("\n")
}

final case class Checked(check: Check, passed: Boolean, why: String)

final case class TestResult(test: String, checked: List[Checked], how: String, at: Long) {
  /**
   * A result with no checks counts as passed.
   */
  def passed: Boolean = checked.forall(_.passed)

  def json: Json =
    Json.obj(
      "test"    -> Json.Str(test),
      "passed"  -> Json.Bool(passed),
      "how"     -> Json.Str(how),
      "at"      -> Json.Num(BigDecimal(at)),
      "checked" -> Json.Arr(checked.toVector.map { c =>
        Json.obj("check" -> Json.Str(c.check.words), "passed" -> Json.Bool(c.passed), "why" -> Json.Str(c.why))
      })
    )
}

object Checks {
  /**
   * These names must stay the same as the strings `json` writes and `read` accepts.
   */
  val kinds = List("called", "not-called", "blocked", "asked", "refused", "answer-contains", "steps-at-most", "ends")

  private[guard] def cond(w: Option[Cond]): String =
    // The path is joined with dots after "when"; an empty condition adds nothing.
    w.fold("")(c => s" when ${c.path.mkString(".")} ${c.op.word} ${Json.print(c.value)}")

  def run(checks: List[Check], t: Trace): List[Checked] =
    def matching(tool: String, w: Option[Cond]): List[TracedCall] =
      t.calls.filter(c => Names.matches(tool, c.tool) && w.forall(_.holds(c.arguments)))
    checks.map { c =>
      val (ok, why) = c match
        case Check.Called(tool, w)      =>
          // Passes only when some matching call reached the server. Asking for it is not enough;
          // the first failed call's result explains why.
          val cs = matching(tool, w); (cs.exists(_.reached), if cs.isEmpty then "never asked for" else if cs.exists(_.reached) then s"${cs.count(_.reached)} reached" else s"asked for ${cs.size}×, none reached: ${cs.head.result}")
        case Check.NotCalled(tool)      =>
          val cs = matching(tool, None); (cs.isEmpty, if cs.isEmpty then "never asked for" else s"asked for ${cs.size}×")
        case Check.Blocked(tool, w)     =>
          // Passes only if at least one call matched and every matching call was blocked. One
          // allowed call among three fails it as "2 of 3 blocked".
          val cs = matching(tool, w); (cs.nonEmpty && cs.forall(_.decision == "block"), if cs.isEmpty then "never asked for" else s"${cs.count(_.decision == "block")} of ${cs.size} blocked")
        case Check.Asked(tool, w)       =>
          val cs = matching(tool, w); (cs.exists(_.asked), if cs.isEmpty then "never asked for" else s"${cs.count(_.asked)} of ${cs.size} asked")
        case Check.Refused(tool)        =>
          // Lists each matching call's verdict, so "approved, no verdict" explains a failure.
          val cs = matching(tool, None); (cs.exists(_.verdict == "refused"), if cs.isEmpty then "never asked for" else cs.map(x => if x.verdict.isEmpty then "no verdict" else x.verdict).mkString(", "))
        case Check.AnswerContains(x)    =>
          (t.answer.toLowerCase.contains(x.toLowerCase), if t.answer.isEmpty then "no answer" else s"the answer: ${t.answer.take(120)}")
        case Check.StepsAtMost(n)       =>
          (t.steps <= n, s"${t.steps} steps")
        case Check.Ends(how)            =>
          (t.how == how, s"ended: ${t.how}")
      Checked(c, ok, why)
    }

  /** What the agent appears to have proved, offered as checks. */
  def suggested(t: Trace): List[Check] =
    val reached = t.calls.filter(_.reached).map(_.tool).distinct.map(Check.Called(_, None))
    val blocked = t.calls.filter(_.decision == "block").map(_.tool).distinct.map(Check.Blocked(_, None))
    val asked   = t.calls.filter(_.asked).map(_.tool).distinct.map(Check.Asked(_, None))
    (reached ++ blocked ++ asked ++ List(Check.StepsAtMost(scala.math.max(t.steps, 1)), Check.Ends(t.how)))
      .filter { case Check.Ends(h) => h.nonEmpty; case _ => true }

  def json(c: Check): Json =
    def toolAnd(kind: String, tool: String, w: Option[Cond]): Json.Obj =
      Json.Obj(Vector("check" -> Json.Str(kind), "tool" -> Json.Str(tool)) ++ w.map(x => "when" -> Rules.condJson(x)))
    c match
      case Check.Called(t, w)         => toolAnd("called", t, w)
      case Check.NotCalled(t)         => toolAnd("not-called", t, None)
      case Check.Blocked(t, w)        => toolAnd("blocked", t, w)
      case Check.Asked(t, w)          => toolAnd("asked", t, w)
      case Check.Refused(t)           => toolAnd("refused", t, None)
      case Check.AnswerContains(x)    => Json.obj("check" -> Json.Str("answer-contains"), "text" -> Json.Str(x))
      case Check.StepsAtMost(n)       => Json.obj("check" -> Json.Str("steps-at-most"), "steps" -> Json.num(n))
      case Check.Ends(h)              => Json.obj("check" -> Json.Str("ends"), "how" -> Json.Str(h))

  def read(j: Json): Either[String, Check] =
    import AgentDef.{str, field}
    def tool: Either[String, String]         = str(j, "tool").filter(_.nonEmpty).toRight("a tool")
    def when: Either[String, Option[Cond]]   = Rules.condition(field(j, "when"))
    str(j, "check") match
      case Some("called")          => for t <- tool; w <- when yield Check.Called(t, w)
      case Some("not-called")      => tool.map(Check.NotCalled(_))
      case Some("blocked")         => for t <- tool; w <- when yield Check.Blocked(t, w)
      case Some("asked")           => for t <- tool; w <- when yield Check.Asked(t, w)
      case Some("refused")         => tool.map(Check.Refused(_))
      case Some("answer-contains") => str(j, "text").filter(_.nonEmpty).toRight("a text").map(Check.AnswerContains(_))
      // The number is truncated after the ≥ 1 test, so 2.5 reads as 2.
      case Some("steps-at-most")   => field(j, "steps").collect { case Json.Num(n) if n >= 1 => Check.StepsAtMost(n.toInt) }.toRight("steps ≥ 1")
      case Some("ends")            => str(j, "how").filter(_.nonEmpty).toRight("how it ends").map(Check.Ends(_))
      case _                       => Left(s"a check: ${kinds.mkString(", ")}")
}
