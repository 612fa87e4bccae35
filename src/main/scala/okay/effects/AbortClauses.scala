package okay.effects

/**
 * No continuation is passed, so an abort produces the final result without resuming.
 */
trait AbortClauses[-O[_], -A, +P] {
  /** Return or completion clause.
   *  It is executed when the computation to be handled completes with a value
   *  (or the equivalent on the op clause).
   */ 
  def ret(a: A): P
  
  /** Abort clause. */ 
  def abort[X](o: O[X]): P
}
