package okay.effects.algebra

import okay.effects.Effects

/**
 * The Singleton bound ties Program, In and std to one Effects instance, so programs from different
 * instances do not mix.
 */
class Algebra[F <: Effects with Singleton](implicit implementation: F) {
  val fx : F = implementation

  import fx._
  import syntax._

  // Expose a monad for the program type.
  def monad[R[_]] = new Monad[({type f[a] = a ! R})#f] with TailRecM[({type f[a] = a ! R})#f] {
    def pure[A](a: A) = fx.pure(a)
    def flatMap[A, B](p: A!R)(f: A => B!R) = fx.flatMap(p)(f)
    override def fmap[A,B](p : A!R, f : A=>B) = fx.map(p)(f)

    // Each Left re-enters tailRecM from inside the continuation passed to fx.flatMap, not as a
    // direct recursive call.
    def tailRecM[A,B](a : A)(f : A => Either[A,B]!R) : B!R = fx.flatMap(f(a)) {
      case Left(next) => tailRecM(next)(f)
      case Right(b) => fx.pure(b)
    }
  }

  // Expose a non-determinism monad for the program type.
  def monadPlus[R[_]](implicit c: fx.In[std.Choose, R]) : MonadPlus[({type L[A] = A ! R})#L] with TailRecM[({type L[A] = A ! R})#L] =
    new MonadPlus[({type L[A] = A ! R})#L] with TailRecM[({type L[A] = A ! R})#L] {
      // Choosing among no alternatives yields no results, the unit for append.
      override def empty[A]: A!R = fx.std.among[A, R](Nil)
      override def append[A](x: A!R, y: => A!R): A!R =
        // Choosing true before false lists x's results ahead of y's; y is by-name and is built
        // only on the false branch.
        fx.flatMap(fx.std.among(List(true,false))) {
          case true => x
          case false => y
        }
      def pure[A](a: A) = fx.pure(a)
      def flatMap[A, B](p: A!R)(f: A => B!R) = fx.flatMap(p)(f)
      override def fmap[A, B](p: A!R, f: A=>B) = fx.map(p)(f)

      def tailRecM[A,B](a : A)(f: A => Either[A,B]!R) : B!R = fx.flatMap(f(a)) {
        case Left(next) => tailRecM(next)(f)
        case Right(b) => fx.pure(b)
      }
    }

  // Use the above algebras to write polymorphic functions over the algebra
  import syntax.{traverse => traverseWith, sequence => sequenceWith, replicateA => replicateAWith}

  // Traverse, with the program type as Applicative.
  def traverse[A,B,R[_]](xs : Seq[A])(f: A => B!R) : Vector[B]!R = traverseWith[({type L[X] = X ! R})#L, A, B](xs)(f)(monad[R])
  def sequence[A,R[_]](xs : Seq[A!R]) : Vector[A]!R = sequenceWith[({type L[X] = X ! R})#L, A](xs)(monad[R])

  // Replcate an effect N times
  def replicateA[A,R[_]](n : Int)(p : A!R) : Vector[A]!R = replicateAWith[({type L[X] = X ! R})#L, A](n)(p)(monad[R])

  // Using tail-recursive monad
  def loop[A,B,R[_]](a : A)(f: A => Either[A,B]!R) : B!R = monad[R].tailRecM(a)(f)

  // Some fancy symbolic operators
  final implicit class ProgramOps[A,R[_]](p : A!R) {
    def *>[B](q: =>B!R) : B!R = fx.flatMap(p)(_ => q)
    /**
     * p runs first; q's value is dropped and p's value is kept.
     */
    def <*[B](q: =>B!R) : A!R = fx.flatMap(p)(a => fx.map(q)(_ => a))
    def >>[B](q: =>B!R) : B!R = fx.flatMap(p)(_ => q)
    def void : Unit!R = fx.map(p)(_ => ())
  }

  def overHistory[E[_],H,R[_],A](p: A!R)
                                (kept: Kept[E,H], decide: Decide[E,H])(implicit in: fx.In[E,R]) : A!R = {
    // Local to this call. Entries are appended only once an operation has an answer, in the order
    // the answers arrive.
    var past = Vector.empty[H]
    fx.std.around(p)(new fx.std.Around[E, R] {
      def apply[X](op : E[X], proceed : X!R) : X!R = {
        // The pending entry goes to decide as the present, separate from past, so past holds only
        // finished operations.
        val present = kept.pending(op)
        val history = History(past,present)
        // A Some answers the operation without running it; the answer is still recorded through
        // kept.ended, so later decisions see it like any completed operation.
        decide(history, op) match {
          case Some(x) =>
            past  = past :+ kept.ended(op,x)
            fx.pure(x)
          case None =>
            fx.map(proceed){x =>
              past = past :+ kept.ended(op,x)
              x
            }
        }
      }
    })
  }

  // The context's whole result, hole, and answer type, as ParaMonad's indices.
  def paraMonad[R[_]] : ParaMonad[({type L[C,A,B,U] = delimited.Ctx[A,B,C,R]})#L] =
    new ParaMonad[({type L[C,A,B,U] = delimited.Ctx[A,B,C,R]})#L] {
      def pure[A,S](a: A): delimited.Ctx[A,S,S,R] = delimited.pure(a)
      def flatMap[A, B, S, S2, T](m: delimited.Ctx[A, S2, S, R])(f: A => delimited.Ctx[B, T, S2, R]) = delimited.flatMap(m)(f)
    }

}

/**
 * Returning Some supplies the operation's answer in place of running it; None lets it run.
 */
trait Decide[E[_],H] {
  def apply[X](history: History[H], op: E[X]) : Option[X]
}

/**
 * pending describes an operation while it is in flight; ended describes it together with its
 * answer.
 */
trait Kept[E[_],H] {

  def pending[X](op : E[X])          : H
  def ended[X](op : E[X], answer: X) : H

}

object Algebra {
  /**
   * Passing fx.type keeps the singleton path of this exact instance.
   */
  def apply()(implicit fx : Effects) = new Algebra[fx.type]
}

trait Words {

  /* Traversable functors */
  def traverse[F[_],A,B](xs: Seq[A])(f: A => F[B])(implicit M: Applicative[F]) : F[Vector[B]] = {
    // Folds left to right, so effects run in the order of xs; an empty xs gives
    // pure(Vector.empty). For xs = Seq(1,2), the result is Vector(f(1)'s value, f(2)'s value).
    xs.foldLeft(M.pure(Vector.empty[B]))((acc,a) =>
      M.app[B, Vector[B]](M.fmap(acc, s => s :+ _), f(a)))
  }

  def sequence[F[_],A](xs : Seq[F[A]])(implicit M: Applicative[F]) : F[Vector[A]] =
    traverse(xs)(identity)

  def replicateA[F[_],A](n : Int)(fa : F[A])(implicit M: Applicative[F]) : F[Vector[A]] =
    // n of zero or less gives an empty Seq, hence pure(Vector.empty); otherwise fa runs n times.
    sequence(Seq.fill(n)(fa))

  def traverse_[F[_],A,B](xs: Seq[A])(f: A => F[B])(implicit M: Applicative[F]) : F[Unit] =
    xs.foldLeft(M.pure(())) { (acc,a) =>
      M.app[B, Unit](M.fmap(acc, _ => _ => ()), f(a))
    }

  /* TailRecM operations */
  def loop[F[_],A,B](a : A)(f: A => F[Either[A,B]])(implicit R : TailRecM[F]) : F[B] = R.tailRecM(a)(f)

  /** Kleisli arrows of a monad */
  final implicit class KleisliSyntax[F[_], A,B](f : A=>F[B])(implicit M: Monad[F]) {
    def >=>[C](g : B=>F[C]) : A=>F[C] = a => M.flatMap(f(a))(g)
  }

  // Operator aliases for Functor-like type-classes

  /** Infix methods for things with a [[Functor]]. */
  final implicit class FunctorSyntax[F[_], A](fa : F[A])(implicit F: Functor[F]) {
    def fmap[B](f : A=>B) : F[B] = F.fmap(fa, f)
    def as[B](b:B) : F[B] = F.fmap(fa, _ => b)
    def void : F[Unit] = F.fmap(fa, _ => ())
  }

  // Operator aliases for Applicative-like type-classes

  /** Infix methods for things with an [[Applicative]] */
  final implicit class ApplicativeSyntax[F[_], A](fa : F[A])(implicit F: Applicative[F]) {
    /**
     * Both effects run, fa first; fb is strict here, unlike the by-name ProgramOps version.
     */
    def *>[B](fb : F[B]) : F[B] = F.app(F.fmap(fa, _ => (b:B) => b), fb)
    def <*[B](fb : F[B]) : F[A] = F.app(F.fmap(fa, a => (_:B) => a), fb)

    def product[B](fb : F[B]) : F[(A,B)] = F.product(fa, fb)
  }

  final implicit class ApSyntax[F[_],A,B](f : F[A=>B])(implicit F: Applicative[F]) {
    def <*>(a : F[A]) : F[B] = F.app(f, a)
  }

  /** Infix methods for things with a [[Selective]] */
  final implicit class SelectiveSyntax[F[_], A,B](fe : F[Either[A,B]])(implicit F: Selective[F]) {
    def select(f : =>F[A=>B]) : F[B] = F.select(fe)(f)
    def branch[C](fa : =>F[A=>C])(fb : => F[B=>C]) : F[C] = F.branch(fe)(fa)(fb)
  }

  final implicit class SelectiveBoolSyntax[F[_]](cond : F[Boolean])(implicit F: Selective[F]) {
    def ifS[A](t : =>F[A])(e : => F[A]) : F[A] = F.ifS(cond)(t)(e)
    def whenS(body : =>F[Unit]) : F[Unit] = F.whenS(cond)(body)

    /** This is just a flipped [[whenS]] */
    def unlessS(body : =>F[Unit]) : F[Unit] = F.ifS(cond)(F.pure(()))(body)
  }

  // Operator aliases for Monad-like type-classes

  /** Infix methods for things with a [[Monad]] */
  final implicit class MonadSyntax[F[_], A](fa : F[A])(implicit M: Monad[F]) {
    // As an operator alias for [[flatMap]]
    def >>=[B](f : A=>F[B]) : F[B] = M.flatMap(fa)(f)
    def >>[B](fb : =>F[B]) : F[B] = M.flatMap(fa)(_ => fb)
  }

  final implicit class AlternativeSyntax[F[_], A](x: F[A])(implicit F: Alternative[F]) {
    def <|>(y: => F[A]): F[A] = F.append(x,y)
  }

  // Operator aliases for Comonad-like type-classes

  /** Infix methods for things with a [[Comonad]] */
  final implicit class ComonadSyntax[F[_],A](a : F[A])(implicit F : Comonad[F]) {
    def extract : A = F.extract(a)
    def coflatMap[B](f : F[A] => B) : F[B] = F.coflatMap(a)(f)
  }

  // Operators aliases for strong profunctor-like type-classes

  /** Infix methods for things with an [[Arrow]] */
  final implicit class ArrowSyntax[P[_,_],A,B](f : P[A,B])(implicit P : Arrow[P]) {

    /** Alias for [[Arrow#andThen]]. */
    def >>>[C](g : P[B,C]) : P[A,C] = P.andThen(f)(g)

    /** Alias for [[Arrow#compose]]. */
    def <<<[C](g : P[C,A]) : P[C,B] = P.compose(f)(g)

    /** Alias for [[Arrow#split]]. */
    def ***[C,D](g : P[C,D]) : P[(A,C),(B,D)] = P.split(f)(g)

    /** Alias for [[Arrow#fanout]] */
    def &&&[C](g : P[A,C]) : P[A,(B,C)] = P.fanout(f)(g)

    /** Alias for [[Arrow#dimap]]. */
    def dimap[C,D](l : C=>A)(r : B=>D) : P[C,D] = P.dimap(f)(l)(r)
  }

  // Operator aliases for semigroups
  final implicit class SemigroupSyntax[A](x: A)(implicit S: Semigroup[A]) {
    def |+|(y: A): A = S.combine(x,y)
  }

  final implicit class FoldableSyntax[F[_],A](fa : F[A])(implicit F: Foldable[F]) {
    def foldWith[R](f : Fold[A,R]) : R = F.fold(fa)(f)

    /** Alias for [[Foldable#foldMap]] */
    def foldMap[W : Monoid](f : A=>W) : W = F.foldMap(fa)(f)
  }
}
object syntax extends Words
