/*
 * Derives fmap, product and map2 from pure and app alone, by lifting a curried function into F and
 * applying it across both values.
 */
package okay.effects.algebra

/**
  * Applicative, defined in terms of pure and <*> (`app`).
  */
trait Applicative[F[_]] extends Functor[F]:
  def pure[A](a: A): F[A]
  def app [A, B](ff: F[A => B], fa: F[A]): F[B]
  def fmap[A, B](a: F[A], f: A => B): F[B] = app(pure(f), a)
  def product[A, B](fa: F[A], fb: F[B]): F[(A, B)] =
    app(fmap(fa, a => (b: B) => (a, b)), fb)
  def map2[A, B, C](fa: F[A], fb: F[B])(f: (A, B) => C): F[C] =
    app(fmap(fa, a => (b: B) => f(a, b)), fb)
end Applicative

object Applicative:
  /**
   * Summons the implicit instance in scope.
   */
  def apply[F[_]](implicit F: Applicative[F]): Applicative[F] = F
