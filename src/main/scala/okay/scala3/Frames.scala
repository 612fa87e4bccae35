package okay.scala3

/** A stack of continuations
  *
  * Each frame can be considered to be the code between each operation on program of effects
  * that means the same thing as the following pseudo-scala:
  *
  * ```scala
  * try {
  *   val v1 = throw new E(e)
  *   v1 + 1
  * } catch {
  *   case e => 5
  * } + 3
  * ```
  *
  * The frames of the above are:
  *
  * ```scala
  * val v1 = []
  * v1 + 1
  * []
  * + 3
  * ```
  *
  * (With the `try` creating a new level)
  */
enum Frames[R[_], -X, +V]:
  /**
   * End passes its input through unchanged, so its input and result types are both V.
   */
  case End[R[_], V]() extends Frames[R, V, V]
  case Bind[R[_], X, Y, V](f: X => Prog[R, Y], rest: Frames[R, Y, V]) extends Frames[R, X, V]
  case Map[R[_], X, Y, V](f: X => Y, rest: Frames[R, Y, V]) extends Frames[R, X, V]
  case Finally[R[_], X, V](release: () => Unit, rest: Frames[R, X, V]) extends Frames[R, X, V]

object Frames:
  /** Ensures that all finally blocks have been executed in the correct order */
  @annotation.tailrec
  private[scala3] def released(σ: Frames[?, ?, ?]): Unit = σ match
    // Each release runs before the frames enclosing it, so finally blocks fire innermost first;
    // the tail call keeps deep stacks from overflowing.
    case Finally(release, rest) =>
      release()
      released(rest)
    case Bind(_, rest) => released(rest)
    case Map(_, rest) => released(rest)
    case End() => ()

enum Levels[R[_], V, Z]:
  case Top[P[_], Z](escape: Escape[P]) extends Levels[P, Z, Z]
  case Handled[E[_], R[_], Rest[_], A, B, W, Z](
    at: At[E, R, Rest],
    h: Handler[E, Rest, A, B],
    outside: Frames[Rest, B, W],
    up: Levels[Rest, W, Z]
  ) extends Levels[R, A, Z]
  case Renamed[R1[_], R2[_], A, W, Z](
    rename: Sub[R1, R2],
    outside: Frames[R2, A, W],
    up: Levels[R2, W, Z]
  ) extends Levels[R1, A, Z]

enum Crossed[RIn[_], VIn, ROut[_], VOut]:
  case Nothing[R[_], V]() extends Crossed[R, V, R, V]
  case Handled[RIn[_], VIn, E[_], R[_], Rest[_], A, B, W](
    inner: Crossed[RIn, VIn, R, A],
    at: At[E, R, Rest],
    h: Handler[E, Rest, A, B],
    outside: Frames[Rest, B, W]
  ) extends Crossed[RIn, VIn, Rest, W]
  case Renamed[RIn[_], VIn, R1[_], R2[_], A, W](
    inner: Crossed[RIn, VIn, R1, A],
    rename: Sub[R1, R2],
    outside: Frames[R2, A, W]
  ) extends Crossed[RIn, VIn, R2, W]

object Crossed:
  /** This does not actually convert between types, it exists to allow the Crossed to be reified at runtime into a
    * Levels.
    */
  @annotation.tailrec
  private[scala3] def put[RIn[_], VIn, ROut[_], VOut, Z](crossed: Crossed[RIn, VIn, ROut, VOut], κ: Levels[ROut, VOut, Z]): Levels[RIn, VIn, Z] = crossed match
    // Only Nothing() fixes RIn = ROut and VIn = VOut, so the match itself proves that κ fits.
    case Nothing() => κ
    case Handled(inner, at, handler, outside) =>
      // stateful handlers get a fresh cell so each reinstated level has its own state
      val handler1 = Handler.fresh(handler)
      // The last crossed level wraps κ directly and inner levels are stacked on top of it, so the
      // rebuilt Levels keeps the original nesting order.
      put(inner, Levels.Handled(at, handler1, outside, κ))
    case Renamed(inner, rename, outside) => put(inner, Levels.Renamed(rename, outside, κ))

  /** Ensures that all finally blocks have been executed in the correct order */
  private[scala3] def released(crossed: Crossed[?, ?, ?, ?]): Unit = crossed match
    case Crossed.Nothing() => ()
    case Crossed.Handled(inner, _, _, outside) =>
      // Inner levels are released before this level's outside frames, matching the order in which
      // those frames would have finished.
      Crossed.released(inner)
      Frames.released(outside)
    case Crossed.Renamed(inner, _, outside) =>
      Crossed.released(inner)
      Frames.released(outside)
