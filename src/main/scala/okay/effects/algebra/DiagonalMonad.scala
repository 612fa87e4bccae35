/*
 * Turns a ParaMonad into an ordinary Monad by fixing every index to R and forwarding pure and
 * flatMap.
 */
package okay.effects.algebra

final class DiagonalMonad[M[_, _, _, _], R](using val P: ParaMonad[M]) extends Monad[[A] =>> M[R, A, R, R]]:
  def pure[A](a: A): M[R, A, R, R] = P.pure(a)
  def flatMap[A, B](m: M[R, A, R, R])(f: A => M[R, B, R, R]): M[R, B, R, R] = P.flatMap(m)(f)

end DiagonalMonad
