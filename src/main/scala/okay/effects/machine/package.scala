package okay
package effects

package object machine {
  /** Execution engine, as a [[Runner]] with [[Self]]. */
  val Machine: Runner & Self =
    // The singleton type Machine.type lets other modules require this exact instance.
    new Engine with Self
}
