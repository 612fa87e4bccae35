/*
 * Turns any F[A] into G[A] for every A; foldMap and hoist use it.
 */
package okay.effects.algebra

trait ~>[F[_], G[_]] {
  def apply[A](fa: F[A]): G[A]
}
