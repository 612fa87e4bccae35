package okay.effects.algebra

trait Monad[F[_]] extends Selective[F]:

  def flatMap[A, B](m: F[A])(f: A => F[B]): F[B]

  /**
   * Overriding both fmap and app through flatMap avoids the default mutual recursion between them.
   */
  override def fmap[A, B](a: F[A], f: A => B): F[B] =
    flatMap(a)(x => pure(f(x)))
  override def app [A, B](f: F[A => B], a: F[A]): F[B] =
    flatMap(f)(g => fmap(a, g))
  // Only a `Left` needs the effect of `f`; a `Right` is returned as is.
  override def select[A, B](e: F[Either[A, B]])(f: => F[A => B]): F[B] =
    // f is only forced for a Left; a Right is wrapped with pure.
    flatMap(e)(_.fold(a => fmap(f, g => g(a)), pure))

  def flatten[A](m: F[F[A]]):	F[A] =	flatMap(m) (identity)

end Monad

object Monad:
    def apply[F[_]](using M: Monad[F]): Monad[F] = M
