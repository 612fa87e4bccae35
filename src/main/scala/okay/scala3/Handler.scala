/*
 * Defines four kinds of handler for an effect E, each with a return clause that turns a final A
 * into a B program over R, plus builders and two package-level helpers. General gets the
 * continuation, Tail answers with a plain value, Abort gets no continuation, and Stateful answers
 * through a cell. fresh copies only cells built by stateful(init), and ret reads such a cell when
 * called.
 */
package okay.scala3

enum Handler[E[_], R[_], A, B]:
    case General[E[_], R[_], A, B](
        ret: A => B ! R,
        op: [X] => (E[X], X => B ! R) => B ! R
    ) extends Handler[E, R, A, B]

    case Tail[E[_], R[_], A, B](
        ret: A => B ! R,
        answer: [X] => E[X] => X
    ) extends Handler[E, R, A, B]

    case Abort[E[_], R[_], A, B](
        ret: A => B ! R,
        abort: [X] => E[X] => B ! R
    ) extends Handler[E, R, A, B]

    /**
     * S is not part of the Handler type, so the state type is only known inside this case.
     */
    case Stateful[E[_], R[_], A, B, S](
        cell: Cell[S],
        ret: (S, A) => B ! R,
        answer: [X] => (E[X], Cell[S]) => X
    ) extends Handler[E, R, A, B]

object Handler:
    def general[E[_], R[_], A, B](ret: A => B ! R)
        (op: [X] => (E[X], X => B ! R) => B ! R): Handler[E, R, A, B] =
        General(ret, op)

    def tail[E[_], R[_], A, B](ret: A => B ! R)
        (answer: [X] => E[X] => X): Handler[E, R, A, B] =
        Tail(ret, answer)

    def abort[E[_], R[_], A, B](ret: A => B ! R)
        (abort: [X] => E[X] => B ! R): Handler[E, R, A, B] =
        Abort(ret, abort)

    def stateful[E[_], R[_], A, B, S](init: S)(ret: (S, A) => B ! R)
        (answer: [X] => (E[X], Cell[S]) => X): Handler[E, R, A, B] =
        Stateful(Own(init), ret, answer)

    /**
     * This overload keeps the caller's cell, which fresh leaves as is, so every use of the handler
     * reads and changes the same state.
     */
    def stateful[E[_], R[_], A, B, S](cell: Cell[S])(ret: (S, A) => B ! R)
        (answer: [X] => (E[X], Cell[S]) => X): Handler[E, R, A, B] =
        Stateful(cell, ret, answer)

    // The cell that stateful(init) makes for itself: the only kind that fresh copies.
    private final class Own[S](init: S) extends Cell[S](init):
        override def fresh: Cell[S] = Own(state)

    // Gives a stateful handler its own copy of the state cell, unless the cell is the caller's.
    inline private[scala3] def fresh[E[_], T[_], A, B](h: Handler[E, T, A, B]): Handler[E, T, A, B] =
        h match
            // The copy holds the current state: an Own cell built with 0 and later set to 3 gives
            // a new Own starting at 3.
            case Stateful(cell: Own[?], ret, answer) => Stateful(cell.fresh, ret, answer)
            case _ => h

    // Runs the handler's return clause on a final value.
    inline private[scala3] def ret[E[_], T[_], A, B](h: Handler[E, T, A, B], a: A): Prog[T, B] =
        h match
            case General(ret, _) => ret(a)
            case Tail(ret, _) => ret(a)
            case Abort(ret, _) => ret(a)
            // The return clause sees the state after all answer calls, not the initial value.
            case Stateful(cell, ret, _) => ret(cell.get, a)
