/*
 * Defines a layered combine algebra: Semigroup supplies combine, Monoid adds empty and folds
 * collections from it, Group adds inverse. Semigroup.fromMonoid lets any implicit Monoid meet a
 * Semigroup demand, which the Map and Option instances use for their elements. The Boolean monoids
 * are not implicit and must be passed explicitly.
 */
package okay.effects.algebra

trait Semigroup[A]:
  def combine(x: A, y: A): A

object Semigroup:
  def apply[A](implicit S: Semigroup[A]): Semigroup[A] = S

  def of[A](f: (A, A) => A): Semigroup[A] =
    new Semigroup[A]:
      def combine(x: A, y: A): A = f(x, y)

  implicit def fromMonoid[A](implicit M: Monoid[A]): Semigroup[A] = M

trait Monoid[A] extends Semigroup[A]:
  def empty: A

  def combineAll(xs: IterableOnce[A]): A =
    // Starts from empty, so an empty input returns empty.
    xs.iterator.foldLeft(empty)(combine)

object Monoid:
  def apply[A](implicit M: Monoid[A]): Monoid[A] = M

  def of[A](zero: A)(f: (A, A) => A): Monoid[A] =
    new Monoid[A]:
      def empty: A                        = zero
      def combine(x: A, y: A): A = f(x, y)

  implicit def vector[A]: Monoid[Vector[A]] = of(Vector.empty)(_ ++ _)
  implicit def list[A]: Monoid[List[A]]     = of(List.empty)(_ ++ _)
  implicit def set[A]: Monoid[Set[A]]       = of(Set.empty)(_ ++ _)

  /**
   * Shared keys combine as V.combine(x value, y value): Map(a->1) with Map(a->2, b->3) over Int
   * gives Map(a->3, b->3).
   */
  implicit def map[K, V](implicit V: Semigroup[V]): Monoid[Map[K, V]] = of(Map.empty): (x, y) =>
    y.foldLeft(x):
      case (acc, (k, v)) =>
        acc.updated(k, acc.get(k).fold(v)(V.combine(_, v)))

  implicit def option[A](implicit A: Semigroup[A]): Monoid[Option[A]] = of(Option.empty): (x, y) =>
    (x, y) match
      case (Some(x), Some(y)) => Some(A.combine(x, y))
      // None is the identity on either side, and two Nones give None.
      case (x, None)          => x
      case (None, y)          => y

  implicit val string: Monoid[String] = of("")(_ + _)
  implicit val unit: Monoid[Unit]     = of(())((_, _) => ())

  val all: Monoid[Boolean] = of(true)(_ && _)
  val any: Monoid[Boolean] = of(false)(_ || _)

  implicit def numeric[N](implicit N: Numeric[N]): Group[N] =
    new Group[N]:
      def empty: N                        = N.zero
      def combine(x: N, y: N): N = N.plus(x, y)
      def inverse(a: N): N       = N.negate(a)

trait Group[A] extends Monoid[A]:
  def inverse(a: A): A
