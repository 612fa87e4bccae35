package okay.guard

import okay.effects.json.Json

/** A test case: a tool call with the action the rules are expected to give it. */
final case class Case(tool: String, arguments: Json, expect: RuleAction):
  def json: Json =
    Json.obj("tool" -> Json.Str(tool), "arguments" -> arguments, "expect" -> Json.Str(expect.word))

final case class Policy(name: String, rules: List[Rule], cases: List[Case] = Nil):
  def json: Json = Json.obj(
    "okay-guard" -> Json.Str("policy"), "version" -> Json.num(1), "name" -> Json.Str(name),
    "rules" -> Rules.json(rules), "cases" -> Json.Arr(cases.map(_.json).toVector))

  /** each case paired with the action the rules give its call; only the
    *  action counts, not the rule's reason */
  def check: List[(Case, RuleAction)] =
    cases.map(c => c -> Policy.action(Rules.decide(rules, Call(Json.Null, c.tool, c.arguments))))

object Policy:
  def action(d: Decision): RuleAction = d match
    case _: Decision.Pass => RuleAction.Pass
    case _: Decision.Ask => RuleAction.Ask
    case _: Decision.Block => RuleAction.Block

  /** the whole policy, from an object - or from a bare rules array, which
    *  becomes a policy named "rules" without cases */
  def read(j: Json): Either[String, Policy] = j match
    case rs: Json.Arr => Rules.read(rs).map(Policy("rules", _))
    case o: Json.Obj =>
      for
        rules <- o.get("rules").toRight("no rules").flatMap(Rules.read)
        cases <- o.get("cases") match
          case None => Right(Nil)
          case Some(Json.Arr(es)) =>
            es.toList.zipWithIndex.foldRight(Right(Nil): Either[String, List[Case]]):
              // foldRight checks later cases first and returns their error before parsing this
              // one, so when several cases fail, the highest-numbered one is reported; numbers
              // start at 1. Successful cases keep their order.
              case ((e, i), acc) => for cs <- acc; c <- readCase(e).left.map(m => s"case ${i + 1}: $m") yield c :: cs
          case _ => Left("cases are a JSON array")
      yield Policy(o.get("name").collect { case Json.Str(s) => s }.getOrElse("policy"), rules, cases)
    case _ => Left("a policy is an object (or rules, an array)")

  private def readCase(j: Json): Either[String, Case] = for
    tool <- AgentDef.str(j, "tool").toRight("a tool's name")
    expect <- AgentDef.str(j, "expect").flatMap(RuleAction.of).toRight("expect: pass, ask or block")
  yield Case(tool, AgentDef.field(j, "arguments").getOrElse(Json.Obj.empty), expect)

  /** one case per distinct (tool, arguments) seen, expecting what the
    *  given rules decide for that call */
  def cases(rules: List[Rule], seen: List[(String, Json)]): List[Case] =
    // distinct keeps the first of equal (tool, arguments) pairs in order, so repeats of a call
    // yield one case.
    seen.distinct.map { case (t, a) => Case(t, a, action(Rules.decide(rules, Call(Json.Null, t, a)))) }
