package okay.effects.shape

import okay.effects.json.Json

/** What a [[Shape]] folds into: one case for each kind of shape, given what its parts fold into. */
trait ShapeAlgebra[G[_]]:
  def text(constraints: List[Constraint.OnText]): G[String]
  def integer(constraints: List[Constraint.OnNumber]): G[BigInt]
  def number(constraints: List[Constraint.OnNumber]): G[BigDecimal]
  def bool: G[Boolean]
  def date: G[Day]
  def choice[A](options: List[(String, A)]): G[A]
  def any: G[Json]
  def optional[A](self: Shape.Optional[A])(of: G[A]): G[Option[A]]
  def many[A](self: Shape.Many[A])(of: G[A]): G[List[A]]
  def record[P](self: Shape.Record[P]): G[P]
  def sum[A](self: Shape.OneOf[A]): G[A]
  def mapped[A, B](self: Shape.Mapped[A, B])(of: G[A]): G[B]
  def described[A](self: Shape.Described[A])(of: G[A]): G[A]
  /** `of` is taken by name, so a shape that refers to itself folds only as far as it is used. */
  def deferred[A](name: String)(of: => G[A]): G[A]
