/*
 * Decides each guard call by turning it into a policy call and running the compiled policy's
 * enforcement asynchronously through the fact sources and the kept states, then reporting the
 * result as a guard judgement. Decisions that ask for approval are held by call id: approval
 * applies their state updates, and the call's final outcome yields its notices. PolicyPlatform
 * forwards all traffic to a base platform but routes decisions and approvals to the guard. After a
 * recorded verdict it adds a notify entry naming those notices.
 */
package okay.guard.policy

import okay.effects.json.Json
import okay.guard.{Entry, Judged, Keeping, Platform, Rule, Webhook}
import okay.policy.{Call, Compiled, Decide, Decision, Facts, Hook, NoticeOn, Source, States, Types, Value, Verdict}
import okay.guard.Call as ACall
import okay.scala3.+
import okay.scala3.std.Async
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/** A compiled policy and the states it keeps, wired behind the guard. */
final class PolicyGuard(
    val policy: Compiled,
    sources: Map[String, Source] = Map.empty,
    local: Source = Source.none,
    caller: ACall => String = _ => "agent",
    timeoutMs: Long = 2000,
    kept: Option[(Keeping, String)] = None,
    now: () => Long = () => System.currentTimeMillis()
)(using ec: ExecutionContext):

  val states = new KeptStates(policy.checked, now, kept)

  /**
   * Written from future callbacks on the execution context and read from platform calls, so every
   * access is under this.synchronized.
   */
  private val asked = scala.collection.mutable.Map.empty[Json, (Call, Decision)]

  type Row[X] = (Async + States + Facts)[X]

  def decide(call: ACall, answer: Judged => Unit, history: Option[okay.scala3.std.History[Act]] = None): Unit =
    val qualified = s"${call.server}.${call.name}"
    val tool =
      // The server-qualified name is used only when the policy declares it: server "fs" with call
      // "read" becomes "fs.read" if that is declared, else "read".
      if call.server.nonEmpty && policy.checked.calls.contains(qualified) then qualified
      else call.name
    val c = Call.fromJson(
      policy.checked,
      tool,
      Value.E(Types.callerType, caller(call)),
      Bridge.toPolicy(call.arguments)
    )
    // A given history is added as the "history" source, replacing any source already under that
    // key.
    val program = states.handler(
        Facts.from(
          policy.checked,
          history.fold(sources)(h => sources + ("history" -> HistoryFacts.source(Some(h)))),
          local,
          timeoutMs
        )(Decide.enforce[Row](policy, c))
      )
    Async.toFuture(program).onComplete:
      case Success(d) =>
        // Only Ask decisions are held, so the later approval or outcome can find the policy call
        // and decision by id.
        if d.verdict == Verdict.Ask then this.synchronized { asked(call.id) = (c, d) }
        answer(PolicyGuard.judged(d))
      case Failure(e) =>
        // A failed evaluation blocks with rule -1 and the error message, rather than leaving the
        // answer uncalled.
        answer(Judged(okay.guard.Decision.Block(-1, s"the policy could not decide: ${e.getMessage}")))

  /** A call the policy asked about was approved: its state updates are applied. */
  def approved(call: ACall): Unit =
    // Removing the entry applies the updates at most once per id; unknown ids do nothing.
    val forget = this.synchronized { asked.remove(call.id) }
    forget.foreach: (c, d) =>
      d.updates.foreach(states.change)

  /** The notices due once an asked call ends with the given outcome. */
  def later(id: Json, outcome: String): List[String] =
    // Any other outcome word maps to no notices, yet still drops the held entry below.
    val on = outcome match
      case "timed out" => Some(NoticeOn.TimedOut)
      case "refused" => Some(NoticeOn.Refused)
      case "approved" => Some(NoticeOn.Approved)
      case _ => None
    val held =
      this.synchronized {
        // An approved call keeps its entry so that approved can still apply the updates; other
        // outcomes remove it.
        if outcome == "approved" then asked.get(id)
        else asked.remove(id)
      }
    (for
      (c, d) <- held
      o <- on
    yield Decide.notices(policy, c, d, o)).getOrElse(Nil)

  def webhooks: Map[String, Webhook] =
    policy.checked.webhooks.map((s, h) =>
      h match
        case Hook.Url(u) => s -> Webhook(url = Some(u), env = None)
        case Hook.Env(v) => s -> Webhook(url = None, env = Some(v))
    )

object PolicyGuard:

  def judged(d: Decision): Judged =
    // -1 marks a default decision or one with no matching rule; Pass then carries None instead of
    // a rule index.
    val rule = if d.byDefault then -1 else d.rules.headOption.fold(-1)(_.index)
    val decision =
      val reasons = d.reasons.mkString("; ")
      d.verdict match
        case Verdict.Allow => okay.guard.Decision.Pass(Option.when(rule >= 0)(rule))
        case Verdict.Ask => okay.guard.Decision.Ask(rule, reasons)
        case Verdict.Deny =>
          // A denial with no reasons still gets a fixed message.
          okay.guard.Decision.Block(rule, if reasons.isEmpty then "the policy allows it not" else reasons)
    Judged(decision, proof(d))

  /** What made the decision, as the log holds it: the lines of the matching rules, the reasons,
    * and the theorem with its facts and certificate when there is one. */
  def proof(d: Decision): Json =
    val ops = Vector(
        "policy" -> Json.Str("okay-policy"),
        "verdict" -> Json.Str(d.verdict.word),
        "rules" -> Json.Arr(d.rules.map(r => Json.num(r.source.pos.line)).toVector),
        "reasons" -> Json.Arr(d.reasons.map(r => Json.Str(r)).toVector)
      ) ++
      (if d.byDefault then Vector("default" -> Json.Str(d.verdict.word)) else Vector.empty)
    // The webhooks key is left out entirely when the decision names none.
    val hooks =
      if d.webhooks.isEmpty then Vector.empty[(String, Json)]
      else Vector("webhooks" -> Json.Arr(d.webhooks.map(Json.Str(_)).toVector))
    Json.Obj(
      ops ++ hooks ++
        d.theorem.map(t => "theorem" -> Json.Str(t.concl.toString)) ++
        d.theorem
          .map(t => "facts" -> Json.Arr(t.hyps.toList.map(_.toString).sorted.map(Json.Str(_)).toVector)) ++
        d.certificate
          .flatMap(c => okay.proof.Json.parse(c).toOption)
          .map(c => "certificate" -> Bridge.toGuard(c))
    )

/** A platform that forwards to its base, but leaves decisions to the policy guard. */
final class PolicyPlatform(base: Platform, guard: => PolicyGuard) extends Platform:
  def toAgent(line: String): Unit = base.toAgent(line)
  def toServer(line: String): Unit = base.toServer(line)
  def rules(call: ACall): List[Rule] = base.rules(call)
  def now: Long = base.now
  def ask(call: ACall, reason: String, answer: okay.guard.Verdict => Unit): Unit =
    base.ask(call, reason, answer)

  override def decide(call: ACall, answer: Judged => Unit): Unit =
    // The guard parameter is by-name, so it is evaluated again on each call.
    guard.decide(call, answer)

  override def approved(call: ACall): Unit = guard.approved(call)

  override def recorded(e: Entry): Unit =
    base.recorded(e)
    if e.kind == Entry.Kind.Verdict then
      e.id.foreach: id =>
        // The entry's method holds the outcome word that later maps to a notice trigger.
        val names = guard.later(id, e.method)
        if names.nonEmpty then
          base.recorded(
            Entry(
              0,
              e.at,
              Entry.Kind.Notify,
              e.id,
              "notify",
              e.tool,
              Json.Arr(names.toVector.map(Json.Str(_))),
              names.mkString(", "),
              None,
              e.server
            )
          )
