/*
 * Defines four comonads over a value in context: a non-empty history ending at its latest point, a
 * value paired with a fixed environment, a store read at a movable position, and a lazily built
 * cofree tree. Each companion supplies an implicit Comonad. Its coflatMap hands the given function
 * every context it can reach: each prefix of a History, the one Env, any Store position, every
 * Cofree subtree.
 */
package okay.effects.algebra

final case class History[A](past: Vector[A], focus: A):
    def extract: A = focus

    // every earlier point becomes the focus of the history that led up to it
    def extend[B](f: History[A] => B): History[B] =
        History(
            past.indices.toVector.map(i => f(History(past.take(i), past(i)))),
            f(this)
        )

    def map[B](f: A => B): History[B] = History(past.map(f), f(focus))

    def all: Vector[A] = past :+ focus

    /**
     * The old focus joins the past, so History(Vector(1), 2) :+ 3 gives History(Vector(1, 2), 3).
     */
    def :+(next: A): History[A] = History(all, next)
end History
object History:
    def of[A](points: Vector[A]): Option[History[A]]
        = for last <- points.lastOption yield
            History(points.init, last)

    implicit val comonad: Comonad[History] = new Comonad[History]:
        def fmap[A, B](a: History[A], f: A ⇒ B): History[B] = a map f
        def extract[A](a: History[A]): A = a.focus
        def coflatMap[A, B](a: History[A])(f: History[A] ⇒ B): History[B] = a extend f
end History

final case class Env[E, A](env: E, value: A)
object Env:
    implicit def comonad[E]: Comonad[({ type L[X] = Env[E, X] })#L] = new Comonad[({ type L[X] = Env[E, X] })#L]:
        def fmap[A, B](a: Env[E, A], f: A ⇒ B): Env[E, B] =
            Env(a.env, f(a.value))
        def extract[A](a: Env[E, A]): A = a.value
        def coflatMap[A, B](a: Env[E, A])(f: Env[E, A] ⇒ B): Env[E, B]
            = Env(a.env, f(a))
end Env

final case class Store[S, A](peek: S ⇒ A, pos: S):
    def extract: A = peek(pos)

    def seek(s: S): Store[S, A] = Store(peek, s)
end Store
object Store:
    implicit def comonad[S]: Comonad[({ type L[X] = Store[S, X] })#L] = new Comonad[({ type L[X] = Store[S, X] })#L]:
        def fmap[A, B](a: Store[S, A], f: A ⇒ B): Store[S, B]
            = Store(a.peek andThen f, a.pos)
        def extract[A](a: Store[S, A]): A = a.extract
        def coflatMap[A, B](a: Store[S, A])(f: Store[S, A] ⇒ B): Store[S, B]
            = Store(s => f(a.seek(s)), a.pos)
end Store

final class Cofree[F[_], A](val head: A, tail0: => F[Cofree[F, A]]):
    /**
     * The by-name tail is evaluated on first access and then cached, so unfold's recursion
     * advances only as tails are read.
     */
    lazy val tail: F[Cofree[F, A]] = tail0
end Cofree
object Cofree:
    def apply[F[_], A](head: A, tail: => F[Cofree[F, A]]): Cofree[F, A]
        = new Cofree(head, tail)

    def unfold[F[_], A](seed: A)(next: A => F[A])(implicit F: Functor[F]): Cofree[F, A]
        = Cofree(seed, F.fmap(next(seed), (a: A) => unfold(a)(next)))

    implicit def comonad[F[_]](implicit F: Functor[F]): Comonad[({ type L[X] = Cofree[F, X] })#L] = new Comonad[({ type L[X] = Cofree[F, X] })#L]:
        def fmap[A, B](a: Cofree[F, A], f: A ⇒ B): Cofree[F, B]
            = Cofree(f(a.head), F.fmap(a.tail, (t: Cofree[F, A]) => fmap(t, f)))
        def extract[A](a: Cofree[F, A]): A = a.head
        def coflatMap[A, B](a: Cofree[F, A])(f: Cofree[F, A] ⇒ B): Cofree[F, B]
            = Cofree(f(a), F.fmap(a.tail, (t: Cofree[F, A]) => coflatMap(t)(f)))
end Cofree
