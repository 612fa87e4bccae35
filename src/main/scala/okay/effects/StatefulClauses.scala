package okay.effects

/**
 * The continuation takes the next state with the result, so the clause chooses what state follows.
 */
trait StatefulClauses[-O[_], S, -A, P] {
  /** Return or completion clause.
   *  It is executed when the computation to be handled completes with a value
   *  (or the equivalent on the op clause).
   */ 
  def ret(s: S, a: A): P
  
  /** Operation or suspension clause. */
  def op[X](s: S, o: O[X], k: (X, S) => P): P
}
