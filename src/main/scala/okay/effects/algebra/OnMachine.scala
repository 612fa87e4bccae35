/*
 * Gives package-level entry points for effect programs of type A ! R, each forwarding to the
 * single onMachine algebra so callers need no algebra instance of their own.
 */
package okay.effects.algebra

import okay.effects.!
import okay.effects.machine

/**
 * Every top-level operation below delegates to this single Algebra over machine.Machine.
 */
val onMachine: Algebra[machine.Machine.type] = Algebra()(machine.Machine)

final def monad[R[_]]: Monad[[A] =>> A ! R] & TailRecM[[A] =>> A ! R] = onMachine.monad[R]

/**
 * Needs evidence that Choose is in the effect row R, and hands it on explicitly.
 */
final def monadPlus[R[_]](implicit
  c: onMachine.fx.In[onMachine.fx.std.Choose, R]): MonadPlus[[A] =>> A ! R] & TailRecM[[A] =>> A ! R] =
  onMachine.monadPlus[R](c)

final def paraMonad[R[_]]: ParaMonad[[C, A, B, U] =>> onMachine.fx.delimited.Ctx[A, B, C, R]] = onMachine.paraMonad[R]

def traverse[A, B, R[_]](xs: Seq[A])(f: A => B ! R) = onMachine.traverse(xs)(f)
def sequence[A, R[_]](xs: Seq[A ! R])               = onMachine.sequence(xs)
def replicateA[A, R[_]](n: Int)(p: A ! R)           = onMachine.replicateA(n)(p)

def loop[A, B, R[_]](a: A)(f: A => Either[A, B] ! R) = onMachine.loop(a)(f)

/**
 * Callers must have a machine.Machine.In[E, R] in scope.
 */
def overHistory[E[_], H, R[_], A](p: A ! R)(kept: Kept[E, H], decide: Decide[E, H])(using
  in: machine.Machine.In[E, R]) =
  onMachine.overHistory(p)(kept, decide)

/**
 * Any A ! R gets the ProgramOps methods through this implicit conversion.
 */
implicit def programOps[A, R[_]](p: A ! R): onMachine.ProgramOps[A, R] = new onMachine.ProgramOps(p)

/**
 * Identity type constructor, so Id[Int] is just Int.
 */
type Id[A] = A
