/*
 * Runs a task as a loop over three effects: it journals the task, asks the model, journals the
 * reply and then either ends with the reply's text or runs each requested tool and asks again with
 * the grown conversation. Step number and running token totals are threaded through each recursive
 * call of loop. Every ending (stopped, step limit, model error or a reply without tool uses) goes
 * through end, which journals an End entry with the totals and returns the answer.
 */
package okay.guard

import okay.effects.*
import okay.effects.Runner
import okay.effects.json.*

/** The loop, written in the three effects and in nothing else. */
class Agent[F <: Runner & Singleton](implicit val fx: F):
  import fx.{!, given}

  type A[X] = (Model + Tools + Report)[X]

  private def report(kind: Entry.Kind, body: Json, note: String = ""): Unit ! A =
    fx.perform[Report](Report.Step(kind, body, note))

  /** Run a task to an answer, journaling every step. The answer is empty if the run was stopped,
    * ran out of steps or the model failed; how it ended goes to the journal. */
  def run(task: String,
          spec: AgentSpec,
          tools: List[ToolDef],
          stopped: () => Boolean): String ! A =
    fx.flatMap(report(Entry.Kind.Task, Json.obj("task" -> Json.Str(task), "agent" -> spec.json))) { _ =>
      loop(spec, tools, Vector(Msg.User(task)), 1, 0, 0, stopped)
    }

  private def loop(spec: AgentSpec,
                   tools: List[ToolDef],
                   messages: Vector[Msg],
                   step: Int,
                   in: Int,
                   out: Int,
                   stopped: () => Boolean): String ! A =
    // Checked before asking the model, so step - 1 is the number of steps actually run; with
    // maxSteps 12, step 13 ends with steps reported as 12.
    if stopped() then end("stopped", "", step - 1, in, out)
    else if step > spec.maxSteps then end("no steps left", "", step - 1, in, out)
    else
      fx.flatMap(fx.perform[Model].apply[A, Either[String, ModelReply]](Model.Ask(ModelRequest(spec, tools, messages)))) {
        case Left(why) =>
          fx.flatMap(report(Entry.Kind.Error, Json.Null, why)) { _ =>
            // The failed ask still counts as a step, but no tokens are added because there is no
            // reply to count them from.
            end("the model failed", "", step, in, out)
          }
        case Right(reply) =>
          val said = report(Entry.Kind.Model,
                            Json.obj("text" -> Json.Str(reply.text),
                                     "uses" -> Json.Arr(reply.uses.map { u =>
                                       Json.obj("id" -> Json.Str(u.id),
                                                "name" -> Json.Str(u.name),
                                                "arguments" -> u.arguments)
                                     }.toVector),
                                     "inputTokens" -> Json.num(reply.inputTokens),
                                     "outputTokens" -> Json.num(reply.outputTokens),
                                     "step" -> Json.num(step)),
                            reply.stop)
          val in2 = in + reply.inputTokens
          val out2 = out + reply.outputTokens
          fx.flatMap(said) { _ =>
            // A reply asking for no tools ends the run, and its text is the answer.
            if reply.uses.isEmpty then end("done", reply.text, step, in2, out2)
            else
              // The fold runs the tool calls one after another in the model's order, each only
              // after the previous one returns. Uses a then b give returns for a then b, each
              // keyed by its use id.
              fx.flatMap(reply.uses.foldLeft[List[ToolReturn] ! A](fx.pure(Nil)) { (acc, use) =>
                fx.flatMap(acc) { rs =>
                  fx.map(fx.perform[Tools].apply[A, ToolOutcome](Tools.Call(use)))(o =>
                    rs :+ ToolReturn(use.id, o.text, o.isError))
                }
              }) { returns =>
                // The assistant turn goes in before its results, so each result follows the turn
                // that asked for it.
                loop(spec, tools,
                     messages :+ Msg.Assistant(reply.text, reply.uses) :+ Msg.Results(returns),
                     step + 1, in2, out2, stopped)
              }
          }
      }

  private def end(how: String, answer: String, steps: Int, in: Int, out: Int): String ! A =
    fx.map(report(Entry.Kind.End,
                  Json.obj("answer" -> Json.Str(answer), "steps" -> Json.num(steps),
                           "inputTokens" -> Json.num(in), "outputTokens" -> Json.num(out)),
                  how))(_ => answer)
