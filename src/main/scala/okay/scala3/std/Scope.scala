/*
 * Gathers release actions from acquire, defer and fork as the Scope effect, and run handles that
 * effect. Once the handled program finishes or fails, run calls every registered release.
 */
package okay.scala3.std

import okay.scala3.*

import scala.concurrent.ExecutionContext
import scala.util.control.NonFatal

enum Scope[X]:
  case Register(release: () => Unit) extends Scope[Unit]

object Scope:

  def acquire[S, R[_]](acquire: S ! R)(release: S => Unit)(using In[Scope, R]): S ! R =
    // Release is registered only after acquire succeeds, so a failed acquire leaves nothing to
    // release.
    acquire.flatMap(s =>
      Prog.Perform[R, Scope, Unit](summon[In[Scope, R]].place, Register(() => release(s))).as(s)
    )

  def defer[R[_]](release: => Unit)(using In[Scope, R]): Unit ! R =
    Prog.Perform[R, Scope, Unit](summon[In[Scope, R]].place, Register(() => release))

  def fork[A, R[_]](p: A ! Async)(using ExecutionContext, In[Async, R], In[Scope, R]): Fiber[A] ! R =
    // Closing the scope cancels the forked fiber's running task.
    Async.fork[A, R](p).flatMap(f =>
      Prog.Perform[R, Scope, Unit](summon[In[Scope, R]].place, Register(() => f.running.cancel())).as(f)
    )

  def run[R[_], Rest[_], A](p: A ! R)(
      using Split[Scope, R, Rest]
  ): A ! Rest =
    okay.scala3.defer:
      // newest registration first, so releases run in reverse order of acquisition
      var releases: List[() => Unit] = List.empty
      // ensuring calls releaseAll even when the handled program fails.
      ensuring(
          handle(p, Handler.tail[Scope, Rest, A, A](a => pure(a))(
            [X] => (op: Scope[X]) => op match { case Register(r) => releases ::= r }
          ))
      )(releaseAll(releases))

  // Runs every release, then rethrows the first non-fatal failure.
  private def releaseAll(rs: List[() => Unit]): Unit =
    // A throwing release does not stop later ones; only the first failure is rethrown, and later
    // failures are dropped.
    var first: Throwable = null
    for r <- rs do
      try r()
      catch case NonFatal(e) =>
        if first == null then first = e
    if first != null then throw first
