/*
 * Maps any F[A] to one result type M, whatever A is.
 */
package okay.effects.algebra

trait Const[F[_], M]{
  def apply[A](fa: F[A]): M
}
