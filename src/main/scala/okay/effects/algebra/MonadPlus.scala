/*
 * Joins Alternative and Monad, exposing empty and append as mzero and mplus.
 */
package okay.effects.algebra

trait MonadPlus[F[_]] extends Alternative[F] with Monad[F]:

  final def mzero[A]: F[A] = empty[A]
  final def mplus[A](x: F[A])(y: => F[A]): F[A] = append(x, y)

  /**
   * Yields a unit effect when p holds and empty otherwise.
   */
  def guard(p: Boolean): F[Unit] = if p then pure(()) else empty

end MonadPlus

object MonadPlus:
  def apply[F[_]](using M: MonadPlus[F]): MonadPlus[F] = M
