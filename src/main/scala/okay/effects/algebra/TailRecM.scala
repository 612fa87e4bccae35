/*
 * Declares a looping tailRecM and supplies instances, taking the standard ones from values on
 * Functor and deriving a fallback from any Monad.
 */
package okay.effects.algebra

/**
  * Supports tail recursive monadic loops.
  *
  * * Law: Equivalence
  *   `tailRecM(a)(f) ≅ f(a).flatMap {
  *     case Left(a)  => tailRecM(a)(f)
  *     case Right(b) => pure(b)
  *   }`
  */
trait TailRecM[F[_]]:
  def tailRecM[A, B](a: A)(f: A => F[Either[A, B]]): F[B]

object TailRecM:
  def apply[F[_]](using R: TailRecM[F]): TailRecM[F] = R
  implicit val option: TailRecM[Option]       = Functor.option
  implicit val list: TailRecM[List]           = Functor.list
  implicit val lazyList: TailRecM[LazyList]   = Functor.lazyList
  implicit val id: TailRecM[[A] =>> A]        = Functor.id
  given either[E]: TailRecM[[A] =>> Either[E, A]] = Functor.either[E]

  /**
   * Recurses inside the flatMap continuation, so stack depth per step depends on whether that
   * monad's flatMap defers it.
   */
  given deferring[F[_]](using M: Monad[F]): TailRecM[F] = new TailRecM[F] {
    def tailRecM[A, B](a: A)(f: A => F[Either[A, B]]): F[B] = 
      M.flatMap(f(a)) {
        // With f(n) = if n < 3 then Left(n + 1) else Right(n), starting at 0 steps through 1, 2, 3
        // and ends in pure(3).
        case Left(next)  => tailRecM(next)(f)
        case Right(b) => M.pure(b)
      }
  }
end TailRecM
