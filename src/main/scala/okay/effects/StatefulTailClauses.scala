package okay.effects

/**
 * answer may update the state through the cell before its result resumes the computation.
 */
trait StatefulTailClauses[-O[_], S, -A, +P] {
  /** Return or completion clause.
   *  It is executed when the computation to be handled completes with a value
   *  (or the equivalent on the op clause).
   */ 
  def ret(s: S, a: A): P
  
  /** Tail-resumptive operation clause. */
  def answer[X](c: Cell[S], o: O[X]): X
}
