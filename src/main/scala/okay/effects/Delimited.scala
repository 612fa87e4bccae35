package okay.effects

/** Delimited continuations make it easier to write complex handlers,
 *  for control effects like generators, early return, and replay.
 */
trait Delimited[F <: Effects] {
  /** The implicit effects system. */
  val fx : F

  import fx._

  /** A function from `A` to a computation of `B` with the effects `R`. */
  type Cpd[-A, B, R[_]] = A => B ! R

  /** A `Ctx` monad is one that has both access to the ambient (delimited) continuation,
   *  and control over anything following in this continuation.
   * `A` is the type of the local hole, `B` is the answer type of this context,
   *  and `C` is the result of the whole computation.
   */
  type Ctx[A, B, C, R[_]]

  /** This extension method provides `map` as well as `flatMap` for contexts. */
  implicit class CpsOps[A, B, C, R[_]](p: Ctx[A, B, C, R]) {
    /**
     * These forward to Delimited's own map and flatMap, not to those of fx.
     */
    def map[A2](f: A => A2) = Delimited.this.map[A, A2, B, C, R](p)(f)
    def flatMap[A2, D](f: A => Ctx[A2, D, B, R]) = Delimited.this.flatMap[A, A2, B, C, D, R](p)(f)
  }

  /** A computation that leaves the rest of the reset block unchanged,
   *  including its answer type `B`.
   */
  def pure[A, B, R[_]](a: A): Ctx[A, B, B, R]

  def map[A, A2, B, C, R[_]](p: Ctx[A, B, C, R])(f: A => A2): Ctx[A2, B, C, R]

  def flatMap[A, A2, B, C, D, R[_]](p: Ctx[A, B, C, R])(f: A => Ctx[A2, D, B, R]): Ctx[A2, D, C, R]

  /** Given an ordinary computation, add it in a suspended fashion.
   *  The inverse, removal of a context by running a computation, is done with `reset`.
   */
  def lift[A, B, R[_]](p: A ! R): Ctx[A, B, B, R]

  /** Capture the one-hole context up to a surrounding `reset`,
   *  and pass it as a continuation to a "handler" in the parameter.
   */
  def shift[A, B, C, R[_]](f: Cpd[Cpd[A, B, R], C, R]): Ctx[A, B, C, R]

  /** Delimit the context used in the computation.
   *  Code in the argument may call `shift` to capture the rest of the context.
   */
  def reset[A, C, R[_]](p: Ctx[A, A, C, R]): C ! R
}

object Delimited {
  /** Uses a CPS translation. */
  class ByCps[F <: Effects & Singleton](val fx: F) extends Delimited[F] {
    import fx._

    /**
     * A context takes the continuation from the hole A to a B computation, and yields the whole
     * answer C.
     */
    type Ctx[A, B, C, R[_]] = Cpd[Cpd[A, B, R], C, R]

    /**
     * The value goes straight to the continuation, delayed so nothing runs while the context is
     * being built.
     */
    def pure[A, B, R[_]](a: A): Ctx[A, B, B, R] = k => delay(k(a))

    /**
     * Each call into the continuation is wrapped in delay, deferring work until run-time.
     */
    def map[A, A2, B, C, R[_]](p: Ctx[A, B, C, R])(f: A => A2): Ctx[A2, B, C, R] = k => delay {
      p(a => delay(k(f(a))))}

    def flatMap[A, A2, B, C, D, R[_]](p: Ctx[A, B, C, R])(f: A => Ctx[A2, D, B, R]): Ctx[A2, D, C, R] = k => delay {
      p(a => delay(f(a)(k)))}

    /**
     * The continuation becomes the flatMap body, so the answer type B stays unchanged.
     */
    def lift[A, B, R[_]](p: A ! R): Ctx[A, B, B, R] = k => fx.flatMap(p)(k)

    /**
     * A context already has the handler's shape, so shift needs no conversion.
     */
    def shift[A, B, C, R[_]](f: Cpd[Cpd[A, B, R], C, R]): Ctx[A, B, C, R] = f

    /**
     * fx.pure is the final continuation, which is why the hole and answer types must both be A.
     */
    def reset[A, C, R[_]](p: Ctx[A, A, C, R]): C ! R = delay {
      p(a => fx.pure(a))}
  }
}
