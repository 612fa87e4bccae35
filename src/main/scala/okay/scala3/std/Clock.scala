package okay.scala3.std

import okay.scala3.*

/** The Clock capability — wall-clock time and sleeping.
  *
  * Effect-tracked time. Code calls `now()` / `sleep(ms)`; the entry point
  * chooses an interpretation — the real system clock, or a virtual clock
  * for deterministic tests.
  *
  * @category Capabilities
  */
enum Clock[A]:
  /** Current time, in milliseconds. */
  case Now() extends Clock[Long]

  /** Block (logically) for `millis` milliseconds. */
  case Sleep(millis: Long) extends Clock[Unit]

object Clock:

  def now[R[_]]()(using Clock In R): Prog[R, Long] =
    Prog.Perform(summon[Clock In R].place, Clock.Now())

  def sleep[R[_]](millis: Long)(using Clock In R): Prog[R, Unit] =
    Prog.Perform(summon[Clock In R].place, Clock.Sleep(millis))

  /** Interpret `Clock` against a virtual clock starting at `start`,
    * threaded through a `Cell`: `now` reads it, `sleep(ms)` advances it
    * without waiting. Returns the final time alongside the value:
    *
    *     Clock.virtual(0) {
    *       for
    *         _ <- sleep(1000)
    *         t <- now()
    *       yield t
    *     }                     // (1000, 1000)
    */
  def virtual[R[_], Rest[_], A](start: Long)(p: Prog[R, A])(using Place[Clock, R, Rest]): Prog[Rest, (Long, A)] =
    // Sleep only adds ms to the stored time, so no real time passes. Starting at 0, sleep(1000),
    // sleep(500), now gives 1500. The final time is paired with the value.
    handle(
      p,
      Handler.stateful[Clock, Rest, A, (Long, A), Long](start)((t: Long, a: A) => pure((t, a)))(
        [X] => (op: Clock[X], cell: Cell[Long]) =>
          op match
            case Clock.Now() =>
              cell.get
            case Clock.Sleep(ms) =>
              cell.set(cell.get + ms)
              ()
      )
    )

  /** Interpret `Clock` against the real system clock — `now` reads
    * `System.currentTimeMillis()`, `sleep` calls `Thread.sleep`. Tail
    * resumptive.
    */
  def system[R[_], Rest[_], A](p: Prog[R, A])(using Place[Clock, R, Rest]): Prog[Rest, A] =
    // Each operation is answered at once on the calling thread. now is milliseconds since the Unix
    // epoch. Sleep blocks the thread, and Thread.sleep throws on negative ms or on interrupt.
    handle(
      p,
      Handler.tail[Clock, Rest, A, A]((a: A) => pure(a))(
        [X] => (op: Clock[X]) =>
          op match
            case Clock.Now()     => System.currentTimeMillis()
            case Clock.Sleep(ms) => Thread.sleep(ms)
      )
    )
