package okay.effects

/** The underlying implementation of effectful computations. */
trait Effectful { fx =>

  /** A computation that returns an `A` and may use the effects `R`. */
  type ![+A, R[_]]

  /** Evidence that the effect `E` occurs in the effects `R`. */
  type In[E[_], R[_]]

  /** Evidence that the effects `R` consist of the effect `E` and the remaining effects `Rest`. */
  type Split[E[_], R[_], Rest[_]] <: In[E, R]

  /** Evidence that the effects `R` are contained in the effects `S`. */
  type Sub[R[_], S[_]]

  /** No effects at all. */
  type Pure[X] = Void[X]

  /** The effects `R` followed by the effect `E`. */
  type +[R[_], E[_]] = [X] =>> Sum[R, E, X]

  /** The rows `R` that hold the effect `E`. */
  type Has[E[_]] = [R[_]] =>> In[E, R]

  type Handler[E[_], R[_], A, B] = Clauses[E, A, B ! R]
  type TailHandler[E[_], R[_], A, B] = TailClauses[E, A, B ! R]
  type AbortHandler[E[_], R[_], A, B] = AbortClauses[E, A, B ! R]
  type StatefulHandler[E[_], S, R[_], A, B] = StatefulClauses[E, S, A, B ! R]
  type StatefulTailHandler[E[_], S, R[_], A, B] = StatefulTailClauses[E, S, A, B ! R]

  /** The effect `E` on its own, with nothing remaining. */
  implicit def splitOne[E[_]]: Split[E, E, Pure]

  /** The effect `E` as the last of the effects. */
  implicit def splitLast[R[_], E[_]]: Split[E, R + E, R]

  /** The effect `E` among the effects before `G`. */
  implicit def splitInit[E[_], R[_], G[_], Rest[_]](implicit s: Split[E, R, Rest]): Split[E, R + G, Rest + G]

  /** No effects are contained in any effects `S`. */
  implicit def subPure[S[_]]: Sub[Pure, S]

  /** A single effect `E` that occurs in `S` is contained in `S`. */
  implicit def subOne[E[_], S[_]](implicit e: In[E, S]): Sub[E, S]

  /** Effects `R` and `E` that are both contained in `S`. */
  implicit def subMore[R[_], E[_], S[_]](implicit r: Sub[R, S], e: In[E, S]): Sub[R + E, S]

  /** Method syntax for the programs of this `fx`. */
  implicit class ProgramOps[A, R[_]](p: A ! R) {
    def flatMap[B](f: A => B ! R): B ! R = fx.flatMap(p)(f)
    def map[B](f: A => B): B ! R = fx.map(p)(f)
  }

  /** Effectful computations may be sequenced, or "bound". */
  def pure[A, R[_]](result: A): A ! R

  /**
   * Every other sequencing helper here, including map and tailRecM, is built on this flatMap.
   */
  def flatMap[A, B, R[_]](fa: A ! R)(f: A => B ! R): B ! R

  def map[A, B, R[_]](p: A ! R)(f: A => B): B ! R =
    flatMap(p)(a => pure(f(a)))

  /** Replaces the result of `p` with `b`. */
  def as[A, B, R[_]](p: A ! R)(b: B): B ! R = map(p)(_ => b)

  /** Runs `p`, then `q`, keeping the result of `q`. */
  def andThen[A, B, R[_]](p: A ! R)(q: => B ! R): B ! R = flatMap(p)(_ => q)

  /** Runs a computation within larger effects `S`. */
  def into[A, R[_], S[_]](p: A ! R)(implicit s: Sub[R, S]): A ! S = embed(p)

  /** To avoid side effects during the construction of a computation,
   *  they can be suspended until run-time, using a delayed computation.
   */
  def delay[A, R[_]](thunk: => A ! R): A ! R

  /** In a tail call, a method forwards its result directly,
   *  without any further operations.
   *  By making the call explicit, `tailcall` signals that the call may be optimized.
   */
  def tailcall[A, R[_]](p: => A ! R): A ! R = delay(p)

  /** `tailRecM` as for the `Monad` typeclass from cats. */
  def tailRecM[A, B, R[_]](a: A)(f: A => Either[A, B] ! R): B ! R =
    // Recursion happens inside the flatMap continuation, so each step runs only after f's
    // computation yields; the first Right ends the loop.
    flatMap(f(a)) {
      case Left(next) => tailRecM(next)(f)
      case Right(b) => pure(b)
    }

  /** Obtains the capability to perform operations of the effect `E`. */
  def perform[E[_]]: Perform[fx.type, E] = new Perform[fx.type, E](fx)

  /** Performs the operation `op` of the effect `E`, which is contained in the effects `R`. */
  def perform[E[_], R[_], X](op: E[X])(implicit in: In[E, R]): X ! R

  /** Moves the effect `E` to the end of the effects of a computation. */
  def split[E[_], R[_], Rest[_], A](p: A ! R)(implicit s: Split[E, R, Rest]): A ! (Rest + E)

  /** Runs a computation within larger effects `S`. */
  def embed[R[_], S[_], A](p: A ! R)(implicit s: Sub[R, S]): A ! S

  /** Adds another copy of the effect `E`, which is already contained in `R`, at the end. */
  protected[effects] def interposed[E[_], R[_], A](p: A ! R)(implicit in: In[E, R]): A ! (R + E)

  /** Handles the operations of `E` while they remain available to outer handlers. */
  def intercept[E[_], R[_], A, B](p: A ! R, h: Handler[E, R, A, B])(implicit in: In[E, R]): B ! R =
    // Interposing adds a second copy of E at the end; handleLast consumes only that copy, so the
    // original E stays in R for outer handlers.
    handleLast[E, R, A, B](interposed[E, R, A](p), h)

  /** Handles the last effect `E` of a computation. */
  def handleLast[E[_], R[_], A, B](p: A ! (R + E), h: Handler[E, R, A, B]): B ! R

  /**
   * Each operation is answered immediately and resumed exactly once; delay keeps the resumption
   * from running while the computation is being built.
   */
  def handleLast[E[_], R[_], A, B](p: A ! (R + E), h: TailHandler[E, R, A, B]): B ! R =
    handleLast[E, R, A, B](p, new Clauses[E, A, B ! R] {
      def ret(a: A): B ! R = h.ret(a)
      def op[X](op: E[X], k: X => B ! R): B ! R = delay(k(h.answer[X](op)))
    })

  /**
   * The continuation k is dropped, so after any operation the rest of the handled computation
   * never runs.
   */
  def handleLast[E[_], R[_], A, B](p: A ! (R + E), h: AbortHandler[E, R, A, B]): B ! R =
    handleLast[E, R, A, B](p, new Clauses[E, A, B ! R] {
      def ret(a: A): B ! R = h.ret(a)
      def op[X](op: E[X], k: X => B ! R): B ! R = h.abort(op)
    })

  /** The state is threaded through the handled computation as a function of the current state. */
  def handleLast[E[_], S, R[_], A, B](p: A ! (R + E), s0: S, h: StatefulTailHandler[E, S, R, A, B]): B ! R =
    // The handled computation produces a function from state; f(s0) at the end feeds the initial
    // state. Each operation gets a fresh Cell holding the current state, and the rest continues
    // from cell.get. Example: with s0 = 0, an answer that sets the cell to 1 makes later
    // operations see 1.
    flatMap(handleLast[E, R, A, S => B ! R](p, new Clauses[E, A, (S => B ! R) ! R] {
      def ret(a: A): (S => B ! R) ! R = pure[S => B ! R, R](s => h.ret(s, a))
      def op[X](op: E[X], k: X => (S => B ! R) ! R): (S => B ! R) ! R = pure[S => B ! R, R] { s =>
        val cell = new Cell.Var(s)
        val x = h.answer[X](cell, op)
        flatMap(k(x))(f => f(cell.get))
      }
    }))(f => f(s0))

  /**
   * Unlike the tail version, the clause receives the resumption and passes the next state s2
   * explicitly, so it may resume zero or several times.
   */
  def handleLast[E[_], S, R[_], A, B](p: A ! (R + E), s0: S, h: StatefulHandler[E, S, R, A, B]): B ! R =
    flatMap(handleLast[E, R, A, S => B ! R](p, new Clauses[E, A, (S => B ! R) ! R] {
      def ret(a: A): (S => B ! R) ! R = pure[S => B ! R, R](s => h.ret(s, a))
      def op[X](op: E[X], k: X => (S => B ! R) ! R): (S => B ! R) ! R =
        pure[S => B ! R, R](s => h.op[X](s, op, (x, s2) => flatMap(k(x))(f => f(s2))))
    }))(f => f(s0))

  /** Handles the effect `E` wherever it occurs in the effects of a computation. */
  def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: Handler[E, Rest, A, B])(implicit s: Split[E, R, Rest]): B ! Rest =
    // split moves E to the last position, which is the only position handleLast can handle.
    handleLast[E, Rest, A, B](split(p), h)

  def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: TailHandler[E, Rest, A, B])(implicit s: Split[E, R, Rest]): B ! Rest =
    handleLast[E, Rest, A, B](split(p), h)

  def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: AbortHandler[E, Rest, A, B])(implicit s: Split[E, R, Rest]): B ! Rest =
    handleLast[E, Rest, A, B](split(p), h)

  def handle[E[_], S, R[_], Rest[_], A, B](p: A ! R, s0: S, h: StatefulTailHandler[E, S, Rest, A, B])(implicit s: Split[E, R, Rest]): B ! Rest =
    handleLast[E, S, Rest, A, B](split(p), s0, h)

  def handle[E[_], S, R[_], Rest[_], A, B](p: A ! R, s0: S, h: StatefulHandler[E, S, Rest, A, B])(implicit s: Split[E, R, Rest]): B ! Rest =
    handleLast[E, S, Rest, A, B](split(p), s0, h)
}
