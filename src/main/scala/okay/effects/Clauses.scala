package okay.effects

/**
 * op receives the continuation k; calling it resumes the handled computation from the operation.
 */
trait Clauses[-O[_], -A, P] {
  /** Return or completion clause.
   *  It is executed when the computation to be handled completes with a value
   *  (or the equivalent on the op clause).
   */ 
  def ret(a: A): P
  
  /** Operation or suspension clause. */ 
  def op[X](o: O[X], k: X => P): P
}
