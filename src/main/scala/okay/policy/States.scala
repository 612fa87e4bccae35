package okay.policy


import scala.collection.mutable

import okay.scala3.*

import Eval.*

enum States[A]:
  case Read(refs: List[FactRef]) extends States[Map[FactRef, Value]]
  case Update(changes: List[StateChange]) extends States[Unit]

object States:
  /** an in-memory `States` handler: current values keyed by ref, lazily reset to the
    * declared `init` when a ref is first read in a new window - time passing needs no
    * event to replay it. Updates read and write under one monitor. */
  class Memory(checked: Checked, now: () => Long = () => System.currentTimeMillis):
    /**
     * Each value is stored with the start of the window it was written in, or 0 when untimed.
     */
    private val values = mutable.Map.empty[FactRef, (Value, Long)]

    def get(ref: FactRef, at: Long = now()): Value =
      val sig = checked.states(ref.name)
      values.get(ref) match
        // A value counts only while `at` falls in the window it was written in.
        case Some((v, since)) if sig.window.forall(w => window(w, at) == since) => v // still current
        case _ => sig.init // never read, or its window passed: a fresh start at init

    def set(ref: FactRef, v: Value, at: Long = now()): Unit =
      // an untimed fact has no window and never resets
      values(ref) = (v, checked.states(ref.name).window.fold(0L)(window(_, at)))

    /**
     * Floors to the window start: w of 60000 and t of 125000 give 120000.
     */
    private def window(w: Window, t: Long) = t - Math.floorMod(t, w.millis)

    /**
     * The read and the write sit under one monitor, so two concurrent Adds cannot lose an update,
     * and at one time, so an Add at a window's edge reads and stamps the same window.
     */
    def change(c: StateChange): Unit = synchronized:
      val at = now()
      val old = get(c.ref, at)
      set(c.ref, c.change match
        case Change.Set => c.value
        case Change.Add => plus(old, c.value)
        case Change.Sub => minus(old, c.value))

    def handler[R[_], Rest[_], A](p: Prog[R, A])(using Place[States, R, Rest]): Prog[Rest, A] =
      handle(p, Handler.tail[States, Rest, A, A](pure):
        [B] => (op: States[B]) => op match
          // Reads take the same monitor, so a batch never interleaves with a change.
          case States.Read(refs) => Memory.this.synchronized(refs.map(r => r -> get(r)).toMap)
          case States.Update(changes) => changes.foreach(change))

  def read[R[_]](refs: List[FactRef])(using In[States, R]): Prog[R, Map[FactRef, Value]] =
    // An empty request never reaches a handler.
    if refs.isEmpty then pure(Map.empty) else perform[States](States.Read(refs))
  def update[R[_]](changes: List[StateChange])(using In[States, R]): Prog[R, Unit] =
    if changes.isEmpty then unit else perform[States](States.Update(changes))
