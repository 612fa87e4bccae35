package okay.effects
package parsing

// The `expected` effect: Failed records an expectation at an offset; Open/Close/Committed
// support backtracking with commitment (see Parsing.orCommitted).
sealed trait Expect[X]
object Expect:
  final case class Failed[X](offset: Long, expected: String, answer: Unit => X)
    extends Expect[X]
  /**
   * Open answers a fresh attempt id for Close and Committed.
   */
  final case class Open[X](start: Long, answer: Long => X)
    extends Expect[X]
  final case class Close[X](id: Long, answer: Unit => X)
    extends Expect[X]
  /**
   * Committed also closes the attempt, and answers whether a failure was recorded past its start.
   */
  final case class Committed[X](id: Long, answer: Boolean => X)
    extends Expect[X]
