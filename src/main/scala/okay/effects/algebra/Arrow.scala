package okay.effects.algebra

/** Arrows `P[A, B]` that compose in sequence and side by side. */
trait Arrow[P[_, _]]:
  def andThen[A, B, C](f: P[A, B])(g: P[B, C]): P[A, C]
  def compose[A, B, C](f: P[A, B])(g: P[C, A]): P[C, B]
  def split[A, B, C, D](f: P[A, B])(g: P[C, D]): P[(A, C), (B, D)]
  def fanout[A, B, C](f: P[A, B])(g: P[A, C]): P[A, (B, C)]
  def dimap[A, B, C, D](f: P[A, B])(l: C => A)(r: B => D): P[C, D]

object Arrow:
  def apply[P[_, _]](using P: Arrow[P]): Arrow[P] = P

  implicit val function: Arrow[Function1] = new Arrow[Function1]:
    def andThen[A, B, C](f: A => B)(g: B => C): A => C = f.andThen(g)
    def compose[A, B, C](f: A => B)(g: C => A): C => B = f.compose(g)
    def split[A, B, C, D](f: A => B)(g: C => D): ((A, C)) => (B, D) = (a, c) => (f(a), g(c))
    def fanout[A, B, C](f: A => B)(g: A => C): A => (B, C) = a => (f(a), g(a))
    def dimap[A, B, C, D](f: A => B)(l: C => A)(r: B => D): C => D = l.andThen(f).andThen(r)
