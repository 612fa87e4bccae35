package okay.effects

/**
 * answer returns the operation's result directly, and the computation resumes with it once.
 */
trait TailClauses[-O[_], -A, +P] {
  /** Return or completion clause.
   *  It is executed when the computation to be handled completes with a value
   *  (or the equivalent on the op clause).
   */ 
  def ret(a: A): P
  
  /** Tail-resumptive operation clause. */ 
  def answer[X](o: O[X]): X
}
