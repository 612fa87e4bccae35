package okay.guard

import okay.effects.*
import okay.effects.json.Json

/** Runs the agent's effects against an [[AgentPlatform]] — the agent-side counterpart of [[Handlers]]. */
final class AgentHandlers[F <: Runner & Singleton](val agent: Agent[F], platform: AgentPlatform):
  val fx: agent.fx.type = agent.fx
  import fx.!
  import okay.guard.Report.*
  import okay.guard.Tools.*
  import okay.guard.Model.*

  type T[X] = (Model + Tools)[X]

  private def report[B](p: B ! agent.A): B ! T =
    fx.handle(p, new TailClauses[Report, B, B ! T]:
      def ret(b: B) = fx.pure(b)
      def answer[C](c: Report[C]): C = c match
        case Step(kind, body, note) => platform.report(kind, body, note))

  /** A tool call suspends the run; the platform's outcome resumes it. */
  private def tools[B](p: B ! T): Option[B] ! Model =
    // The outcome callback resumes the continuation, which already holds this handler and report,
    // so only model is added before running.
    fx.handle(p, new Clauses[Tools, B, Option[B] ! Model]:
      def ret(b: B) = fx.pure(Some(b))
      def op[C](o: Tools[C], k: C => Option[B] ! Model) = o match
        case Call(use) =>
          platform.tool(use, outcome => fx.run(model(k(outcome))))
          fx.pure(None))

  /** A model request suspends the run; the reply resumes it. */
  private def model[B](p: B ! Model): Option[B] ! fx.Pure =
    // The reply callback runs the continuation directly, since it is already handled all the way
    // down.
    fx.handle(p, new Clauses[Model, B, Option[B] ! fx.Pure]:
      def ret(b: B) = fx.pure(Some(b))
      def op[C](o: Model[C], k: C => Option[B] ! fx.Pure) = o match
        case Ask(request) =>
          platform.model(request, reply => fx.run(k(reply)))
          fx.pure(None))

  /** Runs the agent on a task. */
  def run(task: String, spec: AgentSpec, defs: List[ToolDef], stopped: () => Boolean): Unit =
    // Report is innermost and model outermost. This returns once the first model or tool request
    // suspends, and the rest runs from callbacks.
    fx.run(model(tools(report(agent.run(task, spec, defs, stopped)))))

/** What the agent's effects run against. */
trait AgentPlatform:
  def model(request: ModelRequest, answer: Either[String, ModelReply] => Unit): Unit
  def tool(use: ToolUse, answer: ToolOutcome => Unit): Unit
  def report(kind: Entry.Kind, body: Json, note: String): Unit
