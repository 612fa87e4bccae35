package okay.guard.policy

import okay.effects.json.Json
import okay.guard.*
import okay.policy.Compiled

/** Run recorded history back through a policy: each recorded action is decided again
  * and set beside the decision it got at the time. */
object Replay:
  /** How one recorded action's decision would change: its trace line, what was
    * decided then, what would be decided now, and why (from the new decision). */
  final case class Change(line: String, was: String, now: String, why: String):
    /**
     * Only the decision words are compared; a new reason alone does not count as a change.
     */
    def changed: Boolean = was != now
    override def toString: String = s"$was → $now  $line" + (if why.isEmpty then "" else s"  — $why")

  /** Decide every recorded action again under `policy`. Records of kind `permit` and
    * records without a string decision are skipped. Uses a parasitic
    * ExecutionContext — judging is in-process. */
  def apply(policy: Compiled, records: List[Json]): List[Change] =
    // A parasitic context runs tasks on the calling thread, which is what lets `got` be read right
    // after `decide` returns.
    given scala.concurrent.ExecutionContext = scala.concurrent.ExecutionContext.parasitic
    // A null or empty actor is judged as "agent". The clock is pinned at 0 so replays do not
    // depend on when they are run.
    val guard = new PolicyGuard(policy,
      caller = a => Option(a.actor).filter(_.nonEmpty).getOrElse("agent"), now = () => 0L)

    records.filter(r => Paths.at(r, List("kind")) != Some(Json.Str("permit"))).flatMap: r =>
      Paths.at(r, List("decision")).collect { case Json.Str(d) => d }.map: was =>
        // Decided without history: each record is judged on its own.
        var got: Option[(String, String)] = None
        guard.decide(Action(Ledger.action(r, "id").getOrElse(Json.Null),
          Ledger.actionText(r, "operation"), Ledger.action(r, "arguments").getOrElse(Json.Obj.empty),
          Ledger.actionText(r, "service"), Ledger.actionText(r, "actor")), j =>
          got = Some(j.decision match
            case Decision.Pass(_)         => ("pass", "")
            case Decision.Ask(_, reason)  => ("ask", reason)
            case Decision.Block(_, reason)=> ("block", reason)))
        // If the callback never fired, the action counts as blocked, with the reason "no
        // decision".
        val (now, why) = got.getOrElse(("block", "no decision"))
        Change(Ledger.line(r), was, now, why)

  /** Replay with history: each recorded guard call (a record with a decision that is not
    * a `permit` line) becomes an `Act` via `HistoryFacts`, and each is decided against
    * what came before it. */
  def history(policy: Compiled, records: List[Json]): Vector[(Act, String, String)] =
    val calls = records.filter(r => Paths.at(r, List("decision")).isDefined
      && Paths.at(r, List("kind")) != Some(Json.Str("permit")))
    audit(policy, calls.toVector.map(HistoryFacts.act))

  /** Replay a trace of recorded `Act`s: `History.extend` runs the policy against what came
    * before each act. Returns one `(act, word, why)` per recorded act, empty for no acts. */
  def audit(policy: Compiled, acts: Vector[Act]): Vector[(Act, String, String)] =
    given scala.concurrent.ExecutionContext = scala.concurrent.ExecutionContext.parasitic
    val guard = new PolicyGuard(policy, now = () => 0L)
    // When there are no acts there is no history to extend, so the result is empty.
    History.of(acts).fold(Vector.empty[(Act, String, String)]): h =>
      h.extend { at =>
        val (w, why) = decidedWhy(guard, at); (at.focus, w, why)
      }.all

  /** Re-decide one act seeing its history; gives the decision word. */
  def decided(guard: PolicyGuard, at: History[Act]): String = decidedWhy(guard, at)._1

  /** Like `decided` but also surfaces the Decision's why; `("block", "no decision")`
    * when no answer comes back. */
  def decidedWhy(guard: PolicyGuard, at: History[Act]): (String, String) =
    val a = at.focus
    var got: (String, String) = ("block", "no decision")
    // The act is shown to the policy with a Pending outcome and its recorded past, so its own
    // recorded result cannot sway the decision.
    guard.decide(
      Action(Json.Null, a.tool, a.args),
      j => got = j.decision match
        case Decision.Pass(_)         => ("pass", "")
        case Decision.Ask(_, why)     => ("ask", why)
        case Decision.Block(_, why)   => ("block", why),
      Some(History(at.past, a.copy(outcome = okay.guard.policy.Outcome.Pending))))
    got

  /** Render an audit for people: a header with counts per decision word, then one line per act. */
  def auditReport(audit: Vector[(Act, String, String)]): String =
    // Words are ordered from most to fewest uses; equal counts keep no set order.
    val counts = audit.groupBy(_._2).toList.sortBy(-_._2.size).map((k, v) => s"${v.size} $k").mkString(", ")
    (s"${audit.size} calls audited with what came before each: $counts" +:
      audit.zipWithIndex.map { case ((a, word, why), i) =>
        // The first of these fields the act has is used, else the printed arguments, cut to 80
        // characters.
        val gist = Vector("command", "file_path", "path").flatMap(a.text).headOption.getOrElse(Json.print(a.args))
        // Only the reason's first "; "-separated part is shown.
        f"${i + 1}%4d ${word}%-5s ${a.tool} ${gist.take(80)}  (${a.outcome.toString.toLowerCase})" +
          (if why.isEmpty then "" else s"  — ${why.split("; ").head}")
      }).mkString("\n")

  /** Render replayed changes: a header with counts per change, then each changed line. */
  def report(changes: List[Change]): String =
    val changed = changes.filter(_.changed)
    val counts  = changed.groupBy(c => s"${c.was} → ${c.now}").toList.sortBy(-_._2.size).map((k, v) => s"${v.size} $k").mkString(", ")
    ((s"${changes.size} calls decided again: " + (if changed.isEmpty then "nothing changes" else counts)) +: changed.map(_.toString)).mkString("\n")
