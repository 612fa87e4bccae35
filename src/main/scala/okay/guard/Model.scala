package okay
package guard

import okay.effects.json.Json

// the agent's request: run `operation` with `arguments`, said to be for `actor`. `service` names the
// server the action is meant for; empty, the qualified name is the operation alone.
final case class Action(id: Json, operation: String, arguments: Json,
                        service: String = "", actor: String = "", context: Json = Json.Obj.empty):
    def qualified: String = if service.isEmpty then operation else s"$service.$operation"
    def name: String = operation
    def server: String = service

type Call = Action
val Call = Action

// what the gate concluded: let it run (maybe with changed arguments), stop it with a reason, or hold
// it until a person has answered
enum Outcome:
    case Go(arguments: Json)
    case Stop(reason: String)
    case Pending(permit: String, why: String)

// a rule says what a test does to a request: wave it through, hold it for a person, or refuse it
enum RuleAction:
    case Pass, Ask, Block
    def word: String = toString.toLowerCase
object RuleAction:
    /**
     * Only the lowercase words "pass", "ask" and "block" are accepted.
     */
    def of(s: String): Option[RuleAction] = values.find(_.word == s)

// the comparisons a rule can make on a value taken out of the arguments
enum Op(val word: String):
    case Gt extends Op(">");    case Ge extends Op(">=")
    case Lt extends Op("<");    case Le extends Op("<=")
    case Eq extends Op("=="); case Ne extends Op("!=")
    case Contains extends Op("contains")
object Op:
    def of(s: String): Option[Op] = values.find(_.word == s)

// a question to a language model; a failure comes back as a Left, not an exception
enum Model[X]:
    case Ask(request: ModelRequest) extends Model[Either[String, ModelReply]]

// a test on one argument: reach the value at `path`, say how it must compare, give what to compare it
// to. "path > 1000".
final case class Cond(path: List[String], op: Op, value: Json):
    def holds(arguments: Json): Boolean =
        // A path that reaches nothing makes the test false, so a rule with a condition never
        // matches a call that lacks the argument.
        Paths.at(arguments, path).exists: v =>
            (op, v, value) match
                case (Op.Eq, a, b) => a == b
                case (Op.Ne, a, b) => a != b
                case (Op.Contains, Json.Str(a), Json.Str(b)) => a.contains(b)
                case (Op.Contains, Json.Arr(xs), b) => xs.contains(b)
                // Numbers compare by value. Strings compare by character code, so "10" < "9".
                // Mixed kinds, and `contains` on two numbers, fall to false.
                case (op, Json.Num(a), Json.Num(b)) => compare(op, a.compare(b))
                case (op, Json.Str(a), Json.Str(b)) => compare(op, a.compareTo(b))
                case _ => false

    private def compare(o: Op, c: Int): Boolean = o match
        case Op.Gt => c > 0; case Op.Ge => c >= 0
        case Op.Lt => c < 0; case Op.Le => c <= 0
        case _ => false

// a policy rule: a test and what to do when it matches. Rules run in order and the first one that
// matches speaks for the call; reaching the end asks no one.
final case class Rule(tool: String, when: Option[Cond], action: RuleAction, reason: String):
    def matches(call: Call): Boolean =
        // The pattern is tested against the bare operation, never the qualified name, so `service`
        // plays no part in which rule speaks.
        Names.matches(tool, call.name) && when.forall(_.holds(call.arguments))

object Names:
    // a rule names the tool it means, all of it or a prefix followed by a trailing "*"
    def matches(pattern: String, name: String): Boolean =
        // A lone "*" matches every tool. "get*" matches "get" itself as well as "getUser".
        if pattern.endsWith("*") then name.startsWith(pattern.dropRight(1))
        else name == pattern

// the verdict the gate leaves behind for one call: which rule spoke (its position in the list), and
// why. No match is a Pass with no number, which is how a person can tell a wave-through from a rule.
enum Decision:
    case Pass(rule: Option[Int])
    case Ask(rule: Int, reason: String)
    case Block(rule: Int, reason: String)

// a decision as the gate hands it over, with the evidence behind it; Null when there is none
final case class Judged(decision: Decision, proof: Json = Json.Null)

object Rules:
    // the first rule that matches decides; none matching is a pass
    def decide(rules: List[Rule], call: Call): Decision =
        // The index is the rule's zero-based place in the list, and it is what Decision records.
        rules.zipWithIndex.find((r, _) => r.matches(call)) match
            case None => Decision.Pass(None)
            case Some((r, i)) => r.action match
                case RuleAction.Pass => Decision.Pass(Some(i))
                case RuleAction.Ask => Decision.Ask(i, r.reason)
                case RuleAction.Block => Decision.Block(i, r.reason)

    // the rules as a document: what a policy is, to keep and to load back
    def json(rules: List[Rule]): Json = Json.Arr(rules.map(json).toVector)

    /**
     * "when" is written only when the rule has a condition. Its path is joined with '.' so
     * `condition` can split it back.
     */
    def json(r: Rule): Json = Json.Obj(Vector(
        "tool" -> Json.Str(r.tool),
        "action" -> Json.Str(r.action.word),
        "reason" -> Json.Str(r.reason)) ++
        r.when.map(c => "when" -> Json.obj(
            "path" -> Json.Str(c.path.mkString(".")),
            "op" -> Json.Str(c.op.word),
            "value" -> c.value)))

    // a document is a policy or a complaint about one, and never a policy with the broken part left out
    def read(j: Json): Either[String, List[Rule]] = j match
        case Json.Arr(xs) =>
            // The fold runs from the last rule back to the first, so the order is kept. A broken
            // document reports the highest-numbered broken rule, counted from 1, and nothing past
            // it is checked.
            xs.toList.zipWithIndex.foldRight(Right(Nil): Either[String, List[Rule]]):
                case ((x, i), acc) =>
                    acc.flatMap: rs =>
                        rule(x).left.map(e => s"rule ${i + 1}: $e").map(_ :: rs)
        case _ => Left("rules are a JSON array")

    private def rule(j: Json): Either[String, Rule] = j match
        case o: Json.Obj =>
            for
                tool <- o.get("tool").collect { case Json.Str(s) if s.nonEmpty => s }.toRight("a tool's name")
                action <- o.get("action").collect { case Json.Str(s) => s }.flatMap(RuleAction.of).toRight("pass, ask or block")
                when <- condition(o.get("when"))
            yield Rule(tool, when, action, o.get("reason").collect { case Json.Str(s) => s }.getOrElse(""))
        case _ => Left("a rule is an object")

    // a condition as a document, the same shape `condition` reads back
    def condJson(c: Cond): Json = Json.obj("path" -> Json.Str(c.path.mkString(".")),
        "op" -> Json.Str(c.op.word), "value" -> c.value)

    def condition(j: Option[Json]): Either[String, Option[Cond]] = j match
        // An explicit null means the same as no condition.
        case None | Some(Json.Null) => Right(None)
        case Some(w: Json.Obj) => for {
            // Segments are split on '.', so a key that itself holds a dot can't be reached. A
            // numeric segment steps into an array.
            path <- w.get("path").collect { case Json.Str(s) if s.nonEmpty => s.split('.').toList }.toRight("a path")
            op   <- w.get("op").collect { case Json.Str(s) => s }.flatMap(Op.of).toRight("an operator")
            value <- w.get("value").toRight("a value")
        } yield Some(new Cond(path, op, value))
        case _ => Left("a condition is an object")

// how the wait for a person ended
enum Verdict:
    case Approve(arguments: Json)
    case Refuse(reason: String)
    case TimedOut

object Entry:
    enum Kind:
        case Agent, Server, Decided, Waiting, Verdict, Guard, Task, Model, Error, End, Notify, Permit

// one line of the trail: where it sits in order, and what was said.
final case class Entry(seq: Long, at: Long, kind: Entry.Kind, id: Option[Json], method: String,
                       tool: Option[String], body: Json, note: String,
                       ms: Option[Long], server: Option[String] = None):
    // the entry as JSON; an optional field that is empty is left out
    def json: Json = Json.Obj(Vector(
        "seq" -> Json.num(seq.toInt), "at" -> Json.Num(BigDecimal(at)),
        "kind" -> Json.Str(kind.toString), "method" -> Json.Str(method),
        "body" -> body, "note" -> Json.Str(note)) ++
        id.map("id" -> _) ++ tool.map(t => "tool" -> Json.Str(t)) ++
        ms.map(n => "ms" -> Json.Num(BigDecimal(n))) ++ server.map(s => "server" -> Json.Str(s)))

// walk a path into nested objects and arrays
object Paths:
    // arrays answer to a numeric step
    def at(j: Json, path: List[String]): Option[Json] = (j, path) match
        case (v, Nil) => Some(v)
        case (o: Json.Obj, k :: rest) => o.get(k).flatMap(at(_, rest))
        // A negative or out-of-range index gives None, not an error.
        case (Json.Arr(xs), k :: rest) => k.toIntOption.flatMap(xs.lift).flatMap(at(_, rest))
        case _ => None

// hide the values that are plainly secrets, by what they are called and by what they look like
object Mask:
    private val secretKey = "(?i).*(key|token|secret|password|passwd|authorization|cookie).*".r
    private val secretValue = "^((sk|rk|pk|whsec)_[A-Za-z0-9_]{6,}|Bearer\\s+\\S{8,})$".r

    def apply(j: Json): Json = j match
        case Json.Obj(fields) =>
            Json.Obj(fields.map: (k, v) =>
                (k, v match
                    case Json.Str(_) if secretKey.matches(k) => hidden(v)
                    case _ => apply(v)))
        case Json.Arr(xs) => Json.Arr(xs.map(apply))
        case s @ Json.Str(v) if secretValue.matches(v) => hidden(s)
        case other => other

    // keep the prefix before the first underscore, at most eight characters, and drop the rest
    private def hidden(v: Json): Json = v match
        // "sk_live_abc123" keeps "sk" and becomes "sk_•••". "Bearer abcdefgh" or a password has no
        // underscore, so nothing of it is kept and it becomes "•••".
        case Json.Str(s) if s.contains('_') => Json.Str(s.takeWhile(_ != '_').take(8) + "_•••")
        case _           => Json.Str("•••")

// whether a tool writes, as the server's readOnlyHint says; without a hint, a name starting with a
// reading verb counts as a read and anything else as a write
object Kinds:
    def writes(tool: Json): Boolean =
        val ann = tool match
            case o: Json.Obj => o.get("annotations").collect { case a: Json.Obj => a }
            case _ => None
        val name = tool match
            case o: Json.Obj => o.get("name").collect { case Json.Str(s) => s }.getOrElse("")
            case _ => ""
        // Only a boolean hint counts. Anything else falls back to the name, which is matched as a
        // lowercase prefix, so a tool with no name counts as a write.
        ann.flatMap(_.get("readOnlyHint")) match
            case Some(Json.Bool(b)) => !b
            case _ => !Seq("get", "list", "retrieve", "search", "read", "fetch", "find", "describe",
                "query", "echo").exists(name.toLowerCase.startsWith)
