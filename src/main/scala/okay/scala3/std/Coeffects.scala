package okay.scala3.std

import okay.scala3.*

/** The history of points of type `A` visited thus far, where the `focus` is "now" */
final case class History[A](past: Vector[A], focus: A):
  def extract: A = focus
  def extend[B](f: History[A] => B): History[B] =
    // Each past point becomes the focus of its own prefix. For past [a, b] and focus c, this gives
    // [f(History([], a)), f(History([a], b))] with focus f(History([a, b], c)).
    History(past.indices.toVector.map(i => f(History(past.take(i), past(i)))), f(this))
  def duplicate: History[History[A]] = extend(identity)
  def map[B](f: A => B): History[B] = History(past.map(f), f(focus))

  /** retrieve the entire time series by merging `past` and `focus` */
  def all: Vector[A] = past :+ focus

  /** append a `next` most recent observation (which becomes the new `focus`), pushing the old `focus` into the `past` */
  def :+(next: A): History[A] = History(all, next)
end History
object History:
  /** Create a history from a sequence of points, returning None if the sequence is empty. */
  def of[A](points: Vector[A]): Option[History[A]] = points.lastOption.map(last => History(points.init, last))

object Coeffects:
  /*
   * Alter an algebra of a computation to be sensitive to the "history" of operations.
   * A restricted version of `aroundHistory`.
   *
   * @param p The computation to run with an altered alegbra
   * @param pending Lift an operation into a history operation which will represent
   *                "the current operation if it is still in progress"
   * @param decide Given the current (pending) history item, intercept an operation
   *        and possible intercept it (e.g. return a value without executing)
   */
  def overHistory[E[_], H, R[_], A](p: A ! R)(
    pending: [x] => E[x] => H,
    ended: [x] => (E[x], x) => H
  )(
    decide: [x] => (History[H], E[x]) => Option[x]
  )(using In[E, R]): A ! R =
    // Returning Some skips running the operation, but its value still gets appended to the
    // history.
    aroundHistory[E, H, R, A](p)(pending, ended)([T] => (h: History[H], op: E[T], proceed: T ! R) =>
      decide(h, op).fold(proceed)(x => pure(x)))

  /*
   * Alter an algebra of a computation to be sensitive to the "history" of operations.
   * Again, a generalization of various stateful handlers.
   *
   * @param p The computation to run with an altered alegbra
   * @param pending Lift an operation into a history operation which will represent
   *                "the current operation if it is still in progress"
   * @param decide Given the current (pending) history item, intercept an operation
   *        and possible intercept it (e.g. return a value without executing)
   */
  def aroundHistory[E[_], H, R[_], A](p: A ! R)(
    pending: [x] => E[x] => H,
    ended: [x] => (E[x], x) => H
  )(
    decide: [x] => (History[H], E[x], x ! R) => x ! R
  )(using In[E, R]): A ! R =
    okay.scala3.defer:
      // One log, made afresh for each run, is shared by every operation that this call intercepts.
      var past: Vector[H] = Vector.empty
      around[E, R, A](p)(
        [T] => (op: E[T], proceed: T ! R) =>
          decide(History(past, pending(op)), op, proceed)
            .map { (x: T) =>
              // Recorded only once the operation yields its result, so entries are in completion
              // order. An operation still in progress sees only finished ones plus its own pending
              // item.
              past :+= ended(op, x)
              x
            }
      )
end Coeffects
