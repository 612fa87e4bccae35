/*
 * Standard effects are defined here (state, environment, output log, typed failure, early exit and
 * emitted values), each as an enum of operations. Smart constructors perform an operation at the
 * place named by the `In` evidence, and `run`-style handlers remove the effect from row `R` via
 * `Split`, leaving `Rest`. Derived operations such as `local`, `listen` and `censor` handle a
 * subprogram locally and lift the result back into `R` with `into`, which needs `Sub[Rest, R]`.
 * Handlers come in four forms: stateful with a `Cell`, tail, abort (no continuation given) and
 * general (explicit continuation).
 */
package okay.scala3.std

import okay.scala3.*

enum State[S, X]:
  case Get[S]() extends State[S, S]
  case Put[S](s: S) extends State[S, Unit]

object State:
  def get[S, R[_]](using In[State % S, R]): S ! R =
    Prog.Perform(summon[In[State % S, R]].place, Get[S]())

  def put[S, R[_]](s: S)(using In[State % S, R]): Unit ! R =
    Prog.Perform(summon[In[State % S, R]].place, Put(s))

  def modify[S, R[_]](f: S => S)(using In[State % S, R]): Unit ! R =
    get[S, R].flatMap(s => put(f(s)))

  def gets[S, A, R[_]](f: S => A)(using In[State % S, R]): A ! R =
    get[S, R].map(f)

  def run[S, R[_], Rest[_], A](init: S)(p: A ! R)(using
      Split[State % S, R, Rest]
  ): (S, A) ! Rest =
    // `Get` answers with the cell's current value and `Put` overwrites it; `ret` pairs the final
    // state with the result. For example, init 0, then put(5), then returning "x" gives (5, "x").
    handle(
      p,
      Handler.stateful[State % S, Rest, A, (S, A), S](init)(
        ret = (s: S, a: A) => pure((s, a))
      ) { [x] =>
        (op: State[S, x], cell: Cell[S]) =>
          op match
            case State.Get()  => cell.get
            case State.Put(s) => cell.set(s)
      }
    )

enum Reader[E, X]:
  case Ask[E]() extends Reader[E, E]

object Reader:
  def ask[E, R[_]](using In[Reader % E, R]): E ! R =
    Prog.Perform(summon[In[Reader % E, R]].place, Ask[E]())

  def run[E, R[_], Rest[_], A](env: E)(p: A ! R)(using
      Split[Reader % E, R, Rest]
  ): A ! Rest =
    handle(
      p,
      Handler.tail[Reader % E, Rest, A, A](pure) {
        [x] =>
          (op: Reader[E, x]) =>
            op match
              case Reader.Ask() => env
      }
    )

  def local[E, R[_], Rest[_], A](
      f: E => E
  )(p: A ! R)(using Split[Reader % E, R, Rest], Sub[Rest, R]): A ! R =
    // The outer environment is read at the place the `Split` identifies. `p` runs with the
    // transformed environment, and its result is lifted back into `R`, so the change is seen only
    // inside `p`.
    ask[E, R](using In(summon[Split[Reader % E, R, Rest]].place)).flatMap(e => run[E, R, Rest, A](f(e))(p).into[R])

enum Writer[W, X]:
  case Tell[W](w: W) extends Writer[W, Unit]

object Writer:
  def tell[W, R[_]](w: W)(using
      In[Writer % W, R]
  ): Unit ! R =
    Prog.Perform(summon[In[Writer % W, R]].place, Tell(w))

  def run[W, R[_], Rest[_], A](p: A ! R)(using
      Split[Writer % W, R, Rest]
  ): (List[W], A) ! Rest =
    handle(
      p,
      Handler.stateful[Writer % W, Rest, A, (List[W], A), List[W]](Nil)(
        ret = (w: List[W], a: A) => pure((w.reverse, a))
      ) { [x] =>
        (op: Writer[W, x], cell: Cell[List[W]]) =>
          op match
            // Items are prepended and reversed in `ret`. For example, tell(a) then tell(b) leaves
            // b :: a :: Nil in the cell, and the result is List(a, b).
            case Writer.Tell(w) => cell.set(w :: cell.get)
      }
    )

  def listen[W, R[_], Rest[_], A](
      p: A ! R
  )(using Split[Writer % W, R, Rest], Sub[Rest, R], In[Writer % W, R]): (List[W], A) ! R =
    // `p`'s output is captured locally, then told again to the outer writer, so it is both
    // returned and still recorded outside.
    run[W, R, Rest, A](p).into[R].flatMap((w, a) => tellAll[W, R](w).as((w, a)))

  def censor[W, R[_], Rest[_], A](
      f: List[W] => List[W]
  )(p: A ! R)(using Split[Writer % W, R, Rest], Sub[Rest, R], In[Writer % W, R]): A ! R =
    // The outer writer receives only `f` applied to `p`'s whole output, not the original items.
    run[W, R, Rest, A](p).into[R].flatMap((w, a) => tellAll[W, R](f(w)).as(a))

  private def tellAll[W, R[_]](ws: List[W])(using In[Writer % W, R]): Unit ! R =
    // Starting from `unit`, one `tell` is chained per item, preserving list order.
    ws.foldLeft(unit[R]): (p, w) =>
      p.andThen(tell(w))

enum Fail[E, X]:
  case Raise[E](e: E) extends Fail[E, Nothing]

object Fail:
  def raise[E, R[_]](e: E)(using In[Fail % E, R]): Nothing ! R =
    Prog.Perform(summon[In[Fail % E, R]].place, Raise(e))

  def run[E, R[_], Rest[_], A](p: A ! R)(using Split[Fail % E, R, Rest]): Either[E, A] ! Rest =
    handle(
      p,
      Handler.abort[Fail % E, Rest, A, Either[E, A]](
        ret = a => pure(Right(a))
      ) { [x] =>
        (op: Fail[E, x]) =>
          op match
            case Raise(e) =>
              // No continuation is invoked, so nothing after the raise runs.
              pure(Left(e))
      }
    )

  /**
   * `h` returns a program in `Rest`, so it cannot raise the `Fail % E` being handled here.
   */
  def recover[E, R[_], Rest[_], A](p: A ! R)(h: E => A ! Rest)(using Split[Fail % E, R, Rest]): A ! Rest =
    run[E, R, Rest, A](p).flatMap:
      case Right(a) => pure(a)
      case Left(e)  => h(e)

enum Abort[X]:
  case Exit[X]() extends Abort[X]

object Abort:
  def exit[X, R[_]](using In[Abort, R]): X ! R =
    Prog.Perform[R, Abort, X](summon[In[Abort, R]].place, Exit())

  /**
   * Any `Exit` yields `None` and discards the rest of `p`.
   */
  def optional[R[_], Rest[_], A](p: A ! R)(using Split[Abort, R, Rest]): Option[A] ! Rest =
    handle(
      p,
      Handler
        .abort[Abort, Rest, A, Option[A]](ret = a => pure(Some(a))) { [x] =>
          (_: Abort[x]) => pure(None)
        }
    )

enum Yield[O, X]:
  case Emit[O](o: O) extends Yield[O, Unit]

object Yield:
  def emit[O, R[_]](o: O)(using In[Yield % O, R]): Unit ! R =
    Prog.Perform(summon[In[Yield % O, R]].place, Emit(o))

  def collect[O, R[_], Rest[_], A](p: A ! R)(using Split[Yield % O, R, Rest]): (List[O], A) ! Rest =
    handle(
      p,
      Handler
        .stateful[Yield % O, Rest, A, (List[O], A), List[O]](Nil)(ret = (os, a) => pure((os.reverse, a))) {
          [x] =>
            (op: Yield[O, x], cell: Cell[List[O]]) =>
              op match
                case Emit(o) => cell.set(o :: cell.get)
        }
    )

  def foreach[O, R[_], Rest[_], A](p: A ! R)(using Split[Yield % O, R, Rest])(f: O => Unit ! Rest): A ! Rest =
    handle(
      p,
      Handler.general[Yield % O, Rest, A, A](pure) { [x] =>
        (op: Yield[O, x], k: x => A ! Rest) =>
          op match
            // Each emitted value runs `f` first and only then resumes `p`.
            case Yield.Emit(o) => f(o).flatMap(k)
      }
    )

  // The handled program yields a function of the remaining count and the items taken so far.
  def take[O, R[_], Rest[_], A](n: Int)(p: A ! R)(using Split[Yield % O, R, Rest]): (List[O], Option[A]) ! Rest =
    handle(
      p,
      Handler.general[Yield % O, Rest, A, (Int, List[O]) => (List[O], Option[A]) ! Rest](
        ret = (a: A) => pure((_: Int, taken: List[O]) => pure((taken.reverse, Some(a))))
      ) { [x] =>
        (op: Yield[O, x], k: x => ((Int, List[O]) => (List[O], Option[A]) ! Rest) ! Rest) =>
          op match
            case Yield.Emit(o) =>
              pure: (left: Int, taken: List[O]) =>
                // Trace for take(1) with emits a, then b: starting at (1, Nil), emit a resumes
                // with (0, a :: Nil), and emit b then finds 0 left and gives (List(a), None). If
                // `p` instead returns right after a, `ret` gives (List(a), Some(result)).
                if left <= 0 then pure((taken.reverse, None))
                else k(()).flatMap(_(left - 1, o :: taken))
      }
    ).flatMap(_(n, Nil))
