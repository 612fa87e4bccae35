package okay.scala3.std

import okay.scala3.*

/** The Fresh capability — a monotonic supply of fresh numeric IDs.
  *
  * A "fresh name" is just `Fresh.next()`, a pure state operation: the
  * handler keeps the counter in a `Cell` and hands out its current value.
  *
  * @category Capabilities
  */
enum Fresh[A]:
  /** Mint the next identifier. */
  case Next() extends Fresh[Long]

object Fresh:

  /** Interpret `Fresh` by a `Long` counter, starting at `start` and
    * incrementing on each `next()`:
    *
    *     Fresh.from(0) {
    *       for
    *         x <- next()
    *         y <- next()
    *       yield (x, y)        // (0, 1)
    *     }
    */
  def from[R[_], Rest[_], A](start: Long)(p: Prog[R, A])(using Place[Fresh, R, Rest]): Prog[Rest, A] =
    // Next returns the stored count, then stores its successor, so from(5) yields 5, 6, 7. The
    // last count is dropped; only the value returns.
    handle(
      p,
      Handler.stateful[Fresh, Rest, A, A, Long](start)((_: Long, a: A) => pure(a))(
        [X] => (op: Fresh[X], cell: Cell[Long]) =>
          op match
            case Fresh.Next() =>
              val n = cell.get
              cell.set(n + 1L)
              n
      )
    )

  /** Mint the next identifier. Starts at the `start` of the enclosing
    * `from(...)` and increments on each call.
    */
  def next[R[_]]()(using Fresh In R): Prog[R, Long] =
    // The number comes from the enclosing handler, not from here.
    Prog.Perform(summon[Fresh In R].place, Fresh.Next())
