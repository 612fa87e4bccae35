package okay.effects
package parsing

sealed trait Input[X]
object Input:
  final case class Peek[X](answer: Option[Char] => X) extends Input[X]
  final case class Take[X](answer: Option[Char] => X) extends Input[X]
  /**
   * TakeWhile always succeeds. An empty answer means nothing was consumed.
   */
  final case class TakeWhile[X](ok: Char => Boolean, answer: String => X) extends Input[X]
  // TakeIf consumes `s` and answers true iff the input starts with `s`; otherwise consumes
  // nothing and answers false.
  final case class TakeIf[X](s: String, answer: Boolean => X) extends Input[X]
  /**
   * Offset counts characters from the start of the text.
   */
  final case class Offset[X](answer: Long => X) extends Input[X]
