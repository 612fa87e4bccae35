package okay.effects.algebra

trait Selective[F[_]] extends Applicative[F]:
  def select[A, B](fe: F[Either[A, B]])(fa: => F[A => B]): F[B]

  // Built from two nested `select`s; `fa` is only evaluated when it is needed.
  def branch[A, B, C](fe: F[Either[A, B]])(fa: => F[A => C])(fb: =>	F[B => C]): F[C] =
    // Right values become Right(Left(b)) and Left values stay Left, so the outer select handles A
    // with fa and the inner leftover Right handles B with fb.
    val fl: F[Either[A, Either[B, C]]] = fmap(fe, _.map(Left(_)))
    // This is a def, not a val, so fa stays unevaluated until select demands it.
    def fr: F[A => Either[B, C]] = fmap(fa, g => g.andThen(Right(_)))
    select(select(fl)(fr))(fb)

  // `ifS` can be thought of as the selective version of a monadic if-then-else.
  def ifS[A](x: F[Boolean])(t: => F[A])(e: => F[A]): F[A] =
    // true maps to Left, so the first branch (t) is chosen.
    val fe: F[Either[Unit, Unit]] = fmap(x, b => if (b) Left(()) else Right(()))
    branch (fe) (fmap(t, a => (_: Unit) => a)) (fmap(e, a => (_: Unit) => a))

  // Runs `body` only when `cond` is true.
  def whenS(cond: F[Boolean])(body: => F[Unit]): F[Unit] =
    ifS(cond)(body)(pure(()))

end Selective
