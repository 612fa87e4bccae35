package okay.effects.algebra

/** Arrows `P[A, B]` that compose in sequence and side by side. */
trait Arrow[P[_, _]]:
  def andThen[A, B, C](f: P[A, B])(g: P[B, C]): P[A, C]
  def compose[A, B, C](f: P[A, B])(g: P[C, A]): P[C, B]
  def split[A, B, C, D](f: P[A, B])(g: P[C, D]): P[(A, C), (B, D)]
  def fanout[A, B, C](f: P[A, B])(g: P[A, C]): P[A, (B, C)]
  def dimap[A, B, C, D](f: P[A, B])(l: C => A)(r: B => D): P[C, D]
