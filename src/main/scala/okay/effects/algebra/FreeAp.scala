/*
 * Describes an applicative computation as a tree without running it: Pure holds a value, Lift
 * wraps one F effect, and Ap applies a wrapped function to a wrapped argument. foldMap interprets
 * the tree in any Applicative G through a natural transformation. analyze instead turns each
 * lifted effect into a Monoid value and combines them. hoist swaps the effect type and keeps the
 * shape.
 */
package okay.effects.algebra

sealed trait FreeAp[F[_], A]{
  def foldMap[G[_]](nt: F ~> G)
                   (implicit G: Applicative[G]): G[A]

  def analyze[M](f: Const[F, M])(implicit M: Monoid[M]): M

  /**
   * Puts f in a Pure and applies it, so each map adds one Ap node instead of changing existing
   * nodes.
   */
  def map[B](f: A => B): FreeAp[F, B] = FreeAp.Ap(FreeAp.Pure(f), this)

  def hoist[G[_]](nt: F ~> G): FreeAp[G, A]
}

object FreeAp {

  final case class Pure[F[_], A](a: A) extends FreeAp[F, A] {
    override def foldMap[G[_]](nt: F ~> G)(implicit G: Applicative[G]): G[A] =
      G.pure(a)

    override def analyze[M](f: Const[F, M])(implicit M: Monoid[M]): M =
      // A pure value has no effects, so it adds only the Monoid's empty.
      M.empty

    override def hoist[G[_]](nt: F ~> G): FreeAp[G, A] = Pure(a)
  }

  final case class Ap[F[_], A, B](f: FreeAp[F, A => B], fa: FreeAp[F, A]) extends FreeAp[F, B] {
    override def foldMap[G[_]](nt: F ~> G)(implicit G: Applicative[G]): G[B] =
      G.app(f.foldMap(nt), fa.foldMap(nt))

    override def analyze[M](f: Const[F, M])(implicit M: Monoid[M]): M =
      // Here f is the Const parameter, which shadows the field, so the function branch must be
      // reached as this.f.
      M.combine(this.f.analyze(f), fa.analyze(f))

    override def hoist[G[_]](nt: F ~> G): FreeAp[G, B] =
      Ap(f.hoist(nt), fa.hoist(nt))
  }

  final case class Lift[F[_], A](fa: F[A]) extends FreeAp[F, A] {
    override def foldMap[G[_]](nt: F ~> G)(implicit G: Applicative[G]): G[A] =
      nt(fa)

    override def analyze[M](f: Const[F, M])(implicit M: Monoid[M]): M =
      f(fa)

    override def hoist[G[_]](nt: F ~> G): FreeAp[G, A] = Lift(nt(fa))
  }

  def pure[F[_], A](a: A): FreeAp[F, A] = Pure(a)

  def lift[F[_], A](fa: F[A]): FreeAp[F, A] = Lift(fa)

  /**
   * The type lambda fixes F so that FreeAp[F, _] has the one-parameter shape Applicative expects;
   * app only builds an Ap node.
   */
  implicit def applicative[F[_]]: Applicative[({type L[X] = FreeAp[F, X]})#L] =
    new Applicative[({type L[X] = FreeAp[F, X]})#L] {
      override def pure[A](a: A): FreeAp[F, A] =
        FreeAp.Pure(a)

      override def app[A, B](f: FreeAp[F, A => B], a: FreeAp[F, A]): FreeAp[F, B] =
        FreeAp.Ap(f, a)
    }

}
