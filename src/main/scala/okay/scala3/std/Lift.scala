/*
 * Lets a program perform plain values of G, such as an Option, Either, Try, Future, List or
 * Vector, as an effect, then removes that effect in one of three ways. lift wraps a G value in Of
 * and performs it at the position In gives. lower folds a program whose only other effect is Pure
 * into G through a Lowering monad, running each continuation to completion inside flatMap. handle
 * pushes G through the remaining effects with Distributes, and via turns each G into H and
 * performs it again.
 */
package okay.scala3.std

import okay.scala3.*

import scala.annotation.targetName
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try

// Effect that performs a value of G inside a program.
enum Lift[G[_], X]:
  case Of(ga: G[X])

/**
 * Fixes G so that Lift has the one-parameter shape an effect needs.
 */
type Lifted[G[_]] = [X] =>> Lift[G, X]

/**
 * Polymorphic function type, used by via to map G[X] to H[X] for every X.
 */
type ~>[G[_], H[_]] = [X] => G[X] => H[X]

// Monad used to fold a program whose only remaining effect is Lifted[G].
trait Lowering[G[_]]:
  def pure[A](a: A): G[A]

  def flatMap[A, B](ga: G[A])(f: A => G[B]): G[B]

object Lowering:
  given Lowering[Option] with
    def pure[A](a: A): Option[A] = Some(a)

    def flatMap[A, B](ga: Option[A])(f: A => Option[B]): Option[B] = ga.flatMap(f)

  given either[E]: Lowering[[A] =>> Either[E, A]] with
    def pure[A](a: A): Either[E, A] = Right(a)

    def flatMap[A, B](ga: Either[E, A])(f: A => Either[E, B]): Either[E, B] = ga.flatMap(f)

  given Lowering[Try] with
    def pure[A](a: A): Try[A] = Success(a)

    def flatMap[A, B](ga: Try[A])(f: A => Try[B]): Try[B] = ga.flatMap(f)

  given future(using ExecutionContext): Lowering[Future] with
    def pure[A](a: A): Future[A] = Future.successful(a)

    def flatMap[A, B](ga: Future[A])(f: A => Future[B]): Future[B] = ga.flatMap(f)

// G whose continuation may itself run further effects.
trait Distributes[G[_]]:
  def pure[A](a: A): G[A]

  /**
   * Unlike Lowering.flatMap, the continuation returns a program with effects R, so G has to come
   * back out as G[B] ! R.
   */
  def flatMapIn[A, B, R[_]](ga: G[A])(k: A => G[B] ! R): G[B] ! R

object Distributes:
  given Distributes[Option] with
    def pure[A](a: A): Option[A] = Some(a)

    def flatMapIn[A, B, R[_]](ga: Option[A])(k: A => Option[B] ! R): Option[B] ! R =
      ga match {
        case Some(a) =>
          k(a)
        case None =>
          // Short-circuits: k is never called, so no effect in the rest of the program is
          // performed.
          okay.scala3.pure(None)
      }

  given either[E]: Distributes[[A] =>> Either[E, A]] with
    def pure[A](a: A): Either[E, A] = Right(a)

    def flatMapIn[A, B, R[_]](ga: Either[E, A])(k: A => Either[E, B] ! R): Either[E, B] ! R =
      ga match
        case Right(a) =>
          k(a)
        case Left(e) =>
          okay.scala3.pure(Left(e))

  given Distributes[Try] with
    def pure[A](a: A): Try[A] = Success(a)

    def flatMapIn[A, B, R[_]](ga: Try[A])(k: A => Try[B] ! R): Try[B] ! R =
      ga match {
        case Success(a) => k(a)
        case Failure(e) => okay.scala3.pure(Failure(e))
      }

  given Distributes[List] with
    def pure[A](a: A): List[A] =
      List(a)

    def flatMapIn[A, B, R[_]](ga: List[A])(k: A => List[B] ! R): List[B] ! R =
      // For example, List(1, 2) with k giving List(x, x * 10) yields List(1, 10, 2, 20), and each
      // k's effects run in element order.
      traverse(ga, k).map(_.toList)

  given Distributes[Vector] with
    def pure[A](a: A): Vector[A] =
      Vector(a)

    def flatMapIn[A, B, R[_]](ga: Vector[A])(k: A => Vector[B] ! R): Vector[B] ! R =
      traverse(ga.toList, k)

  // Runs k on each element in order, concatenating the results.
  private def traverse[A, B, R[_]](as: List[A], k: A => IterableOnce[B] ! R): Vector[B] ! R =
    // The state is (remaining, accumulated so far). Left carries the next state and Right the
    // finished vector, so an empty input gives Vector.empty at once.
    loop((as, Vector.empty[B])) {
      case (Nil, done) =>
        pure(Right(done))
      case (a :: more, done) =>
        k(a).map { bs =>
          Left((more, done ++ bs))
        }
    }

object Lift:
  def lift[G[_], X, R[_]](ga: G[X])(using In[Lifted[G], R]): X ! R =
    Prog.Perform(summon[In[Lifted[G], R]].place, Of(ga))

  def lower[G[_], A](p: A ! Lifted[G])(using G: Lowering[G]): G[A] =
    lowered(p)

  @targetName("lowerLast")
  def lower[G[_], R[_], A](p: A ! R)(using at: Split[Lifted[G], R, Pure], G: Lowering[G]): G[A] =
    lowered(p)

  private def lowered[G[_], R[_], A](p: A ! R)(using at: Split[Lifted[G], R, Pure], G: Lowering[G]): G[A] =
    run(okay.scala3.handle(p,
      Handler.general[Lifted[G], Pure, A, G[A]](a => pure(G.pure(a)))(
        [X] =>
            (lift: Lift[G, X], k: X => G[A] ! Pure) =>
              lift match {
                case Of(ga) =>
                  // The rest of the program is Pure, so run finishes it inside G's bind. For
                  // Future it runs in the callback, and for None, Left or Failure it never runs.
                  pure(G.flatMap(ga)(x => run(k(x))))
              }
      )
    ))

  // Handles Lifted[G] by distributing G over the remaining effects.
  def handle[G[_]]: Handling[G] =
    new Handling[G]

  final class Handling[G[_]]:
    def apply[R[_], Rest[_], A](p: A ! R)
      (using at: Split[Lifted[G], R, Rest], G: Distributes[G]): G[A] ! Rest =
      okay.scala3.handle(p,
        Handler.general[Lifted[G], Rest, A, G[A]](a => pure(G.pure(a)))(
          [X] =>
              (lift: Lift[G, X], k: X => G[A] ! Rest) =>
                lift match
                  case Of(ga) =>
                    G.flatMapIn(ga)(k)
        )
      )

  // Re-performs each lifted G value as H through the natural transformation.
  def via[G[_], H[_]](nt: G ~> H): Via[G, H] =
    new Via(nt)

  final class Via[G[_], H[_]](nt: G ~> H):
    def apply[R[_], Rest[_], A](p: A ! R)
      (using at: Split[Lifted[G], R, Rest], h: In[Lifted[H], Rest]): A ! Rest =
      okay.scala3.handle(p,
        Handler.general[Lifted[G], Rest, A, A](a => pure(a))(
          [X] =>
              (lift: Lift[G, X], k: X => A ! Rest) =>
                lift match
                  case Of(ga) =>
                    Prog.Perform(h.place, Of(nt(ga)))
                      .flatMap(k)
        )
      )
