package okay.effects

/** The underlying implementation of effectful computations. */
trait Effectful { fx =>

  /** A computation that returns an `A` and may use the effects `R`. */
  type On[A, R]

  /** Evidence that the effects `R` consist of the effect `E` and the remaining effects `Rest`. */
  type Split[E, R, +Rest]

  /** Evidence that the effects `R` are contained in the effects `S`. */
  type Sub[R, S]

  /** The effect `E` on its own, with nothing remaining. */
  def splitOne[E]: Split[E, E, Nothing]

  /** The effect `E` as the last of the effects. */
  def splitLast[R, E]: Split[E, R | E, R]

  /** The effect `E` among the effects before `G`. */
  def splitInit[E, R, G, Rest](s: Split[E, R, Rest]): Split[E, R | G, Rest | G]

  /** No effects are contained in any effects `S`. */
  def subPure[S]: Sub[Nothing, S]

  /** A single effect `E` that occurs in `S` is contained in `S`. */
  def subOne[E, S](s: Split[E, S, Any]): Sub[E, S]

  /** Effects `R` and `E` that are both contained in `S`. */
  def subMore[R, E, S](r: Sub[R, S], e: Sub[E, S]): Sub[R | E, S]

  /** Effectful computations may be sequenced, or "bound". */
  def pure[A, R](result: A): On[A, R]

  /**
   * Every other sequencing helper here, including map and tailRecM, is built on this flatMap.
   */
  def flatMap[A, B, R](fa: On[A, R])(f: A => On[B, R]): On[B, R]

  def map[A, B, R](p: On[A, R])(f: A => B): On[B, R] =
    flatMap(p)(a => pure(f(a)))

  /** To avoid side effects during the construction of a computation,
   *  they can be suspended until run-time, using a delayed computation.
   */
  def delay[A, R](thunk: => On[A, R]): On[A, R]

  /** In a tail call, a method forwards its result directly,
   *  without any further operations.
   *  By making the call explicit, `tailcall` signals that the call may be optimized.
   */
  def tailcall[A, R](p: => On[A, R]): On[A, R] = delay(p)

  /** `tailRecM` as for the `Monad` typeclass from cats. */
  def tailRecM[A, B, R](a: A)(f: A => On[Either[A, B], R]): On[B, R] =
    // Recursion happens inside the flatMap continuation, so each step runs only after f's
    // computation yields; the first Right ends the loop.
    flatMap(f(a)) {
      case Left(next) => tailRecM(next)(f)
      case Right(b) => pure(b)
    }

  /** Obtains the capability to perform operations of the effect `E`. */
  def perform[E]: Perform[fx.type, E] = new Perform[fx.type, E](fx)

  /** Performs the operation `op` of the effect `E`, which is contained in the effects `R`. */
  def perform[E, R, X](op: E, in: Sub[E, R]): On[X, R]

  /** Moves the effect `E` to the end of the effects of a computation. */
  def split[E, R, Rest, A](p: On[A, R], s: Split[E, R, Rest]): On[A, Rest | E]

  /** Runs a computation within larger effects `S`. */
  def embed[R, S, A](p: On[A, R], s: Sub[R, S]): On[A, S]

  /** Adds another copy of the effect `E`, which is already contained in `R`, at the end. */
  def interposed[E, R, A](p: On[A, R], in: Sub[E, R]): On[A, R | E]

  /** Handles the operations of `E` while they remain available to outer handlers. */
  def intercept[E, R, A, B](p: On[A, R], h: Clauses[E, A, On[B, R]], in: Sub[E, R]): On[B, R] =
    // Interposing adds a second copy of E at the end; handleLast consumes only that copy, so the
    // original E stays in R for outer handlers.
    handleLast[E, R, A, B](interposed(p, in), h)

  /** Handles the last effect `E` of a computation. */
  def handleLast[E, R, A, B](p: On[A, R | E], h: Clauses[E, A, On[B, R]]): On[B, R]

  /**
   * Each operation is answered immediately and resumed exactly once; delay keeps the resumption
   * from running while the computation is being built.
   */
  def handleLast[E, R, A, B](p: On[A, R | E], h: TailClauses[E, A, On[B, R]]): On[B, R] =
    handleLast[E, R, A, B](p, new Clauses[E, A, On[B, R]] {
      def ret(a: A): On[B, R] = h.ret(a)
      def op[X](op: E, k: X => On[B, R]): On[B, R] = delay(k(h.answer(op)))
    })

  /**
   * The continuation k is dropped, so after any operation the rest of the handled computation
   * never runs.
   */
  def handleLast[E, R, A, B](p: On[A, R | E], h: AbortClauses[E, A, On[B, R]]): On[B, R] =
    handleLast[E, R, A, B](p, new Clauses[E, A, On[B, R]] {
      def ret(a: A): On[B, R] = h.ret(a)
      def op[X](op: E, k: X => On[B, R]): On[B, R] = h.abort(op)
    })

  /** The state is threaded through the handled computation as a function of the current state. */
  def handleLast[E, S, R, A, B](p: On[A, R | E], s0: S, h: StatefulTailClauses[E, S, A, On[B, R]]): On[B, R] =
    // The handled computation produces a function from state; f(s0) at the end feeds the initial
    // state. Each operation gets a fresh Cell holding the current state, and the rest continues
    // from cell.get. Example: with s0 = 0, an answer that sets the cell to 1 makes later
    // operations see 1.
    flatMap(handleLast[E, R, A, S => On[B, R]](p, new Clauses[E, A, On[S => On[B, R], R]] {
      def ret(a: A): On[S => On[B, R], R] = pure[S => On[B, R], R](s => h.ret(s, a))
      def op[X](op: E, k: X => On[S => On[B, R], R]): On[S => On[B, R], R] = pure[S => On[B, R], R] { s =>
        val cell = new Cell.Var(s)
        val x = h.answer[X](cell, op)
        flatMap(k(x))(f => f(cell.get))
      }
    }))(f => f(s0))

  /**
   * Unlike the tail version, the clause receives the resumption and passes the next state s2
   * explicitly, so it may resume zero or several times.
   */
  def handleLast[E, S, R, A, B](p: On[A, R | E], s0: S, h: StatefulClauses[E, S, A, On[B, R]]): On[B, R] =
    flatMap(handleLast[E, R, A, S => On[B, R]](p, new Clauses[E, A, On[S => On[B, R], R]] {
      def ret(a: A): On[S => On[B, R], R] = pure[S => On[B, R], R](s => h.ret(s, a))
      def op[X](op: E, k: X => On[S => On[B, R], R]): On[S => On[B, R], R] =
        pure[S => On[B, R], R](s => h.op[X](s, op, (x, s2) => flatMap(k(x))(f => f(s2))))
    }))(f => f(s0))

  /** Handles the effect `E` wherever it occurs in the effects of a computation. */
  def handle[E, R, Rest, A, B](p: On[A, R], h: Clauses[E, A, On[B, Rest]], s: Split[E, R, Rest]): On[B, Rest] =
    // split moves E to the last position, which is the only position handleLast can handle.
    handleLast[E, Rest, A, B](split(p, s), h)

  def handle[E, R, Rest, A, B](p: On[A, R], h: TailClauses[E, A, On[B, Rest]], s: Split[E, R, Rest]): On[B, Rest] =
    handleLast[E, Rest, A, B](split(p, s), h)

  def handle[E, R, Rest, A, B](p: On[A, R], h: AbortClauses[E, A, On[B, Rest]], s: Split[E, R, Rest]): On[B, Rest] =
    handleLast[E, Rest, A, B](split(p, s), h)

  def handle[E, S, R, Rest, A, B](p: On[A, R], s0: S, h: StatefulTailClauses[E, S, A, On[B, Rest]], s: Split[E, R, Rest]): On[B, Rest] =
    handleLast[E, S, Rest, A, B](split(p, s), s0, h)

  def handle[E, S, R, Rest, A, B](p: On[A, R], s0: S, h: StatefulClauses[E, S, A, On[B, Rest]], s: Split[E, R, Rest]): On[B, Rest] =
    handleLast[E, S, Rest, A, B](split(p, s), s0, h)
}
