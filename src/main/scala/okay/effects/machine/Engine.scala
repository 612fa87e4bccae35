package okay.effects.machine

import okay.effects.Places.Place
import okay.effects.Places.Place.*
import okay.effects.Places.toEnd
import okay.effects.Places.{Renaming, Taken}
import okay.effects.Void
import okay.effects.*

import scala.annotation.tailrec

/**
 * The machine's program representation, internal execution state, and
 * entry point — private to the engine.
 */
private[machine] object Engine:
  type PureRow[X] = Void[X]

  // Shift a program open at row R through the placement `at` (which yields Rest + E),
  // re-rooting it at E. This is `Prog.Remap(p, toEnd(at))`, the mechanism behind `split`.
  inline def moved[E[_], R[_], Rest[_], A](at: Place[E, R, Rest], p: Prog[R, A]): Prog[Rest + E, A] =
    Prog.Remap(p, toEnd(at))

  /** The machine's programs: values, binds, operations, handler installs, remaps and resumptions. */
  enum Prog[R[_], +A]:
    case Done[R[_], A](a: A) extends Prog[R, A]
    case Bind[R[_], X, A](p: Prog[R, X], f: X => Prog[R, A]) extends Prog[R, A]
    case Mapping[R[_], X, A](p: Prog[R, X], f: X => A) extends Prog[R, A]
    case Delay[R[_], A](p: () => Prog[R, A]) extends Prog[R, A]
    case Perf[R[_], E[_], X](at: Place[E, R, ?], op: E[X]) extends Prog[R, X]
    case Handle[E[_], R[_], Rest[_], A, B](p: Prog[R, A], at: Place[E, R, Rest], lv: Level[E, Rest, A, B])
      extends Prog[Rest, B]
    case Remap[R1[_], R2[_], A](p: Prog[R1, A], rename: Renaming[R1, R2]) extends Prog[R2, A]
    case Resume[Rest[_], X, B, R0[_], V0, E[_], R[_], A](
        inner: Frames[R0, X, V0],
        pre: Prefix[R0, V0, R, A],
        at: Place[E, R, Rest],
        lv: Level[E, Rest, A, B],
        x: X
    ) extends Prog[Rest, B]

  /** Explicit continuation: a program awaiting a value. The machine's frames. */
  enum Frames[R[_], -X, +V]:
    case End[R[_], V]() extends Frames[R, V, V]
    case Then[R[_], X, Y, V](f: X => Prog[R, Y], rest: Frames[R, Y, V]) extends Frames[R, X, V]
    case Mapped[R[_], X, Y, V](f: X => Y, rest: Frames[R, Y, V]) extends Frames[R, X, V]

  /**
   * A handler plus its effect set, by clause kind. `General` and `StateK` may capture a
   * continuation; `Tail` and `State` answer in place; `Abort` never resumes.
   */
  enum Level[E[_], T[_], A, B]:
    case General[E[_], T[_], A, B](h: Clauses[E, A, Prog[T, B]]) extends Level[E, T, A, B]
    case StateK[E[_], T[_], A, B, S](h: StatefulClauses[E, S, A, Prog[T, B]], state: S)
      extends Level[E, T, A, B]
    case Abort[E[_], T[_], A, B](h: AbortClauses[E, A, Prog[T, B]]) extends Level[E, T, A, B]
    case Tail[E[_], T[_], A, B](h: TailClauses[E, A, Prog[T, B]]) extends Level[E, T, A, B]
    case State[E[_], T[_], A, B, S](h: StatefulTailClauses[E, S, A, Prog[T, B]], cell: Cell.Var[S])
      extends Level[E, T, A, B]

  /** Give a `State` level a fresh cell, so each installation has its own state. */
  inline def fresh[E[_], T[_], A, B](lv: Level[E, T, A, B]): Level[E, T, A, B] = lv match
    // The new cell starts from the old cell's current value. Handle always installs through fresh,
    // so the cell built by handle() is never written. Running the same Handle again therefore
    // starts from s0.
    case Level.State(h, cell) => Level.State(h, new Cell.Var(cell.state))
    case other => other

  /** Run the level's return clause on `a`, by handler kind. */
  inline def ret[E[_], T[_], A, B](lv: Level[E, T, A, B], a: A): Prog[T, B] = lv match
    case Level.General(h)     => h.ret(a)
    case Level.StateK(h, s)   => h.ret(s, a)
    case Level.Tail(h)        => h.ret(a)
    case Level.State(h, cell) => h.ret(cell.state, a)
    case Level.Abort(h)       => h.ret(a)

  /** The handler layers below the current frame — the spine. */
  enum Meta[R[_], V, Z]:
    case Top[Z]() extends Meta[PureRow, Z, Z]
    case Handler[E[_], R[_], Rest[_], A, B, W, Z](
        at: Place[E, R, Rest],
        lv: Level[E, Rest, A, B],
        outside: Frames[Rest, B, W],
        m: Meta[Rest, W, Z]
    ) extends Meta[R, A, Z]
    case Remapped[R1[_], R2[_], A, W, Z](
        rename: Renaming[R1, R2],
        outside: Frames[R2, A, W],
        m: Meta[R2, W, Z]
    ) extends Meta[R1, A, Z]

  /**
   * A captured slice of the spine, held for re-entry by a resumption. Realised by [[put]].
   */
  enum Prefix[RIn[_], VIn, ROut[_], VOut]:
    case Empty[R[_], V]() extends Prefix[R, V, R, V]
    case Handler[RIn[_], VIn, E[_], R[_], Rest[_], A, B, W](
        inner: Prefix[RIn, VIn, R, A],
        at: Place[E, R, Rest],
        lv: Level[E, Rest, A, B],
        outside: Frames[Rest, B, W]
    ) extends Prefix[RIn, VIn, Rest, W]
    case Remapped[RIn[_], VIn, R1[_], R2[_], A, W](
        inner: Prefix[RIn, VIn, R1, A],
        rename: Renaming[R1, R2],
        outside: Frames[R2, A, W]
    ) extends Prefix[RIn, VIn, R2, W]

  /** Absorb a [[Prefix]] into the spine. Its handlers re-install fresh (see [[fresh]]). Tail. */
  @tailrec def put[RIn[_], VIn, ROut[_], VOut, Z](
      pre: Prefix[RIn, VIn, ROut, VOut],
      m: Meta[ROut, VOut, Z]
  ): Meta[RIn, VIn, Z] = pre match
    case Prefix.Empty() => m
    case Prefix.Handler(inner, at, lv, outside) =>
      // The outermost captured layer goes onto m first and the innermost goes on last. This
      // restores the order the layers had when captured. fresh gives every re-entry its own State
      // cells, so resuming twice never shares a cell.
      put(inner, Meta.Handler(at, fresh(lv), outside, m))
    case Prefix.Remapped(inner, rename, outside) =>
      put(inner, Meta.Remapped(rename, outside, m))

  /** The machine state: program under the frame, frame, and the rest of the spine. */
  final case class Go[R[_], X, V, Z](c: Prog[R, X], fs: Frames[R, X, V], m: Meta[R, V, Z])

  /** Find the level handling place `at`, or null if none does. Tail-recursive. */
  @tailrec private def found[E[_], R[_], V, Z](
      at: Place[E, R, _],
      m: Meta[R, V, Z]
  ): Level[E, _, _, _] | Null = m match
    case Meta.Handler(lAt, lv, _, lm) =>
      // For a level installed at Last, the place is read structurally. Last is this level, Init
      // steps one layer out, and Absurd names no effect.
      if lAt.isInstanceOf[Last[?, ?]] then
        at match
          case Last() => lv.asInstanceOf[Level[E, ?, ?, ?]]
          case Init(s) => found(s.asInstanceOf[Place[E, [x] =>> Any, ?]], lm.asInstanceOf[Meta[[x] =>> Any, Any, Z]])
          case Absurd() => null
      else
        Places.take(lAt, at) match
          case Taken.Mine()           => lv
          case Taken.Theirs(t)        => found(t, lm)
    // The place is named in the inner row. It is translated through the renaming before looking in
    // the outer spine.
    case Meta.Remapped(rename, _, lm) => found(rename(at), lm)
    case Meta.Top() => null

  // Run the machine: the hot cases step inline, the rest go through `cold`.
  @tailrec private def loop[R[_], X, V, Z](c: Prog[R, X], fs: Frames[R, X, V], m: Meta[R, V, Z]): Z =
    c match
      case Prog.Done(a) => fs match
        case fr: Frames.Then[R, X, y, V] => loop(fr.f(a), fr.rest, m)
        case fr: Frames.Mapped[R, X, y, V] => loop(Prog.Done(fr.f(a)), fr.rest, m)
        // Reaching the End frame with only Top left is the machine's single exit. The cast holds
        // because Top[Z] fixes V = Z.
        case Frames.End() if m.isInstanceOf[Meta.Top[?]] => a.asInstanceOf[Z]
        // End with a Handler or Remapped layer still on the spine: cold pops that layer and loop
        // carries on.
        case _ => val g = cold(c, fs, m); loop(g.c, g.fs, g.m) // delimited exit

      case op: Prog.Bind[R, x, X] => loop(op.p, Frames.Then(op.f, fs), m)
      case op: Prog.Mapping[R, x, X] => loop(op.p, Frames.Mapped(op.f, fs), m)

      // The inline tail-resumptive fast path. A `Tail`/`State` handler answers in place, so no
      // continuation is captured; the value goes straight to the next frame (no `walk`, no
      // `Prefix`, no `Meta` rebuild). Any other level, or none (`found` gives null), goes to `walk`.
      case op: Prog.Perf[R, e, X] =>
        // found gives null when no level matches. Null matches none of the type patterns below, so
        // it falls to the last case and goes to walk.
        found(op.at, m).asInstanceOf[Level[e, ?, ?, ?]] match
          case h: Level.Tail[?, ?, ?, ?] =>
            val th = h.h.asInstanceOf[TailClauses[e, Any, Any]]
            val v = th.answer[X](op.op)
            fs match
              case fr: Frames.Then[R, X, y, V] => loop(fr.f(v), fr.rest, m)
              // A Mapped or End frame is not applied here. The answer is wrapped in Done so the
              // Done case handles it.
              case _                           => loop(Prog.Done(v), fs, m)
          case h: Level.State[?, ?, ?, ?, ?] =>
            val th = h.h.asInstanceOf[StatefulTailClauses[e, Any, Any, Any]]
            val cell = h.cell.asInstanceOf[Cell.Var[Any]]
            val v = th.answer[X](cell, op.op)
            fs match
              case fr: Frames.Then[R, X, y, V] => loop(fr.f(v), fr.rest, m)
              case _                           => loop(Prog.Done(v), fs, m)
          case _ => val g = walk(op.at, op.op, fs, Prefix.Empty[R, V](), m); loop(g.c, g.fs, g.m)

      // The thunk runs each time this node is stepped. A program that is run again rebuilds its
      // body.
      case d: Prog.Delay[R, X] @unchecked => loop(d.p(), fs, m)

      // Re-entry needs `put`; do it inline (loop continues into the re-entry body).
      case re: Prog.Resume[R, x, X, r0, v0, e, rr, a] @unchecked =>
        // The handling level goes back on with the frames current at the resume point as its
        // outside. The captured layers are then stacked above it, so the handler's result flows
        // back to whoever called the resumption.
        val m2 = put(re.pre, Meta.Handler(re.at, re.lv, fs, m))
        re.inner match
          case fr: Frames.Then[r0, x, y, v0] @unchecked => loop(fr.f(re.x), fr.rest, m2)
          case _ => loop(Prog.Done(re.x), re.inner, m2)

      case _ => val g = cold(c, fs, m); loop(g.c, g.fs, g.m)

  // One step for the cases `loop` leaves out: handler returns, installs, remaps, resumes
  // and operations. `loop` continues from the returned state.
  private def cold[R[_], X, V, Z](c: Prog[R, X], fs: Frames[R, X, V], m: Meta[R, V, Z]): Go[_, _, _, Z] =
    c match
      case Prog.Done(a) => fs match
        case fr: Frames.Then[R, X, y, V] => Go(fr.f(a), fr.rest, m)
        case fr: Frames.Mapped[R, X, y, V] => Go(Prog.Done(fr.f(a)), fr.rest, m)
        case Frames.End() => m match
          case mh: Meta.Handler[o, R, rest, V, b, w, Z] @unchecked =>
            Go(ret(mh.lv, a), mh.outside, mh.m)
          case mr: Meta.Remapped[R, r2, V, w, Z] @unchecked => Go(Prog.Done(a), mr.outside, mr.m)
          case Meta.Top() => Go(c, fs, m) // delimited exit; loop's Top case returns a

      case inst: Prog.Handle[e, r, R, b, X] @unchecked =>
        // The body runs with an empty frame stack. Its return reaches the End case in cold, which
        // applies the level's return clause and continues with fs.
        Go(inst.p, Frames.End[r, b](), Meta.Handler(inst.at, fresh(inst.lv), fs, m))

      case rm: Prog.Remap[r1, R, X] @unchecked =>
        // The End frame marks where the renamed program finishes. Reaching it pops the Remapped
        // layer and resumes the outer frames with the value unchanged.
        Go(rm.p, Frames.End[r1, X](), Meta.Remapped(rm.rename, fs, m))

      case re: Prog.Resume[R, x, X, r0, v0, e, rr, a] @unchecked =>
        Go(Prog.Done(re.x), re.inner, put(re.pre, Meta.Handler(re.at, re.lv, fs, m)))

      case op: Prog.Perf[R, e, X] => walk(op.at, op.op, fs, Prefix.Empty[R, V](), m)
      case op: Prog.Bind[R, x, X] => Go(op.p, Frames.Then(op.f, fs), m)
      case op: Prog.Mapping[R, x, X] => Go(op.p, Frames.Mapped(op.f, fs), m)
      case d: Prog.Delay[R, X] @unchecked => Go(d.p(), fs, m)

  // Operation not in the current frame: scan the spine outward for the handler, collecting
  // the layers crossed into `pre`. Tail-recursive.
  @tailrec private def walk[E[_], R0[_], X, V0, R[_], V, Z](
      at: Place[E, R, _],
      op: E[X],
      inner: Frames[R0, X, V0],
      pre: Prefix[R0, V0, R, V],
      m: Meta[R, V, Z]
  ): Go[_, _, _, Z] = m match
    case l: Meta.Handler[o, R, rest, V, b, w, Z] @unchecked =>
      if l.at.isInstanceOf[Last[?, ?]] then
        at match
          case Last() => here(l.asInstanceOf[Meta.Handler[E, R, rest, V, b, w, Z]], op, inner, pre)
          case Init(s) =>
            walk(
              s.asInstanceOf[Place[E, rest, ?]],
              op,
              inner,
              Prefix.Handler(pre, l.at, fresh(l.lv), l.outside),
              l.m
            )
          case Absurd() =>
            throw op.asInstanceOf[Void[X]].absurd
      else
        Places.take(l.at, at) match
          case Taken.Mine() => here(l, op, inner, pre)
          case Taken.Theirs(t) =>
            walk(
              t.asInstanceOf[Place[E, rest, ?]],
              op,
              inner,
              Prefix.Handler(pre, l.at, fresh(l.lv), l.outside),
              l.m
            )
    case mr: Meta.Remapped[R, r2, V, w, Z] @unchecked =>
      walk(
        mr.rename(at),
        op,
        inner,
        Prefix.Remapped(pre, mr.rename, mr.outside),
        mr.m
      )
    case Meta.Top() =>
      // Unreachable for a well-typed program (static effect rows guarantee a handler in
      // scope); Void's absurd can't be witnessed.
      at match
        case Only() => throw op.asInstanceOf[Void[X]].absurd
        case Absurd() => throw op.asInstanceOf[Void[X]].absurd

  // Apply the found handler `l` to `op`; resumptions re-enter through `Prog.Resume`.
  private def here[E[_], R0[_], X, V0, R[_], Rest[_], A, B, W, Z](
      l: Meta.Handler[E, R, Rest, A, B, W, Z],
      op: E[X],
      inner: Frames[R0, X, V0],
      pre: Prefix[R0, V0, R, A]
  ): Go[_, _, _, Z] = l.lv match
    case g: Level.General[E, Rest, A, B] @unchecked =>
      Go(
        g.h.op(op, { (x: X) =>
          // Each call of this closure builds its own Resume from the same captured inner frames
          // and prefix, so the continuation can be resumed more than once.
          Prog.Resume(inner, pre, l.at, g, x)
        }),
        l.outside,
        l.m
      )
    case gk: Level.StateK[E, Rest, A, B, s] @unchecked =>
      Go(
        gk.h.op(
          gk.state,
          op,
          { (x: X, s1: s) =>
            // Reuse the level when the state is unchanged
            val lv2: Level[E, Rest, A, B] =
              // Only reference identity is checked. A new state that is equal but not identical
              // still allocates a new level, with the same behaviour.
              if s1.asInstanceOf[AnyRef] eq gk.state.asInstanceOf[AnyRef] then gk
              else Level.StateK(gk.h, s1)
            Prog.Resume(inner, pre, l.at, lv2, x)
          }
        ),
        l.outside,
        l.m
      )
    // The captured frames and prefix are dropped. The abort result goes straight to the frames
    // outside the handler.
    case ab: Level.Abort[E, Rest, A, B] @unchecked => Go(ab.h.abort(op), l.outside, l.m)
    case t: Level.Tail[E, Rest, A, B] @unchecked =>
      val v = t.h.answer(op)
      // l itself, with its unchanged level and outside frames, stays on the spine under the
      // restored prefix. The answer continues in the inner frames.
      Go(Prog.Done(v), inner, put(pre, l))
    case st: Level.State[E, Rest, A, B, s] @unchecked =>
      val v = st.h.answer(st.cell, op)
      Go(Prog.Done(v), inner, put(pre, l))

  inline def run[A](p: Prog[PureRow, A]): A =
    // End with Top is the pair that loop's exit case recognises.
    loop(p, Frames.End[PureRow, A](), Meta.Top[A]())

/**
 * The explicit-machine [[Runner]].
 */
private[machine] class Engine extends Runner:
  import Engine.Prog

  // Bind the abstract carrier and evidence types to the machine's representation.
  type ![+A, R[_]] = Engine.Prog[R, A]
  type Split[E[_], R[_], Rest[_]] = Place[E, R, Rest]
  type In[E[_], R[_]] = Place[E, R, ?]
  type Sub[R[_], S[_]] = Renaming[R, S]

  /**
   * Derivation example: for row R + B + C and effect B, splitInit over splitLast gives
   * Init(Last()), and Rest is R + C.
   */
  implicit def splitOne[E[_]]: Split[E, E, Pure] = Places.Place.Only[E]()
  implicit def splitLast[R[_], E[_]]: Split[E, R + E, R] = Places.Place.Last()
  implicit def splitInit[E[_], R[_], G[_], Rest[_]](implicit
      s: Split[E, R, Rest]
  ): Split[E, R + G, Rest + G] = Places.Place.Init(s)

  implicit def subPure[S[_]]: Sub[Pure, S] = Places.subPure[S]
  implicit def subOne[E[_], S[_]](implicit e: In[E, S]): Sub[E, S] = Places.subOne(e)
  implicit def subMore[R[_], E[_], S[_]](implicit
      r: Sub[R, S],
      e: In[E, S]
  ): Sub[R + E, S] = Places.subMore(r, e)

  def pure[A, R[_]](a: A): Prog[R, A] = Engine.Prog.Done(a)

  def flatMap[A, B, R[_]](p: Prog[R, A])(f: A => Prog[R, B]): Prog[R, B] =
    Engine.Prog.Bind(p, f)

  override def map[A, B, R[_]](p: Prog[R, A])(f: A => B): Prog[R, B] =
    Engine.Prog.Mapping(p, f)

  /**
   * p is by-name, so it is evaluated only when the machine reaches this node, and again on every
   * re-run.
   */
  def delay[A, R[_]](p: => Prog[R, A]): Prog[R, A] = Engine.Prog.Delay(() => p)

  override def perform[E[_], R[_], X](op: E[X])(implicit in: In[E, R]): Prog[R, X] =
    Engine.Prog.Perf(in, op)

  def split[E[_], R[_], Rest[_], A](p: Prog[R, A])(implicit
      s: Split[E, R, Rest]
  ): Prog[Rest + E, A] = s match
    // With a Last place, R is already Rest + E, so no Remap layer is needed. This saves a spine
    // layer per split.
    case _: Place.Last[?, ?] => p.asInstanceOf[Prog[Rest + E, A]]
    case _                   => Engine.moved(s, p)

  def embed[R[_], S[_], A](p: Prog[R, A])(implicit s: Sub[R, S]): Prog[S, A] =
    Engine.Prog.Remap(p, s)

  protected[effects] def interposed[E[_], R[_], A](p: Prog[R, A])(implicit
      in: In[E, R]
  ): Prog[R + E, A] =
    Engine.Prog.Remap(p, Places.interposing(in))

  def handleLast[E[_], R[_], A, B](p: Prog[R + E, A], h: Handler[E, R, A, B]): Prog[R, B] =
    Engine.Prog.Handle(p, Places.Place.Last[R, E](), Engine.Level.General(h))

  override def handleLast[E[_], R[_], A, B](
      p: Prog[R + E, A],
      h: TailHandler[E, R, A, B]
  ): Prog[R, B] =
    Engine.Prog.Handle(p, Places.Place.Last[R, E](), Engine.Level.Tail(h))

  override def handleLast[E[_], R[_], A, B](
      p: Prog[R + E, A],
      h: AbortHandler[E, R, A, B]
  ): Prog[R, B] =
    Engine.Prog.Handle(p, Places.Place.Last[R, E](), Engine.Level.Abort(h))

  override def handleLast[E[_], S, R[_], A, B](
      p: Prog[R + E, A],
      s0: S,
      h: StatefulTailHandler[E, S, R, A, B]
  ): Prog[R, B] =
    Engine.Prog.Handle(p, Places.Place.Last[R, E](), Engine.Level.State(h, new Cell.Var(s0)))

  override def handleLast[E[_], S, R[_], A, B](
      p: Prog[R + E, A],
      s0: S,
      h: StatefulHandler[E, S, R, A, B]
  ): Prog[R, B] =
    Engine.Prog.Handle(p, Places.Place.Last[R, E](), Engine.Level.StateK(h, s0))

  override def handle[E[_], R[_], Rest[_], A, B](p: Prog[R, A], h: Handler[E, Rest, A, B])(implicit
      s: Split[E, R, Rest]
  ): Prog[Rest, B] =
    Engine.Prog.Handle(p, s, Engine.Level.General(h))

  override def handle[E[_], R[_], Rest[_], A, B](
      p: Prog[R, A],
      h: TailHandler[E, Rest, A, B]
  )(
      implicit s: Split[E, R, Rest]
  ): Prog[Rest, B] =
    Engine.Prog.Handle(p, s, Engine.Level.Tail(h))

  override def handle[E[_], R[_], Rest[_], A, B](
      p: Prog[R, A],
      h: AbortHandler[E, Rest, A, B]
  )(
      implicit s: Split[E, R, Rest]
  ): Prog[Rest, B] =
    Engine.Prog.Handle(p, s, Engine.Level.Abort(h))

  override def handle[E[_], S, R[_], Rest[_], A, B](
      p: Prog[R, A],
      s0: S,
      h: StatefulTailHandler[E, S, Rest, A, B]
  )(
      implicit s: Split[E, R, Rest]
  ): Prog[Rest, B] =
    Engine.Prog.Handle(p, s, Engine.Level.State(h, new Cell.Var(s0)))

  override def handle[E[_], S, R[_], Rest[_], A, B](
      p: Prog[R, A],
      s0: S,
      h: StatefulHandler[E, S, Rest, A, B]
  )(
      implicit s: Split[E, R, Rest]
  ): Prog[Rest, B] =
    Engine.Prog.Handle(p, s, Engine.Level.StateK(h, s0))

  def run[A](p: Prog[Engine.PureRow, A]): A = Engine.run(p)
