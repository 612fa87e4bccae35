/*
 * Exposes the effect-program API at package top level and forwards nearly every alias and function
 * to Machine. Effect rows are nested Sums. The implicit Split and Sub instances are derived by
 * recursion over that nesting, so handle can remove one effect from anywhere in a row and embed or
 * into can widen a row. Programs are built with pure, flatMap and perform, then handlers remove
 * effects. Finally run or lower extracts the result once the row is Pure or holds only lifted G
 * operations.
 */
package okay.effects

import okay.effects.machine.Machine

final type ![+A, R[_]] = Machine.![A, R]
final type Pure[X] = Void[X]
final type In[E[_], R[_]] = Machine.In[E, R]
final type Split[E[_], R[_], Rest[_]] = Machine.Split[E, R, Rest]
final type Sub[R[_], S[_]] = Machine.Sub[R, S]
final type Has[E[_]] = [R[_]] =>> Machine.In[E, R]
/**
 * Row union: E becomes the last element of a Sum, so E1 + E2 means E1's operations then E2's.
 */
final type +[R[_], E[_]] = [X] =>> Sum[R, E, X]

/**
 * Base case: a row that is exactly E splits into E with Machine.Pure left over.
 */
final implicit def splitOne[E[_]]: Machine.Split[E, E, Machine.Pure] = Machine.splitOne
/**
 * E sitting last in Sum[R, E] leaves R behind.
 */
final implicit def splitLast[R[_], E[_]]: Machine.Split[E, [x] =>> Sum[R, E, x], R] = Machine.splitLast
/**
 * If E splits out of R leaving Rest, it splits out of Sum[R, G] leaving Sum[Rest, G] with G kept
 * in place; for Sum[E, G], using splitOne, Rest becomes Sum[Machine.Pure, G].
 */
final implicit def splitInit[E[_], R[_], G[_], Rest[_]](implicit s: Machine.Split[E, R, Rest]): Machine.Split[E, [x] =>> Sum[R, G, x], [x] =>> Sum[Rest, G, x]] = Machine.splitInit

/**
 * Sub holds when every effect of the left row is In S; Pure has none, so it fits any S.
 */
final implicit def subPure[S[_]]: Machine.Sub[Machine.Pure, S] = Machine.subPure
final implicit def subOne[E[_], S[_]](implicit e: Machine.In[E, S]): Machine.Sub[E, S] = Machine.subOne
/**
 * Sum[R, E] fits S when R fits S and E is In S, recursing down the nesting.
 */
final implicit def subMore[R[_], E[_], S[_]](implicit r: Machine.Sub[R, S], e: Machine.In[E, S]): Machine.Sub[[x] =>> Sum[R, E, x], S] = Machine.subMore

final type Handler[E[_], R[_], A, B] = Machine.Handler[E, R, A, B]
final type TailHandler[E[_], R[_], A, B] = Machine.TailHandler[E, R, A, B]
final type AbortHandler[E[_], R[_], A, B] = Machine.AbortHandler[E, R, A, B]
final type StatefulHandler[E[_], S, R[_], A, B] = Machine.StatefulHandler[E, S, R, A, B]
final type StatefulTailHandler[E[_], S, R[_], A, B] = Machine.StatefulTailHandler[E, S, R, A, B]

final def pure[A, R[_]](a: A): A ! R = Machine.pure(a)
extension [A, R[_]](p: A ! R)
  final inline def flatMap[B](f: A => B ! R): B ! R = Machine.flatMap(p)(f)
final def flatMap[A, B, R[_]](p: A ! R)(f: A => B ! R): B ! R = Machine.flatMap(p)(f)
extension [A, R[_]](p: A ! R)
  final inline def map[B](f: A => B): B ! R = Machine.map(p)(f)
final def map[A, B, R[_]](p: A ! R)(f: A => B): B ! R = Machine.map(p)(f)
extension [A, R[_]](p: A ! R)
  final inline def as[B](b: B): B ! R = Machine.as(p)(b)
  final inline def andThen[B](inline q: B ! R): B ! R = Machine.andThen(p)(q)
  final inline def into[S[_]](using s: R Sub S): A ! S = Machine.into(p)
final def delay[A, R[_]](p: => A ! R): A ! R = Machine.delay(p)
final def tailcall[A, R[_]](p: => A ! R): A ! R = Machine.tailcall(p)
final def tailRecM[A, B, R[_]](a: A)(f: A => Either[A, B] ! R): B ! R = Machine.tailRecM(a)(f)

final def perform[E[_], R[_], X](op: E[X])(implicit in: E In R): X ! R = Machine.perform[E, R, X](op)
/**
 * Overload that fixes only the effect type E and returns Machine's Perform value instead of a
 * program.
 */
final def perform[E[_]]: Perform[Machine.type, E] = Machine.perform[E]

/**
 * Moves E to the end of the row: the result type is Sum[Rest, E], the shape handleLast accepts.
 */
final def split[E[_], R[_], Rest[_], A](p: A ! R)(implicit s: Machine.Split[E, R, Rest]): A ! ([x] =>> Sum[Rest, E, x]) = Machine.split(p)

final def embed[R[_], S[_], A](p: A ! R)(implicit s: R Sub S): A ! S = Machine.embed(p)

/**
 * Every handle overload needs a Split proof, so E may sit anywhere in R; the handler is typed over
 * Rest and the result keeps only Rest.
 */
final def handle[E[_], S, R[_], Rest[_], A, B](p: A ! R, s0: S, h: StatefulHandler[E, S, Rest, A, B])(implicit s: Machine.Split[E, R, Rest]): B ! Rest = Machine.handle(p, s0, h)
final def handle[E[_], S, R[_], Rest[_], A, B](p: A ! R, s0: S, h: StatefulTailHandler[E, S, Rest, A, B])(implicit s: Machine.Split[E, R, Rest]): B ! Rest = Machine.handle(p, s0, h)
final def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: AbortHandler[E, Rest, A, B])(implicit s: Machine.Split[E, R, Rest]): B ! Rest = Machine.handle(p, h)
final def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: TailHandler[E, Rest, A, B])(implicit s: Machine.Split[E, R, Rest]): B ! Rest = Machine.handle(p, h)
final def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: Handler[E, Rest, A, B])(implicit s: Machine.Split[E, R, Rest]): B ! Rest = Machine.handle(p, h)

/**
 * These variants need no Split search because E must already be last in the Sum, as split
 * produces.
 */
final def handleLast[E[_], S, R[_], A, B](p: A ! ([x] =>> Sum[R, E, x]), s0: S, h: StatefulHandler[E, S, R, A, B]): B ! R = Machine.handleLast(p, s0, h)
final def handleLast[E[_], S, R[_], A, B](p: A ! ([x] =>> Sum[R, E, x]), s0: S, h: StatefulTailHandler[E, S, R, A, B]): B ! R = Machine.handleLast(p, s0, h)
final def handleLast[E[_], R[_], A, B](p: A ! ([x] =>> Sum[R, E, x]), h: AbortHandler[E, R, A, B]): B ! R = Machine.handleLast(p, h)
final def handleLast[E[_], R[_], A, B](p: A ! ([x] =>> Sum[R, E, x]), h: TailHandler[E, R, A, B]): B ! R = Machine.handleLast(p, h)
final def handleLast[E[_], R[_], A, B](p: A ! ([x] =>> Sum[R, E, x]), h: Handler[E, R, A, B]): B ! R = Machine.handleLast(p, h)

/**
 * Unlike handle, E stays in the row: the handler and result remain in R.
 */
final def intercept[E[_], R[_], A, B](p: A ! R, h: Handler[E, R, A, B])(implicit in: E In R): B ! R = Machine.intercept(p, h)

/**
 * Accepts only Pure programs, so every effect must be handled before calling it.
 */
final def run[A](p: A ! Pure): A = Machine.run(p)

final def lower[G[_], A](p: A ! ([x] =>> Std.Lift[G, x]))(implicit G: Std.Lowering[G]): G[A] = Machine.lower(p)
/**
 * The Split to Pure requires the lift of G to be the only effect left in R.
 */
final def lowerLast[G[_], R[_], A](p: A ! R)(implicit s: Machine.Split[[x] =>> Std.Lift[G, x], R, Pure], G: Std.Lowering[G]): G[A] = Machine.lowerLast(p)

final def std: Machine.std.type = Machine.std
final def delimited: Machine.delimited.type = Machine.delimited
