/*
 * Holds either a success or an error and converts to and from Either. Its Applicative keeps the
 * errors from both operands and merges them with a Semigroup.
 */
package okay.effects.algebra

sealed trait Validated[+E, +A] {
  def toEither: Either[E, A] = this match {
    case Validated.Valid(a) => Right(a)
    case Validated.Invalid(e) => Left(e)
  }
}

object Validated {

  final case class Valid[+A](a: A) extends Validated[Nothing, A]
  final case class Invalid[+E](e: E) extends Validated[E, Nothing]

  def fromEither[E, A](e: Either[E, A]): Validated[E, A] =
    e.fold(Invalid(_), Valid(_))

  implicit def applicative[E](implicit E: Semigroup[E]): Applicative[({type L[X] = Validated[E, X]})#L] =
    new Applicative[({type L[X] = Validated[E, X]})#L] {
      override def pure[A](a: A): Validated[E, A] = Valid(a)

      override def app[A, B](f: Validated[E, A => B], a: Validated[E, A]): Validated[E, B] =
        (f, a) match {
          case (Valid(f), Valid(a)) => Valid(f(a))
          // When both sides fail, the function's error comes first: with list concatenation,
          // List("a") and List("b") give List("a", "b").
          case (Invalid(e1), Invalid(e2)) => Invalid(E.combine(e1, e2))
          // When only one side fails, its error passes through unchanged and the other side's
          // success is dropped.
          case (Invalid(e), _) => Invalid(e)
          case (_, Invalid(e)) => Invalid(e)
        }
    }

}
