package okay.policy

import okay.scala3.*
import okay.proof.{Infer, Kernel, Thm, Certificate, Formula}

/** An outcome: the verdict, the rules that made it, their proof, and the reasons
  * out loud. */
final case class Decision(
  verdict: Verdict,
  rules: List[TRule],
  theorem: Option[Thm],
  reasons: List[String],
  updates: List[StateChange],
  byDefault: Boolean = false,
  webhooks: List[String] = Nil,
  /** Everything the deciding looked at: the facts it was given or asked, and the states it read. */
  known: Known = Known(Map.empty, Map.empty)) {

  /** What the decision rests on: the hypotheses of its proof. Empty when no rule decided. */
  def facts: Set[Formula] = theorem.fold(Set.empty[Formula])(_.hyps)

  /** Printable proof for other tools, available only for decisions that came from a proved rule. */
  lazy val certificate: Option[String] = theorem.map(Certificate.of)

  override def toString: String =
    // For example, verdict word "deny" with reasons a and b prints "deny: a; b".
    verdict.word + (if reasons.isEmpty then "" else reasons.mkString(": ", "; ", ""))}

/** A policy ready to decide: the checked policy, its theory, the prover, and the kernel it proves
  * into. */
final class Compiled(val checked: Checked) {
  val theorize = new Theorize(checked)
  val prove = new Prove(theorize)
  def kernel: Kernel = theorize.kernel}

object Compiled {
  def apply(text: String): Either[List[Problem], Compiled] =
    Types(text).map(new Compiled(_))}

object Decide {

  /** Decide based on the facts and the accrued state. The latter two come from outside the pure
    * policy: facts are what the world reports, states are the running tallies the policy keeps. */
  def apply[R[_]](policy: Compiled, call: Call)(using In[Facts, R], In[States, R]): Decision ! R = {
    val rules  = policy.checked.rulesFor(call.tool)
    val env    = call.env
    // Facts the caller reports are known — no asking needed. Everything else is only
    // consulted when it's actually read: boolean facts are asked, state values are read from the
    // state. A boolean fact no rule mentions is never consulted at all.
    val supplied = Call.facts(policy.checked, call)
    // A fact reported badly is not absent; it is malformed. Using it as absence would turn broken
    // input into a policy guess, so we stop here and say out loud what was wrong.
    if supplied.malformed.nonEmpty then pure(Decision(Verdict.Deny, Nil, None,
      supplied.malformed.map(e => s"a malformed call: $e"), Nil))
    else {
    val counts = policy.checked.countsFor(call.tool)
    // States are empty here because references are resolved before anything is read; only the
    // caller's facts and lists can shape which refs are needed.
    val fromCall = Known(supplied.facts, Map.empty, supplied.lists)
    // What a condition and its updates could read, each marked whether it is a state.
    def read(when: Option[TCond], updates: List[TUpdate]): List[(Boolean, FactRef)] =
      when.toList.flatMap(Eval.refs(_, env, fromCall)) ++
        updates.flatMap(u => u.key.flatMap(Eval.refs(_, env, fromCall)) ++
          Eval.refs(u.value, env, fromCall) ++ Eval.ref(u.state, u.key, env, fromCall).map(r => (true, r)))
    // Everything that could be read: a state if named one; a bare name only
    // if the vocabulary also declares it as a boolean fact.
    val needed = (rules.flatMap(r => read(r.when, r.updates)) ++
                  counts.flatMap(c => read(c.when, c.updates))).distinct
    // Partition puts states (true) first and boolean facts second; a ref that is neither is never
    // consulted.
    val (states, facts) = needed.filter((st, r) => st || policy.checked.facts.contains(r.name)).partition(_._1)
    // Supplied facts are added last, so on a shared key the caller's report wins over an asked
    // answer.
    for
      fs <- Facts.ask(facts.map(_._2))
      ss <- States.read(states.map(_._2))
    yield decide(policy, call, rules, counts, Known(fs ++ supplied.facts, ss, supplied.lists))}
  }

  /** Decide from what is known, purely, and add the webhooks: those the deciding rules notify
    * and the policy's notices for the verdict. */
  def decide(policy: Compiled, call: Call, rules: List[TRule],
             counts: List[TCount], known: Known): Decision = {
    val d  = decided(policy, call, rules, counts, known)
    val by = d.rules.flatMap(_.source.notifies)
    val on = d.verdict match {
      case Verdict.Allow => NoticeOn.Allow
      case Verdict.Ask   => NoticeOn.Ask
      case Verdict.Deny  => NoticeOn.Deny }
    // decided leaves known at its empty default; it is filled in only here.
    d.copy(webhooks = (by ++ notices(policy, call, on, known)).distinct, known = known)
  }

  /** The policy's notices for this outcome: for the tool itself, and — when its target is open —
    * for tools it covers that have no call declaration of their own. */
  def notices(policy: Compiled, call: Call, outcome: NoticeOn, known: Known): List[String] =
    // A notice with an unknown condition is not sent, as with rule conditions.
    policy.checked.notices.filter(n => n.on == outcome &&
      (n.tools.contains(call.tool) ||
        (!policy.checked.calls.contains(call.tool) &&
         policy.checked.open(n.source.target) && policy.checked.covers(n.source.target, call.tool))) &&
      // Same boolean check as rule conditions.
      n.when.forall(c => Eval.holds(c, call.env, known).contains(true)))
        .flatMap(_.names).distinct

  /**
   * d.known is empty unless d came through decide.
   */
  def notices(policy: Compiled, call: Call, d: Decision, outcome: NoticeOn): List[String] =
    notices(policy, call, outcome, d.known)

  /** The verdict itself: the first applying rule whose decision proves, Deny before Ask before
    * Allow; otherwise the policy's default. */
  private def decided(policy: Compiled, call: Call, rules: List[TRule],
                      counts: List[TCount], known: Known): Decision = {
    val env = call.env

    /** Does the rule's condition hold under what is known now? Unknown is no. */
    def applies(r: TRule): Boolean =
      r.when.forall(Eval.holds(_, env, known).contains(true))

    /** Does the rule's decision derive? Runs its proof, checked by the policy's kernel. */
    def proved(r: TRule): Either[String, Thm] =
      run(Infer.by(policy.kernel)(policy.prove.decision[Infer](r, call, known)))

    // A rule *decides* when it applies and its decision derives. One that applies but does not derive is not a
    // rule that fell through quietly — it is a rule whose proof was refused, and that is reported.
    def first(v: Verdict) = rules.iterator.filter(r => r.verdict == v && applies(r)).map(r => (r, proved(r))).find(_._2.isRight)

    // The decision of all applying rules of verdict v: their updates, and the counts' unless v is Deny.
    // An update whose value is unknown denies the call.
    def made(v: Verdict, r: TRule, thm: Thm) = {
      // These are all applying rules of the verdict, proved or not; only r supplies the theorem.
      val applying = rules.filter(x => x.verdict == v && applies(x))
      val counted  = if v == Verdict.Deny then Nil
        else counts.filter(_.when.forall(Eval.holds(_, env, known).contains(true)))
      val changes  = (applying.flatMap(_.updates) ++ counted.flatMap(_.updates)).map(change(_, env, known))
      // One unknown update voids them all, so no partial state change is ever recorded.
      if changes.exists(_.isEmpty) then
        Decision(Verdict.Deny, Nil, None,
          List("an update's value is unknown, so the call is denied"), Nil)
      else
        // The proving rule leads the list; reference equality drops only that instance, keeping
        // any structurally equal rule.
        Decision(v, r :: applying.filterNot(_ eq r), Some(thm),
          reasons = applying.flatMap(_.because).distinct, updates = changes.flatten)}

    // A rule that applies but whose proof is refused is skipped, so a refused Deny lets an Ask or
    // Allow rule decide.
    first(Verdict.Deny) match {
      case Some((r, Right(t))) => made(Verdict.Deny, r, t)
      case _ => first(Verdict.Ask) match {
      case Some((r, Right(t))) => made(Verdict.Ask, r, t)
      case _ => first(Verdict.Allow) match {
      case Some((r, Right(t))) => made(Verdict.Allow, r, t)
      case _ =>

    // No rule decided. Say why the conditional rules didn't — and a rule whose condition held but whose
    // proof was refused is named as exactly that, never as "no rule allows it".
    val why = rules.filter(_.when.isDefined).flatMap { r =>
      val where = s"${r.verdict.word} (line ${r.source.pos.line})"
      // The get cannot fail, because only rules with a condition reach here.
      val reasons = Eval.why(r.when.get, env, known)
      if reasons.nonEmpty then List(s"$where: ${reasons.mkString("; ")}")
      else proved(r).left.toOption.map(e => s"$where: its proof was refused: $e") }
    val v = policy.checked.default
    // State updates follow the verdict: a denied call changes nothing. A count applies only when its
    // condition surely holds.
    val counted = if v == Verdict.Deny then Nil
      else counts.filter(_.when.forall(Eval.holds(_, env, known).contains(true)))
    val changes = counted.flatMap(_.updates).map(change(_, env, known))
    val reasons =
      // A Deny default with no conditional rules still gives one reason; any other default leads
      // with itself.
      if v == Verdict.Deny then why.ifEmpty(List("no rule allows it"))
      else s"by the policy's default: ${v.word}" :: why

    if changes.exists(_.isEmpty) then Decision(Verdict.Deny, Nil, None,
      List("an update's value is unknown, so the call is denied"), Nil)
    else Decision(v, Nil, None, reasons, changes.flatten, byDefault = true)
      }}}
  }

  /**
   * The default is evaluated only when the list is empty.
   */
  extension (l: List[String]) private def ifEmpty(d: => List[String]): List[String] = if l.isEmpty then d else l

  /** The state change an update makes, if its value and key are known. */
  private def change(u: TUpdate, env: Map[String, Value], known: Known): Option[StateChange] =
    // None when either the value or the key is unknown; callers turn that into a Deny.
    for v <- Eval.value(u.value, env, known); r <- Eval.ref(u.state, u.key, env, known) yield StateChange(r, u.change, v)

  /** Enforcing: decide, and on Allow apply the decision's updates. Ask is left for a human —
    * see [[approve]]. */
  def enforce[R[_]](policy: Compiled, call: Call)(using In[Facts, R], In[States, R]): Decision ! R =
    // Ask and Deny leave the state untouched; the decision is returned unchanged either way.
    apply(policy, call).flatMap(d =>
      (if d.verdict == Verdict.Allow then States.update(d.updates) else unit[R]).as(d))

  /** Resolve an Ask Decision into executed updates. */
  def approve[R[_]](d: Decision)(using In[States, R]): Unit ! R =
    // Only an Ask's updates are applied here; an Allow's were applied by enforce, so passing one
    // does nothing.
    if d.verdict == Verdict.Ask then States.update(d.updates) else unit
}
