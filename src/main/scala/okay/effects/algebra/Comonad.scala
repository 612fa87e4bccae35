/*
 * Declares extract and coflatMap over Functor, and the companion summons a given instance.
 */
package okay.effects.algebra

trait Comonad[F[_]] extends Functor[F]:

  def extract[A](fa: F[A]): A
  def coflatMap[A, B](fa: F[A])(f: F[A] => B): F[B]

end Comonad

object Comonad:
  def apply[F[_]](using F: Comonad[F]): Comonad[F] = F
