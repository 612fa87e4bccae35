package okay.effects

/** A handle to a piece of state (a variable), through getters and setters. */
trait Cell[S] {
  /** Read the state. */  
  def get: S

  /** Update the state. */ 
  def set(s: S): Unit
}

/**
 * Var stores the state directly; get returns whatever the last set wrote.
 */
object Cell {
  /** A simple implementation of cells as a mutable `var`. */
  final class Var[S](var state: S) extends Cell[S] {
    def get = state
    def set(s: S): Unit = {
      state = s
    }
  }
}
