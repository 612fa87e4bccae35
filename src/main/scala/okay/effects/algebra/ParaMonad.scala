package okay.effects.algebra

/**
  * Monads generalized to parameterized monads, which carry type indices
  * alongside the value; useful for indexed monads.
  */
trait ParaMonad[M[_, _, _, _]]:

  /**
   * pure leaves the index unchanged: it starts and ends at R.
   */
  def pure[A, R](a: A): M[R, A, R, R]

  /**
   * m's second index S2 must equal the index f's result starts from, chaining the steps.
   */
  def flatMap[A, B, S, S2, R](m: M[S, A, S2, S2])(f: A => M[S2, B, R, R]): M[S, B, R, R]

  def map[A, B, S, R](m: M[S, A, R, R])(f: A => B): M[S, B, R, R] = 
    flatMap(m)(a => pure(f(a)))

  def flatten[A, S, S2, R](m: M[S, M[S2, A, R, R], S2, S2]): M[S, A, R, R] = 
    flatMap(m)(x => x)

end ParaMonad

object ParaMonad:
  def apply[M[_, _, _, _]](using P: ParaMonad[M]): ParaMonad[M] = P
  /**
   * Pinning every index to R turns any ParaMonad into an ordinary Monad.
   */
  given diagonal[M[_, _, _, _], R](using P: ParaMonad[M]): Monad[[A] =>> M[R, A, R, R]] = 
    DiagonalMonad[M, R](using P)
