/*
 * Provides a one-method type class for mapping inside an `F`, plus a companion with implicit
 * instances for `Option`, `List`, `LazyList`, the identity type and `Either[E, *]`. Each instance
 * is both a `Monad` and a `TailRecM`. `pure` and `flatMap` delegate to the standard library.
 * `tailRecM` repeats `f` while it answers `Left`, and each instance drives that loop without
 * growing the call stack for every step.
 */
package okay.effects.algebra

import scala.annotation.tailrec

/** Mapping over the values inside an `F`. */
trait Functor[F[_]]:
  def fmap[A, B](a: F[A], f: A => B): F[B]

object Functor:
  /** Monads with stack-safe loops, which [[TailRecM]] hands out as its own instances. */
  implicit val option: Monad[Option] & TailRecM[Option] = new Monad[Option] with TailRecM[Option]:
    def pure[A](a: A): Option[A] = Some(a)
    def flatMap[A, B](m: Option[A])(f: A => Option[B]): Option[B] = m.flatMap(f)
    // Repeats while `f` gives `Some(Left(next))`, ends with `Some(b)` on `Right`, and gives `None`
    // as soon as any step does. `@tailrec` turns this into a loop.
    @tailrec def tailRecM[A, B](a: A)(f: A => Option[Either[A, B]]): Option[B] = f(a) match
      case Some(Left(next)) => tailRecM(next)(f)
      case Some(Right(b))   => Some(b)
      case None             => None

  implicit val list: Monad[List] & TailRecM[List] = new Monad[List] with TailRecM[List]:
    def pure[A](a: A): List[A] = List(a)
    def flatMap[A, B](m: List[A])(f: A => List[B]): List[B] = m.flatMap(f)
    def tailRecM[A, B](a: A)(f: A => List[Either[A, B]]): List[B] =
      // Depth first, in order: the steps still to expand stand on a stack of lists.
      val out = List.newBuilder[B]
      // Example: f(0) = List(Left(1), Right(9)) and f(1) = List(Right(5)). The stack goes
      // [[L1,R9]] → [[R5],[R9]] → emit 5 → [[],[R9]] → [[R9]] → emit 9 → [[]] → done, giving
      // List(5, 9), the order a plain flatMap would give.
      @tailrec def go(stack: List[List[Either[A, B]]]): Unit = stack match
        case Nil                        => ()
        // A sublist that has run out is dropped, so the lists still waiting below it resume in
        // their original order.
        case Nil :: rest                => go(rest)
        // The expansion of `next` is pushed above its own remaining siblings `t`, which is what
        // makes the walk depth first.
        case (Left(next) :: t) :: rest  => go(f(next) :: t :: rest)
        case (Right(b) :: t) :: rest    => out += b; go(t :: rest)
      go(List(f(a)))
      out.result()

  implicit val lazyList: Monad[LazyList] & TailRecM[LazyList] = new Monad[LazyList] with TailRecM[LazyList]:
    def pure[A](a: A): LazyList[A] = LazyList(a)
    def flatMap[A, B](m: LazyList[A])(f: A => LazyList[B]): LazyList[B] = m.flatMap(f)
    // Each step is expanded only when the list is read that far.
    def tailRecM[A, B](a: A)(f: A => LazyList[Either[A, B]]): LazyList[B] =
      f(a).flatMap(_.fold(next => tailRecM(next)(f), b => LazyList(b)))

  /**
   * The identity monad: `pure` returns the value itself and `flatMap` simply applies `f`.
   */
  implicit val id: Monad[[A] =>> A] & TailRecM[[A] =>> A] = new Monad[[A] =>> A] with TailRecM[[A] =>> A]:
    def pure[A](a: A): A = a
    def flatMap[A, B](m: A)(f: A => B): B = f(m)
    @tailrec def tailRecM[A, B](a: A)(f: A => Either[A, B]): B = f(a) match
      case Left(next) => tailRecM(next)(f)
      case Right(b)   => b

  /**
   * A `def` rather than a `val`, so each use builds a fresh instance for the chosen `E`.
   */
  implicit def either[E]: Monad[[A] =>> Either[E, A]] & TailRecM[[A] =>> Either[E, A]] =
    new Monad[[A] =>> Either[E, A]] with TailRecM[[A] =>> Either[E, A]]:
      def pure[A](a: A): Either[E, A] = Right(a)
      def flatMap[A, B](m: Either[E, A])(f: A => Either[E, B]): Either[E, B] = m.flatMap(f)
      // A `Left(e)` from any step ends the loop at once with that error.
      @tailrec def tailRecM[A, B](a: A)(f: A => Either[E, Either[A, B]]): Either[E, B] = f(a) match
        case Right(Left(next)) => tailRecM(next)(f)
        case Right(Right(b))   => Right(b)
        case Left(e)           => Left(e)
