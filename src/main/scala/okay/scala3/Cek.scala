package okay.scala3

import scala.annotation.tailrec

/** Implemented with a trampoline
  **/
object Cek {

  type Program[R[_], V] =
    Void[R[Any]] => Prog[R, V]

  /* The current state of the machine */
  case class State[R[_], X, V, Z](
      c: Prog[R, X],
      σ: Frames[R, X, V],
      κ: Levels[R, V, Z]
  )

  /**
   * Pure programs get Escape.pure as the escape hatch at the top level.
   */
  def run[A](p: Prog[Pure, A]): A =
    steps(p, Frames.End(), Levels.Top(Escape.pure))

  def run[P[_], A](p: Prog[P, A], escape: Escape[P]): A =
    steps(p, Frames.End(), Levels.Top(escape))

  @tailrec
  private def inPlace[E[_], R[_], V, Z](
      at: At[E, R, ?],
      κ: Levels[R, V, Z]
  ): Handler[E, ?, ?, ?] | Null =
    // This is only a fast lookup. It returns a handler when one is found without crossing a level
    // that would have to be recorded. Null means "not found here", and out then walks κ again.
    κ match {
      case κ @ Levels.Handled(at2, h, _, _) =>
        at2 match {
          // Generally we could just treat them the same as the general case but this is more efficient
          case at2: Place.Last[?, ?] =>
            at match {
              case _: Place.Last[?, ?] => h.asInstanceOf[Handler[E, ?, ?, ?]]
              // Init steps one level outward. The label is checked again one level up, with no
              // crossing recorded.
              case Place.Init(at)         => inPlace(at.asInstanceOf[At[E, [x] =>> Any, ?]], κ.up.asInstanceOf[Levels[[x] =>> Any, Any, Z]])
              case _                      => inPlaceTaken(at, κ)
            }
          case at2: Place.Only[?] =>
            at match {
              case _: Place.Only[?] => h.asInstanceOf[Handler[E, ?, ?, ?]]
              case _                      => inPlaceTaken(at, κ)
            }
          case _ => inPlaceTaken(at, κ)
        }
      case κ: Levels.Renamed[R, r2, V, w, Z] @unchecked =>
        inPlace(κ.rename(at), κ.up)
      case κ: Levels.Top[?, V] @unchecked => null
    }

  /** The effect we are performing is not at this level, but it might be further out
    */
  @tailrec
  private def inPlaceTaken[E[_], R[_], V, Z](
      at: At[E, R, ?],
      κ: Levels[R, V, Z]
  ): Handler[E, ?, ?, ?] | Null = κ match {
    case κ: Levels.Handled[?, R, rest, V, ?, w, Z] @unchecked =>
      (κ.at.outside(at): @unchecked) match {
        case null => {
          κ.at.take(at) match {
            case _: Taken.Mine[?, ?] => κ.h.asInstanceOf[Handler[E, ?, ?, ?]]
            // Theirs gives null rather than searching further. The handler may still exist further
            // out, and out finds it.
            case _                      => null
          }
        }
        case at: At[E, rest, ?] @unchecked => inPlaceTaken(at, κ.up)
      }
    case κ: Levels.Renamed[R, r2, V, w, Z] @unchecked =>
      inPlaceTaken(κ.rename(at), κ.up)
    case κ: Levels.Top[?, V] @unchecked => null
  }

  /* Handle the program until it raises an unhandled effect */
  @tailrec
  private def steps[R[_], X, V, Z](
      c: Prog[R, X],
      σ: Frames[R, X, V],
      κ: Levels[R, V, Z]
  ): Z =
    // Every branch ends in a tail call to steps. Deep binds and nested handlers therefore run
    // without growing the JVM stack.
    c match {
      case Prog.Value(a) =>
        (σ: @unchecked) match {
          case Frames.Bind(f, σ) => steps(f(a), σ, κ)
          case Frames.Map(f, σ)  => steps(Prog.Value(f(a)), σ, κ)
          // The release runs only when a value flows through. Aborting discards frames through
          // Frames.released instead.
          case Frames.Finally(release, σ) => {
            release()
            steps(c, σ, κ)
          }
          case _: Frames.End[?, ?] => {
            (κ: @unchecked) match {
              // Only the outermost level can end the run, so the value must already be of the
              // final type Z.
              case _: Levels.Top[?, ?] => a.asInstanceOf[Z]
              case κ =>
                val s = leave(a, κ)
                steps(s.c, s.σ, s.κ)
            }
          }
        }

      case Prog.FlatMap(c, f) => steps(c, Frames.Bind(f, σ), κ)
      case Prog.Map(c, f)     => steps(c, Frames.Map(f, σ), κ)
      case Prog.Perform(at, op) =>
        // Tail and Stateful handlers answer in place, with no continuation captured. A Bind on top
        // is applied directly to the answer.
        val h = inPlace(at, κ)
        h match {
          case h: Handler.Tail[e, ?, ?, v] @unchecked => {
            val x = h.answer[X](op.asInstanceOf[e[X]])
            σ match {
              case Frames.Bind(f, σ) => steps(f(x), σ, κ)
              case σ                 => steps(Prog.Value(x), σ, κ)
            }
          }
          case h: Handler.Stateful[e, ?, ?, v, s] @unchecked => {
            val x = h.answer[X](op.asInstanceOf[e[X]], h.cell)
            σ match {
              case Frames.Bind(f, σ) => steps(f(x), σ, κ)
              case σ                 => steps(Prog.Value(x), σ, κ)
            }

          }

          // General and Abort handlers, or a null lookup, need the full walk in out, which records
          // every level crossed.
          case _ =>
            val s = out(at, op, σ, Crossed.Nothing[R, V](), κ)
            steps(s.c, s.σ, s.κ)
        }

      case Prog.Defer(p) => steps(p(), σ, κ)
      case Prog.Resume(inner, crossed, at, h, x) => {
        // The handler's level is rebuilt with the resume site's frames as its outside. The crossed
        // levels are then stacked back on top, so the inner frames see the same levels as when
        // they performed.
        val κ2 = Crossed.put(crossed, Levels.Handled(at, h, σ.asInstanceOf[Frames[R, Any, V]], κ))
        inner match {
          case Frames.Bind(f, inner) => steps(f(x), inner, κ2)
          case inner                 => steps(Prog.Value(x), inner, κ2)
        }
      }

      case c =>
        val s = enter(c, σ, κ)
        steps(s.c, s.σ, s.κ)
    }

  /* We're leaving the scope of a handler that has successfully handled the program */
  private def leave[R[_], V, Z](
      a: V,
      κ: Levels[R, V, Z]
  ): State[?, ?, ?, Z] =
    κ match {
      case l: Levels.Handled[?, R, rest, V, b, w, Z] @unchecked =>
        val prog = l.h match {
          // Leaving a handled scope runs its return clause. A stateful handler also receives the
          // final state of its cell.
          case h: Handler.General[?, ?, V, ?] @unchecked => h.ret(a)
          case h: Handler.Tail[?, ?, V, ?] @unchecked       => h.ret(a)
          case h: Handler.Stateful[?, ?, V, ?, s] @unchecked =>
            h.ret(h.cell.state, a)
          case h: Handler.Abort[?, ?, V, ?] @unchecked => h.ret(a)
        }
        State(
          prog,
          l.outside,
          l.up
        )

      case l: Levels.Renamed[R, r2, V, w, Z] @unchecked =>
        // A rename level has no return clause. The value passes out unchanged.
        State(Prog.Value(a), l.outside, l.up)
    }

  /* We're entering the scope of a handler */
  private def enter[R[_], X, V, Z](
      c: Prog[R, X],
      σ: Frames[R, X, V],
      κ: Levels[R, V, Z]
  ): State[?, ?, ?, Z] = {
    c match {
      case Prog.Handle(prog, at, h) =>
        // Each entry of the scope builds a new handler around a fresh copy of the cell that
        // stateful(init) made; a cell the caller gave, through stateful(cell), is kept as it is.
        val h1 = Handler.fresh(h)
        State(prog, Frames.End(), Levels.Handled(at, h1, σ, κ))

      case Prog.Remap(prog, rename) =>
        State(prog, Frames.End(), Levels.Renamed(rename, σ, κ))

      case Prog.Ensure(p, release) =>
        State(p, Frames.Finally(release, σ), κ)
    }
  }

  /** `op` has not been handled locally and we need to find the relevant outer handler. Evidence of any crossed
    * renames and handlers is recorded. We may never find a handler and it will be up to the escape hatch to deal with
    * it.
    */
  @tailrec
  private def out[E[_], R0[_], X, V0, R[_], V, Z](
      at: At[E, R, ?],
      op: Any,
      inner: Frames[R0, X, V0],
      crossed: Crossed[R0, V0, R, V],
      κ: Levels[R, V, Z]
  ): State[?, ?, ?, Z] =
    κ match {
      case κ: Levels.Handled[?, R, rest, V, b, w, Z] @unchecked =>
        κ.at match {
          // Generally we could just treat them the same as the general case but this is more efficient
          case at2: Place.Last[?, ?] =>
            at match {
              case _: Place.Last[?, ?] => here(κ.asInstanceOf[Levels.Handled[E, R, rest, V, b, w, Z]], op, inner, crossed)
              case Place.Init(at) =>
                // This level is crossed, so it is recorded in crossed. A resumption can then
                // reinstate it.
                out(at.asInstanceOf[At[E, rest, ?]], op, inner, Crossed.Handled(crossed, κ.at, κ.h, κ.outside), κ.up)
              case _ => outTaken(at, op, inner, crossed, κ)
            }
          case _ => outTaken(at, op, inner, crossed, κ)
        }

      case κ: Levels.Renamed[R, r2, V, w, Z] @unchecked =>
        out(κ.rename(at), op, inner, Crossed.Renamed(crossed, κ.rename, κ.outside), κ.up)

      // We've reached the top without finding a handler.
      // The escape hatch tells us what to do.
      case κ: Levels.Top[p, V] @unchecked => throw κ.escape(at.asInstanceOf[At[E, p, ?]], op.asInstanceOf[E[Any]])
    }

  @tailrec
  private def outTaken[E[_], R0[_], X, V0, R[_], V, Z](
      at: At[E, R, ?],
      op: Any,
      inner: Frames[R0, X, V0],
      crossed: Crossed[R0, V0, R, V],
      κ: Levels[R, V, Z]
  ): State[?, ?, ?, Z] =
    κ match {
      case κ: Levels.Handled[?, R, rest, V, b, w, Z] @unchecked =>
        (κ.at.outside(at): @unchecked) match {
          case null => {
            κ.at.take(at) match {
              case _: Taken.Mine[?, ?] => here(κ.asInstanceOf[Levels.Handled[E, R, rest, V, b, w, Z]], op, inner, crossed)
              case t: Taken.Theirs[?, ?, ?] =>
                outTaken(t.at.asInstanceOf[At[E, rest, ?]], op, inner, Crossed.Handled(crossed, κ.at, κ.h, κ.outside), κ.up)
            }
          }
          case at: At[E, rest, ?] @unchecked =>
            outTaken(
              at,
              op,
              inner,
              Crossed.Handled(crossed, κ.at, κ.h, κ.outside),
              κ.up
            )
        }
      case κ: Levels.Renamed[R, r2, V, w, Z] @unchecked =>
        outTaken(
          κ.rename(at),
          op,
          inner,
          Crossed.Renamed(crossed, κ.rename, κ.outside),
          κ.up
        )

      // We've reached the top without finding a handler.
      // The escape hatch tells us what to do.
      case κ: Levels.Top[p, V] @unchecked => throw κ.escape(at.asInstanceOf[At[E, p, ?]], op.asInstanceOf[E[Any]])
    }

  /** We've found the handler that can deal with the effect from inside the program.
    */
  private def here[E[_], R0[_], X, V0, R[_], Rest[_], A, B, W, Z](
      κ: Levels.Handled[E, R, Rest, A, B, W, Z],
      op: Any,
      inner: Frames[R0, X, V0],
      crossed: Crossed[R0, V0, R, A]
  ): State[?, ?, ?, Z] =
    κ.h match {
      case h: Handler.General[E, Rest, A, B] @unchecked => {
        val op1 = op.asInstanceOf[E[X]]
        val prog: Prog[Rest, B] =
          // The handler's program runs outside its own level. Calling the continuation produces a
          // Resume, which reinstalls the level and the crossed levels.
          h.op[X](op1, x => Prog.Resume(inner, crossed, κ.at, h, x))
        State(prog, κ.outside, κ.up)
      }
      case h: Handler.Abort[E, Rest, A, B] @unchecked => {
        // Abort drops the captured frames and crossed levels. Their pending releases run first.
        Frames.released(inner.asInstanceOf[Frames[Rest, ?, ?]])
        Crossed.released(crossed)
        State(
          h.abort[X](op.asInstanceOf[E[X]]),
          κ.outside,
          κ.up
        )
      }

      case h: Handler.Tail[E, Rest, A, B] @unchecked =>
        val x = h.answer[X](op.asInstanceOf[E[X]])
        State(
          Prog.Value(x),
          inner,
          Crossed.put(crossed, κ)
        )
      case h: Handler.Stateful[E, Rest, A, B, s] @unchecked =>
        val x = h.answer[X](op.asInstanceOf[E[X]], h.cell)
        State(
          Prog.Value(x),
          inner,
          Crossed.put(crossed, κ)
        )
    }

}
