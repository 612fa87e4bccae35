package okay.guard.policy

import okay.effects.json.Json
import okay.guard.{Call, Decider, Decision, Invoke, Judged, Keeping, Language}
import okay.policy.{Compiled, Facts, Source}

import scala.concurrent.{ExecutionContext, Promise}

/** Deciders for a policy. A policy that cannot be loaded, or whose facts come
 *  from sources that cannot be reached, gives a closed decider that blocks
 *  every call. */
object Deciders {
  def closed(why: String): Decider = new Decider:
    def decide(call: Call, answer: Judged => Unit): Unit =
      // Only the first line of the reason is shown in the block message.
      answer(Judged(Decision.Block(-1, s"the policy cannot decide: ${why.linesIterator.next()}")))
    def approved(call: Call): Unit = ()

  /** Every source a policy reads must be one this process can call.
   *
   *  `invoke` runs a tool; its answer, or its error, settles the future that
   *  the fact source waits on. */
  def guard(
    p: Compiled,
    invoke: Invoke,
    caller: Call => String,
    kept: Option[(Keeping, String)] = None)(using ExecutionContext): Either[String, PolicyGuard] =
    val sources = Source.mcp(
      p.checked,
      (tool, args) =>
        val result = Promise[okay.proof.Json]()
        invoke(tool, Bridge.toGuard(args), {
          // trySuccess and tryFailure let only the first answer settle the future, so a second
          // callback is ignored instead of throwing.
          case Right(j) => result.trySuccess(Bridge.toPolicy(j))
          case Left(e)  => result.tryFailure(RuntimeException(e))
        })
        result.future
    )
    // "history" counts as reachable even though no tool source provides it.
    val missing = Facts.missing(p.checked, sources.keySet + "history")
    if missing.nonEmpty then
      // The names are sorted so the message stays the same from run to run.
      Left(s"its facts come from ${missing.toList.sorted.mkString(", ")}: not reached here")
    else Right(PolicyGuard(p, sources, caller = caller, kept = kept))

  /** The decider for a policy language.
   *
   *  The policy is loaded and checked once, here; if that fails, the decider
   *  is closed and blocks every call. */
  def of(
    l: Language,
    invoke: Invoke,
    caller: Call => String,
    kept: Option[(Keeping, String)] = None)(using ExecutionContext): Decider =
    PolicyFiles.load(l.policy).flatMap(p => guard(p, invoke, caller, kept)) match
      case Right(g) =>
        new Decider:
          def decide(call: Call, answer: Judged => Unit): Unit = g.decide(call, answer)
          def approved(call: Call): Unit                       = g.approved(call)
          // These overrides are forwarded too; without them the Decider defaults would answer
          // instead of the guard.
          override def later(id: Json, outcome: String)         = g.later(id, outcome)
          override def webhooks                                 = g.webhooks
      case Left(e) => closed(e)
}
