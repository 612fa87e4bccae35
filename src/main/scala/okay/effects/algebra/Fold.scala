package okay.effects.algebra

/** Scala version of the purely functional single pass, constant space foldLeft.
  *
  *  It's represented as an initial state `S`, `(S, A) => S` to accumulate
  * the state and `S => R` to get the result out.
  *
  * The accumulating function is executed eagerly, for a fold that can stop early
  * see `FoldUntil`.
  */
trait Fold[-A, R]:
  /** Internal state type of the fold */
  type S

  /** Initial value of the internal state */
  def init: S

  /** Add a value to the internal state */
  def add(s: S, a: A): S

  /** Turn the final internal state into the result */
  def end(s: S): R

  /** Run the collection fold using this given algebra */
  def run(as: IterableOnce[A]): R =
    // IterableOnce may only be traversed once, so a passed Iterator is exhausted afterwards.
    val it = as.iterator
    end(it.foldLeft(init)(add))

object Fold:
  /** Standard higher order function `foldLeft` (reduce), parameterized with the
    * initial state `z` and binary operator `f`.
    */
  def apply[A, R](z: R)(f: (R, A) => R): Fold[A, R] = new Fold[A, R]:
    type S = R
    def init       = z
    def add(s: R, a: A) = f(s, a)
    def end(s: R)  = s

  /** Explicit constructor for `Fold` */
  def of[A, S0, R](z: S0)(f: (S0, A) => S0)(finish: S0 => R): Fold[A, R] = new Fold[A, R]:
    type S = S0
    def init              = z
    def add(s: S0, a: A)  = f(s, a)
    def end(s: S0)        = finish(s)

  /** Collect the inputs into a `Vector` */
  implicit def collect[A]: Fold[A, Vector[A]] = Fold(Vector.empty[A])(_ :+ _)

  /** Combine all the elements of a `Monoid` */
  def ofMonoid[W](implicit M: Monoid[W]): Fold[W, W] = Fold(M.empty)(M.combine)

  /** Combine all the mapped elements of a monoid */
  def foldMap[A, W](f: A => W)(implicit M: Monoid[W]): Fold[A, W] = Fold(M.empty)((w, a) => M.combine(w, f(a)))

  /** Add all numeric elements */
  def sum[N](implicit N: Numeric[N]): Fold[N, N] = Fold(N.zero)(N.plus)

  /** Compute the length of the collection */
  def count[A]: Fold[A, Long] = Fold(0L)((n: Long, _: A) => n + 1)

  /** Find the first element as an `Option` */
  def first[A]: Fold[A, Option[A]] = Fold(Option.empty[A])((s, a) => s.orElse(Some(a)))

  /** Find the last element as an `Option` */
  def last[A]: Fold[A, Option[A]] = Fold(Option.empty[A])((s, a) => Some(a))

  /** True if there is at least one element for which the predicate is true */
  def exists[A](p: A => Boolean): Fold[A, Boolean] = Fold(false)(_ || p(_))

  /** True if all elements satisfy the predicate */
  def forall[A](p: A => Boolean): Fold[A, Boolean] = Fold(true)(_ && p(_))

  /** Calculate the mean average of a collection of `Double` */
  def mean: Fold[Double, Double] =
    of[Double, (Double, Long), Double](Tuple2(0.0, 0L))((s, a) => (s._1 + a, s._2 + 1)) {
      // Empty input gives 0.0 rather than the NaN of 0.0 / 0. For example, 2.0 and 4.0 give (6.0,
      // 2) and then 3.0.
      case (_, 0L) => 0.0
      case (t, n) => t / n
    }

  /** Folds form an applicative functor:
    * - pure values have a fold that ignores its input
    * - effectful functions and values can be sequenced
    */
  implicit def applicative[A]: Applicative[({ type L[R] = Fold[A, R] })#L] =
    new Applicative[({ type L[R] = Fold[A, R] })#L]:
      def pure[B](r: B): Fold[A, B] =
        Fold.of((): Unit)((_, _) => ())(_ => r)

      def app[B, C](f: Fold[A, B => C], x: Fold[A, B]): Fold[A, C] =
        new Fold[A, C]:
          // Both states travel as a pair, so every element feeds both folds in a single pass over
          // the input.
          type S = (f.S, x.S)
          def init: S = (f.init, x.init)
          def add(s: S, a: A): S = (f.add(s._1, a), x.add(s._2, a))
          def end(s: S): C = f.end(s._1)(x.end(s._2))

end Fold

/** A variant of `Fold` that allows short-circuiting */
trait FoldUntil[-A, S, R]:
  /** Initial value of the internal state */
  def init: S

  /** Add a value to the internal state */
  def add(s: S, a: A): S

  /** Has the fold short-circuited? */
  def done(s: S): Boolean

  /** Turn the final internal state into the result */
  def end(s: S): R

object FoldUntil:
  /** Explicit constructor for `FoldUntil` */
  def apply[A, S, R](z: S)(f: (S, A) => S)(stop: S => Boolean)(finish: S => R): FoldUntil[A, S, R] = new FoldUntil[A, S, R]:
    def init               = z
    def add(s: S, a: A)    = f(s, a)
    def done(s: S)         = stop(s)
    def end(s: S)          = finish(s)

  /** Convert a regular `Fold` into a `FoldUntil` that does not stop early */
  def ofFold[A, R](fo: Fold[A, R]): FoldUntil[A, fo.S, R] = FoldUntil(fo.init)(fo.add)(_ => false)(fo.end)

  /** Search for an element that matches the given predicate using a
    * `FoldUntil` that calculates `.exists(...).headOption`
    */
  def find[A](p: A => Boolean): FoldUntil[A, Option[A], Option[A]] =
    // Once a match is held it is kept even if add is called again, so the first match wins. done
    // stops the loop at that point.
    FoldUntil[A, Option[A], Option[A]](Option.empty[A])(
      (s, a) =>
        if s.isDefined then s
        else if p(a)   then Some(a)
        else        None
    )(_.isDefined)(identity)

  /** Find the head of the collection, if any */
  def headOption[A]: FoldUntil[A, Option[A], Option[A]] = find(_ => true)

  /** Collect the first N elements into a `Vector` */
  def take[A](n: Int): FoldUntil[A, Vector[A], Vector[A]] =
    // With n <= 0 the empty initial state already counts as done, so nothing is consumed. The size
    // guard in add keeps at most n elements.
    FoldUntil[A, Vector[A], Vector[A]](Vector.empty[A])((s, a) => if   s.size < n then s :+ a else s)(_.size >= n)(identity)
end FoldUntil

trait Foldable[F[_]]:
  /** Run the given `Fold` on the collection */
  def fold[A, R](fa: F[A])(f: Fold[A, R]): R

  /** Run the given `FoldUntil` on the collection */
  def foldUntil[A, S, R](fa: F[A])(fo: FoldUntil[A, S, R]): R

  //
  // Everything from here is just a specialised version of `fold` or `foldUntil`
  //

  /** Classic left-associative fold on a collection */
  def foldLeft[A, S](fa: F[A])(z: S)(f: (S, A) => S): S =
    // Runs eagerly over every element and has no early stop.
    fold(fa)(Fold(z)(f))

  /** Combine all the mapped elements of a monoid */
  def foldMap[A, W](fa: F[A])(f: A => W)(implicit M: Monoid[W]): W =
    fold(fa)(Fold.foldMap(f))

  /** Convert the collection to a List */
  def toList[A](fa: F[A]): List[A] =
    fold(fa)(Fold.collect[A]).toList

  /** Count the number of elements in the collection */
  def size[A](fa: F[A]): Long =
    fold(fa)(Fold.count)

  /** True if there is at least one element for which the predicate is true */
  def exists[A](fa: F[A])(p: A => Boolean): Boolean =
    // Goes through find, so it stops at the first match. forall reuses it with the negated
    // predicate and stops at the first failure.
    foldUntil(fa)(FoldUntil.find(p)).isDefined

  /** True if all elements satisfy the predicate */
  def forall[A](fa: F[A])(p: A => Boolean): Boolean =
    !exists(fa)(!p(_))

  /** Find the first element matching the predicate, if one exists */
  def find[A](fa: F[A])(p: A => Boolean): Option[A] =
    foldUntil(fa)(FoldUntil.find(p))
end Foldable

object Foldable:
  def apply[F[_]](implicit F: Foldable[F]): Foldable[F] = F

  /** Any `IterableOnce` is foldable by iterating over it */
  implicit def iterableOnce[F[X] <: IterableOnce[X]]: Foldable[F] = new Foldable[F] {
    def fold[A, R](fa: F[A])(f: Fold[A, R]): R = f.run(fa)

    def foldUntil[A, S, R](fa: F[A])(fo: FoldUntil[A, S, R]): R = {
      val it = fa.iterator
      var s = fo.init
      // done is tested before hasNext, so once the fold has stopped no further element is pulled
      // from the iterator; anything left stays unconsumed.
      while (!fo.done(s) && it.hasNext) {
        s = fo.add(s, it.next())
      }
      fo.end(s)
    }
  }

  /** `Option` is trivially foldable */
  implicit val option: Foldable[Option] = new Foldable[Option]:
    def fold[A, R](fa: Option[A])(f: Fold[A, R]): R =
      // None ends with the untouched initial state, and Some adds its one value to it.
      f.end(fa.fold(f.init)(a => f.add(f.init, a)))

    def foldUntil[A, S, R](fa: Option[A])(fo: FoldUntil[A, S, R]): R =
      // Checks done on the initial state before adding, as the iterator loop does, so a FoldUntil
      // that is done from the start (for example take(0)) never sees the element.
      fo.end(fa.fold(fo.init)(a => if fo.done(fo.init) then fo.init else fo.add(fo.init, a)))
end Foldable
