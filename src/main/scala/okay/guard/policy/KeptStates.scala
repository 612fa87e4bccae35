package okay.guard.policy

import okay.guard.Keeping
import okay.policy.*
import okay.effects.json.*
import okay.scala3.*

import scala.util.Try

/**
 * Current state values backed by a Keeping. Loads once on start and saves
 * after each change; the `window` fixes when a value counts as expired.
 */
final class KeptStates(
  checked: Checked,
  now: () => Long,
  kept: Option[(Keeping, String)] = None
):
  import KeptStates.*
  private val values = scala.collection.mutable.Map[FactRef, (Value, Long)]()

  kept.foreach((k, key) => k.read(key).foreach(restore))

  def get(ref: FactRef): Value =
    val sig = checked.states(ref.name)
    values.get(ref) match
      // A stored value counts only while its window start equals the current one; states without a
      // window never expire.
      case Some((v, since)) if sig.window.forall(w => window(w, now()) == since) => v
      case _ => sig.init

  private def set(ref: FactRef, v: Value): Unit =
    // States without a window store 0 as their start.
    values(ref) = (v, checked.states(ref.name).window.fold(0L)(window(_, now())))

  /**
   * Start of the window holding t, e.g. t=12500, w=5000 gives 10000; floorMod also rounds negative
   * t down.
   */
  private def window(w: Window, t: Long): Long = t - Math.floorMod(t, w.millis)

  def change(c: StateChange): Unit = synchronized {
    // An expired value reads as init here, so Add or Sub on it starts again from init.
    val old = get(c.ref)
    set(c.ref, c.change match
      case Change.Set => c.value
      case Change.Add => Eval.plus(old, c.value)
      case Change.Sub => Eval.minus(old, c.value))
    // The whole map is written after every change, not only the changed entry.
    save()
  }

  def handler[R[_], Rest[_], A](p: Prog[R, A])(using Place[States, R, Rest]): Prog[Rest, A] =
    import States.*
    handle(p, Handler.tail[States, Rest, A, A](a => pure(a))([B] => (op: States[B]) => op match {
      case Read(refs) => KeptStates.this.synchronized(refs.map(r => r -> get(r)).toMap)
      case Update(changes) => changes.foreach(change)
    }))

  /** All stored values with the start of their window, as JSON. */
  def json: Json =
    Json.Arr(values.toVector.map((r, c) => Json.obj(
      "name" -> Json.Str(r.name),
      "args" -> Json.Arr(r.args.toVector.map(value)),
      "value" -> value(c._1),
      "since" -> Json.Num(BigDecimal(c._2)))))

  private def save(): Unit = kept.foreach: (k, key) =>
    k.write(key, Json.print(json))

  /**
   * Adopt JSON produced by `json`. Declared states only, arguments that all
   * read, value of the declared family; entries that do not fit are dropped.
   * A window that changed since saving makes the entry count as expired on read.
   */
  def restore(text: String): Unit =
    def at(json: Json, k: String): Option[Json] = json match
      case o: Json.Obj => o.get(k)
      case _ => None
    Descent.parse(text).toOption.foreach:
      case Json.Arr(xs) =>
        for
          x <- xs
          Json.Str(name) <- at(x, "name")
          sig <- checked.states.get(name)
          Json.Arr(args) <- at(x, "args")
          as = args.toList.flatMap(read)
          // Drops the entry if any argument fails to read.
          if as.size == args.size
          v <- at(x, "value").flatMap(read)
          // The value must have the same case class as the declared init.
          if v.getClass == sig.init.getClass
          Json.Num(since) <- at(x, "since")
        do values(FactRef(name, as)) = (v, since.toLong)
      case _ => ()

object KeptStates:
  def value(v: Value): Json = v match
    // Numbers go as strings to keep their full precision.
    case Value.I(n) => Json.obj("i" -> Json.Str(n.toString))
    case Value.D(d) => Json.obj("d" -> Json.Str(d.bigDecimal.toPlainString))
    case Value.T(s) => Json.obj("t" -> Json.Str(s))
    case Value.E(sort, name) => Json.obj("e" -> Json.Str(sort), "name" -> Json.Str(name))

  def read(j: Json): Option[Value] = j match
    case o: Json.Obj =>
      val m = o.fields.toMap
      // Keys are tried in the order i, d, t, e.
      if m.contains("i") then m("i") match
        case Json.Str(s) => Try(Value.I(BigInt(s))).toOption
        case _ => None
      else if m.contains("d") then m("d") match
        case Json.Str(s) => Try(Value.D(BigDecimal(s))).toOption
        case _ => None
      else if m.contains("t") then m("t") match
        case Json.Str(s) => Some(Value.T(s))
        case _ => None
      else if m.contains("e") then (m("e"), m.get("name")) match
        case (Json.Str(sort), Some(Json.Str(name))) => Some(Value.E(sort, name))
        case _ => None
      else None
    case _ => None
