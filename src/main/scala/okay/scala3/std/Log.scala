package okay.scala3.std

import okay.scala3.*

/** The Log capability — a leveled logging façade. Code says what it
  * observed and how serious it is; where it goes is an interpreter, chosen
  * at the edge.
  *
  * @category Capabilities
  */
enum Log[A]:
  /** Emit one entry at `level`. */
  case Entry(level: Level, message: String) extends Log[Unit]

object Log:

  def log[R[_]](level: Level, message: String)(using Log In R): Prog[R, Unit] =
    Prog.Perform(summon[Log In R].place, Log.Entry(level, message))

  def debug[R[_]](message: String)(using Log In R): Prog[R, Unit] = log(Level.Debug, message)
  def info [R[_]](message: String)(using Log In R): Prog[R, Unit] = log(Level.Info,  message)
  def warn [R[_]](message: String)(using Log In R): Prog[R, Unit] = log(Level.Warn,  message)
  def error[R[_]](message: String)(using Log In R): Prog[R, Unit] = log(Level.Error, message)

  /** Interpret `Log` by collecting every entry at or above `least`,
    * returning them alongside the value:
    *
    *     val p = for { _ <- info("a"); _ <- debug("b"); _ <- warn("c") } yield 7
    *     Log.collect()(p)             // (List((Info,a),(Debug,b),(Warn,c)), 7)
    *     Log.collect(Level.Warn)(p)   // (List((Warn,c)), 7)
    */
  def collect[R[_], Rest[_], A](least: Level = Level.Debug)(p: Prog[R, A])(
      using Place[Log, R, Rest]
  ): Prog[Rest, (List[(Level, String)], A)] =
    // Entries are prepended, so the final list is reversed to restore emission order. The filter
    // compares Level ordinals, Debug < Info < Warn < Error in declaration order, so reordering
    // Level changes what is kept. Dropped entries still resume the program.
    handle(
      p,
      Handler.stateful[Log, Rest, A, (List[(Level, String)], A), List[(Level, String)]](
        Nil: List[(Level, String)])(
        (entries: List[(Level, String)], a: A) => pure((entries.reverse, a)))(
        [X] => (op: Log[X], cell: Cell[List[(Level, String)]]) =>
          op match
            case Log.Entry(level, message) =>
              if level.ordinal >= least.ordinal then cell.set((level, message) :: cell.get)
              ()
      )
    )

  /** Interpret `Log` by handing each entry at or above `least` to `sink`
    * (for example `println`). Tail resumptive.
    */
  def to[R[_], Rest[_], A](sink: (Level, String) => Unit, least: Level = Level.Debug)(p: Prog[R, A])(
      using Place[Log, R, Rest]
  ): Prog[Rest, A] =
    // sink runs during the program, in emission order, and entries below least never reach it.
    // Both branches give Unit, matching Entry's result.
    handle(
      p,
      Handler.tail[Log, Rest, A, A]((a: A) => pure(a))(
        [X] => (op: Log[X]) =>
          op match
            case Log.Entry(level, message) =>
              if level.ordinal >= least.ordinal then sink(level, message) else ()
      )
    )
