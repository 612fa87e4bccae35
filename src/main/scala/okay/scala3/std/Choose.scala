package okay.scala3.std

import okay.scala3.*

/** Effects for non-deterministic choice and search.
  *
  * 'Choose' admits the usual nondeterminism of traditional logic programming, by offering an 'among' operation that selects a solution from a list of alternatives. Solutions are then found by depth-first search, in the style of Prolog.
  */
enum Choose[X]:

  /** Nondeterministic choice of one element in the given list.
    */
  case Among[X](xs: List[X]) extends Choose[X]

  /** A search cut point, saving current backtracking position.
    */
  case Mark() extends Choose[Int]

  /** Remove backtracking positions up to a saved cut point.
    */
  case Cut(mark: Int) extends Choose[Unit]

object Choose:

    /** A smart constructor for the 'Among' operation.
      */
    def among[X, R[_]](xs:  List[X])(using In[Choose, R]): X ! R =
        Prog.Perform(summon[In[Choose, R]].place, Among(xs))

    /** Nondeterminstically choose a boolean value.
      */
    def flip[R[_]](using In[Choose, R]): Boolean ! R =
        among(List(true, false))

    /** Fail with no solution.
      */
    def none[X, R[_]](using In[Choose, R]): X ! R =
        // An empty list has no option to try, so the handler backtracks at once.
        among(Nil)

    /** Backtrack unless the given condition is met.
      */
    def guard[R[_]](cond: Boolean)(using In[Choose, R]): Unit ! R =
        if cond then unit else none

    /** Save the current backtracking position.
      */
    def mark[R[_]](using In[Choose, R]): Int ! R =
        Prog.Perform(summon[In[Choose, R]].place, Mark())

    /** Prune backtracking to the given position.
      */
    def cut[R[_]](mark: Int)(using In[Choose, R]): Unit ! R =
        Prog.Perform(summon[In[Choose, R]].place, Cut(mark))

    /** Search for at most one solution to the given search problem.
      */
    def once[A, R[_]](p: => A ! R)(using In[Choose, R]): A ! R =
        // The mark is taken before p runs, and the cut is applied after p's first answer.
        // Choicepoints created inside p are discarded, but those from before once are kept.
        mark[R].flatMap { m => p.flatMap { a => cut(m).as(a) } }

    /* A Pending is a failure continuation, which may be extended with
     * new choicepoints ('push'), pruned back to a choicepoint ('cutTo'),
     * or possibly invoked ('back') if another solution is requested.
     */
    final class Pending[F](
            val stack: List[Pending[F] => F],
            val depth: Int
    ):

        /* Extend the stack with a new alternative to explore.
         */
        def push(alternative: Pending[F] => F): Pending[F] =
            Pending(alternative :: stack, depth + 1)

        /* Prune the stack to the specified depth.
         */
        def cutTo(mark: Int): Pending[F] =
            // A mark is the depth recorded when it was taken, so any entries above it were pushed
            // later. For example, depth 5 and mark 2 drops 3 entries and leaves depth 2. A mark at
            // or above the current depth has nothing newer to discard.
            if mark >= depth then this
            else Pending(stack.drop(depth - mark), mark)

        /* Backtrack to the next saved alternative, if any.
         */
        def back(none: => F): F =
            stack match
                case Nil =>
                    none

                case alternative :: below =>
                    // The alternative runs with its own entry already popped, so the depth it sees
                    // matches the position before it was pushed.
                    alternative(Pending(below, depth - 1))

    object Pending:

        /* The initial failure continuation is empty.
         */
        def empty[F]: Pending[F] = Pending(Nil, 0)

    import Handler.*

    /** Collect all solutions to a nondeterministic program into a list.
      *
      * Solutions appear in the list in the same order they would be found by a depth-first search, as in Prolog.
      */
    def all[R[_], Rest[_], A](p: A ! R)(using Split[Choose, R, Rest]): List[A] ! Rest =

        type Answer = List[A] ! Rest                    // might backtrack
        type Failure = Pending[List[A] => Answer]

        /* Return all solutions to our search problem, in the order they
         * would be found via a depth-first search.
         */
        val done: List[A] => Answer = found =>
            // Reaching an empty stack ends the search. Reversing restores depth-first order,
            // because solutions were prepended as they were found.
            pure(found.reverse)

        val value: A => (Failure => List[A] => Answer) ! Rest = (a: A) =>
            pure { (pending: Failure) => (found: List[A]) =>
                // Each solution is prepended and the search then backtracks to look for more. The
                // list therefore grows newest-first until done runs.
                pending.back(done)(a :: found)
            }

        val handler = general[Choose, Rest, A, Failure => List[A] => Answer](value) {

            [X] => (op: Choose[X], k: X => (Failure => List[A] => Answer) ! Rest) => op match

                case Among(xs) =>

                    /* To choose one element among a list of alternatives, try
                     * them one-by-one and save every one of the alternatives
                     * which we do not explore immediately.
                     */
                    def ways(xs: List[X], pending: Failure): List[A] => Answer =
                        xs match
                            case Nil =>
                                pending.back(done)

                            // The last alternative is run without pushing anything. This keeps
                            // depth counting only choicepoints that still have untried options.
                            case List(o) =>
                                (found: List[A]) => k(o).flatMap(go => go(pending)(found))

                            // The remaining options are saved as one entry and are only reached by
                            // backtracking through it.
                            case o :: more =>
                                val alternative = (below: Failure) => ways(more, below)

                                (found: List[A]) => k(o).flatMap(go => go(pending.push(alternative))(found))

                    pure { (pending: Failure) => ways(xs, pending) }

                case Mark() =>

                    /* To save the current backtracking position, we just note
                     * the current depth of our stack of failure continuations.
                     */
                    pure { (pending: Failure) => (found: List[A]) =>
                        // The depth at this point is what a later Cut passes to cutTo.
                        k(pending.depth).flatMap(go => go(pending)(found))
                    }

                case Cut(depth) =>

                    /* To prune back to a previously-saved choicepoint, we
                     * discard all failure continuations more recent than it.
                     */
                    pure { (pending: Failure) => (found: List[A]) =>
                        // Only choicepoints pushed after the mark are removed; older ones stay
                        // reachable.
                        k(()).flatMap(go => go(pending.cutTo(depth))(found))
                    }
        }

        handle(p, handler).flatMap { go =>
            // The search starts with no saved alternatives and no solutions found.
            go(Pending.empty)(Nil)
        }

    /** Search for the first solution to a nondeterministic program.
      */
    def first[R[_], Rest[_], A](p: A ! R)(using Split[Choose, R, Rest]): Option[A] ! Rest =

        type Answer = Option[A] ! Rest                // might backtrack
        type Failure = Pending[Answer]

        /* If we exhaust all alternatives without finding a solution,
         * then we return None.
         */
        val done: Answer =
            pure(None)

        val value: A => (Failure => Answer) ! Rest = (a: A) =>
            // The pending stack is ignored here, so untried alternatives are dropped and the
            // search stops at the first solution.
            pure { (pending: Failure) => pure(Some(a)) }

        val handler = general[Choose, Rest, A, Failure => Answer](value) {

            [X] => (op: Choose[X], k: X => (Failure => Answer) ! Rest) => op match

                case Among(xs) =>

                    /* To choose one element among a list of alternatives, try
                     * them one-by-one and save every one of the alternatives
                     * which we do not explore immediately.
                     */
                    def ways(xs: List[X], pending: Failure): Answer =
                        xs match
                            case Nil =>
                                pending.back(done)

                            case List(o) =>
                                // As in all, the last option is run without pushing a choicepoint.
                                k(o).flatMap(f => f(pending))

                            case o :: more =>
                                val alternative = (below: Failure) => ways(more, below)

                                k(o).flatMap(f => f(pending.push(alternative)))

                    pure { (pending: Failure) => ways(xs, pending) }

                case Mark() =>

                    /* To save the current backtracking position, we just note
                     * the current depth of our stack of failure continuations.
                     */
                    pure { (pending: Failure) =>
                        k(pending.depth).flatMap(go => go(pending))
                    }

                case Cut(depth) =>

                    /* To prune back to a previously-saved choicepoint, we
                     * discard all failure continuations more recent than it.
                     */
                    pure { (pending: Failure) =>
                        k(()).flatMap(go => go(pending.cutTo(depth)))
                    }
        }

        handle(p, handler).flatMap { go =>
            // The search starts with no saved alternatives, so an immediate failure yields None.
            go(Pending.empty)
        }
