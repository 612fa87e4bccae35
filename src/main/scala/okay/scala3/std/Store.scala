package okay.scala3.std

import okay.scala3.*

/** The Store capability — a key/value store interface, backend‑agnostic.
  *
  * A small typed CRUD seam: business logic loads, saves, and removes by key
  * without knowing where the values live.
  *
  * @tparam K Key type
  * @tparam V Value type
  *
  * @category Capabilities
  */
enum Store[K, V, A]:
  /** Load the value at a key. */
  case Load[K, V](key: K)              extends Store[K, V, Option[V]]

  /** Save a value at a key. */
  case Save[K, V](key: K, value: V)    extends Store[K, V, Unit]

  /** Remove a key. */
  case Remove[K, V](key: K)            extends Store[K, V, Unit]

object Store:

  /**
   * V occurs in no argument, so the key alone cannot fix it.
   */
  def load[K, V, R[_]](key: K)(using In[[X] =>> Store[K, V, X], R]): Prog[R, Option[V]] =
    Prog.Perform(summon[In[[X] =>> Store[K, V, X], R]].place, Store.Load[K, V](key))

  def save[K, V, R[_]](key: K, value: V)(using In[[X] =>> Store[K, V, X], R]): Prog[R, Unit] =
    Prog.Perform(summon[In[[X] =>> Store[K, V, X], R]].place, Store.Save[K, V](key, value))

  def remove[K, V, R[_]](key: K)(using In[[X] =>> Store[K, V, X], R]): Prog[R, Unit] =
    Prog.Perform(summon[In[[X] =>> Store[K, V, X], R]].place, Store.Remove[K, V](key))

  /** Interpret `Store` by an in-memory `Map`, threaded through a `Cell`,
    * returning the final map alongside the value:
    *
    *     Store.inMemory(Map.empty[String, Int]) {
    *       for
    *         _ <- save("k", 7)
    *         v <- load("k")
    *       yield v
    *     }
    */
  def inMemory[K, V, R[_], Rest[_], A](initial: Map[K, V])(p: Prog[R, A])(
      using Place[[X] =>> Store[K, V, X], R, Rest]
  ): Prog[Rest, (Map[K, V], A)] =
    // Each result has the operation's type X: Load yields Option[V], and Save and Remove yield
    // Unit. Save overwrites an existing key, and removing an absent key leaves the
    // map unchanged. The final map is paired with the value.
    handle(
      p,
      Handler.stateful[[X] =>> Store[K, V, X], Rest, A, (Map[K, V], A), Map[K, V]](
        initial)(
        (m: Map[K, V], a: A) => pure((m, a)))(
        [X] => (op: Store[K, V, X], cell: Cell[Map[K, V]]) =>
          op match
            case Store.Load(key)        => cell.get.get(key)
            case Store.Save(key, value) => cell.set(cell.get.updated(key, value)); ()
            case Store.Remove(key)      => cell.set(cell.get - key);              ()
      )
    )
