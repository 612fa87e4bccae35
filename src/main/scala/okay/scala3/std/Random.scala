package okay.scala3.std

import okay.scala3.*

/** The Random capability — pseudo-random numbers.
  *
  * Effect-tracked randomness. Code calls `long()` / `int(bound)` /
  * `double()`; the entry point chooses an interpretation, such as the
  * seeded one below.
  *
  * @category Capabilities
  */
enum Random[A]:
  /** A uniformly distributed 64-bit pseudo-random value. */
  case NextLong() extends Random[Long]

object Random:

  def long[R[_]]()(using Random In R): Prog[R, Long] =
    Prog.Perform(summon[Random In R].place, Random.NextLong())

  /** A uniformly distributed value in `[0, bound)`. */
  def int[R[_]](bound: Int)(using Random In R): Prog[R, Int] =
    // floorMod keeps negative longs in range where % would not: floorMod(-7, 10) is 3. A bound of
    // 0 throws ArithmeticException.
    map(long[R]())(n => java.lang.Math.floorMod(n, bound.toLong).toInt)

  /** A uniformly distributed value in `[0.0, 1.0)`. */
  def double[R[_]]()(using Random In R): Prog[R, Double] =
    // 53 random bits scaled into [0,1)
    map(long[R]())(n => (n >>> 11).toDouble * (1.0 / (1L << 53)))

  /** Interpret `Random` by a seeded `SplitMix64` generator, threaded
    * through a `Cell`:
    *
    *     Random.seeded(42) { for n <- Random.int(10) yield n }
    *
    * Deterministic for a given `seed`.
    */
  def seeded[R[_], Rest[_], A](seed: Long)(p: Prog[R, A])(using Place[Random, R, Rest]): Prog[Rest, A] =
    // The cell holds the SplitMix64 state, not the output. Each call advances the state by a fixed
    // step, then mixes a copy. The same seed gives the same sequence.
    handle(
      p,
      Handler.stateful[Random, Rest, A, A, Long](seed)((_: Long, a: A) => pure(a))(
        [X] => (op: Random[X], cell: Cell[Long]) =>
          op match
            case Random.NextLong() =>
              val s = cell.get + 0x9e3779b97f4a7c15L
              cell.set(s)
              var z = s
              z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L
              z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL
              z ^ (z >>> 31)
      )
    )
