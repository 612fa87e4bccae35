/*
 * Adds an empty value and an append with a by-name second argument to Applicative.
 */
package okay.effects.algebra

trait Alternative[F[_]] extends Applicative[F]:
  def empty[A]: F[A]
  def append[A](x: F[A], y: => F[A]): F[A]

end Alternative
