package okay.policy

import okay.scala3.*, okay.scala3.std.*

// An operation as the policy sees it: its name and its arguments.
// Effect operations are turned into this by a [[Describe]].
final case class Described(operation: String, args: Map[String, Data])

// The effect `Guarded` performs when the policy's verdict on a call is `Verdict.Ask`.
// The action and the policy's reasons are put to a person; the answer is whether the
// action may go ahead. Its interpreters belong to the application; [[Guarded.approving]]
// is one that answers with a plain function.
//
//
//
enum Approval[X]:
  /**
   * Fixing the result type to Boolean is what lets the Perform below be typed as `Boolean ! R`.
   */
  case Ask(action: Described, reasons: List[String]) extends Approval[Boolean]

// Every operation of `E` in `p` is described, turned into a `Call` by `caller`, and
// checked with `Decide.enforce` before it runs:
//   Allow runs it, Deny fails with the policy's reasons, and Ask performs `Approval.Ask`
//   and runs it only after a `true` (recording the approval), failing otherwise.
// `seen` is told of every decision, whatever its verdict.
//
object Guarded:
  def apply[E[_], R[_], A](
    policy: Compiled,
    caller: Value,
    p: A ! R,
    seen: (Described, Decision) => Unit = (_, _) => ()
  )(using
    describe: Describe[E],
    e: In[E, R],
    f: In[Facts, R],
    s: In[States, R],
    fail: In[Fail % String, R],
    ask: In[Approval, R]
  ): A ! R =
    around[E, R, A](p) { [X] => (op: E[X], proceed: X ! R) =>
      val d    = describe(op)
      val call = Call(d.operation, caller, d.args)
      Decide.enforce[R](policy, call).flatMap { decision =>
        // Called before the verdict is acted on, so denied and refused calls are reported too, and
        // a throwing `seen` keeps the operation from running.
        seen(d, decision)
        decision.verdict match
          case Verdict.Allow => proceed
          // With no reasons, the failure message is empty.
          case Verdict.Deny  => Fail.raise[String, R](decision.reasons.mkString("; "))
          case Verdict.Ask =>
            (Prog.Perform(ask.place, Approval.Ask(d, decision.reasons)): Boolean ! R).flatMap { yes =>
              // The approval is recorded first; the operation runs only once `Decide.approve` has
              // succeeded.
              if yes then Decide.approve[R](decision).andThen(proceed)
              else Fail.raise[String, R](s"refused by a person: ${decision.reasons.mkString("; ")}")
            }
      }
    }

  /** Handles [[Approval]] by asking `answer` about each action; its result is the reply. */
  def approving[R[_], Rest[_], A](
    answer: Described => Boolean
  )(p: A ! R)(using Split[Approval, R, Rest]): A ! Rest =
    handle(
      p,
      Handler.tail[Approval, Rest, A, A](a => pure(a)) { [X] => (op: Approval[X]) =>
        op match
          // The policy's reasons are not passed to `answer`, which sees only the action.
          case Approval.Ask(action, _) => answer(action)
      }
    )
end Guarded

// Turns an operation of the effect `E` into what the policy sees of it.
trait Describe[E[_]]:
  def apply[X](op: E[X]): Described
