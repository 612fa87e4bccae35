package okay.effects
package parsing

// A bundle of reusable parser combinators over the Input, Expect and std.Choose effects.
class Parsing[F <: Effects & Singleton](using implementation: F):
  val fx: F = implementation
  import fx.*
  import fx.std.{cut, mark}

  // --- primitive operations on the input --------------------------------------------------

  /** The character at the current offset, without consuming it. */
  def peek[R[_]](using in: Input In R): Option[Char] ! R =
    perform[Input].apply[R, Option[Char]](Input.Peek(identity))

  /** The character at the current offset, consuming it. */
  def take[R[_]](using in: Input In R): Option[Char] ! R =
    perform[Input].apply[R, Option[Char]](Input.Take(identity))

  /** The longest run of leading characters satisfying `ok`, consumed. */
  def takeWhile[R[_]](ok: Char => Boolean)(using in: Input In R): String ! R =
    perform[Input].apply[R, String](Input.TakeWhile(ok, identity))

  /** Consume `s` if the input starts with it; answer whether it did. */
  def takeIf[R[_]](s: String)(using in: Input In R): Boolean ! R =
    perform[Input].apply[R, Boolean](Input.TakeIf(s, identity))

  /** The current offset in the input. */
  def offset[R[_]](using in: Input In R): Long ! R =
    perform[Input].apply[R, Long](Input.Offset(identity))

  // --- derived combinators ----------------------------------------------------------------

  /** Skip a (possibly empty) run of characters satisfying `ok`. */
  def skipWhile[R[_]](ok: Char => Boolean)(using in: Input In R): Unit ! R =
    map(takeWhile[R](ok))(_ => ())

  /** Skip zero or more whitespace characters. */
  def spaces[R[_]](using in: Input In R): Unit ! R =
    skipWhile(_.isWhitespace)

  /** Record that `what` was expected at offset `at`, for error reporting. */
  def expected[R[_]](at: Long, what: String)(using in: Expect In R): Unit ! R =
    perform[Expect].apply[R, Unit](Expect.Failed(at, what, identity))

  /** Fail at the current offset, reporting what was expected. Choosing among nothing
    * discards the parse branch.
    */
  def fail[A, R[_]](what: String)(using i: Input In R, e: Expect In R, c: std.Choose In R): A ! R =
    // Record first, because nothing after choosing among no alternatives runs and the expectation
    // would be lost.
    flatMap(flatMap(offset[R])((o: Long) => expected[R](o, what))) { (_: Unit) =>
      std.among[A, R](Nil)
    }

  /** Consume and answer any character, failing at end of input. */
  def item[R[_]](using i: Input In R, e: Expect In R, c: std.Choose In R): Char ! R =
    flatMap(take[R]) {
      case Some(ch) => pure(ch)
      case None     => fail[Char, R]("a character")
    }

  /** Consume and answer a character satisfying `ok`, failing otherwise (without consuming). */
  def satisfy[R[_]](ok: Char => Boolean, what: String = "a character")(using i: Input In R,
      e: Expect In R, c: std.Choose In R): Char ! R =
    flatMap(peek[R]) {
      // Peek before take, so a rejected character stays in place and is reported at its own
      // offset.
      case Some(ch) if ok(ch) => map(take[R])(_ => ch)
      case _                  => fail[Char, R](what)
    }

  /** Consume and answer the character `ch`, failing otherwise. */
  def char[R[_]](ch: Char)(using i: Input In R, e: Expect In R, c: std.Choose In R): Char ! R =
    satisfy[R](_ == ch, s"'$ch'")

  /** Consume and answer the string `s`, failing otherwise (without consuming). */
  def string[R[_]](s: String)(using i: Input In R, e: Expect In R, c: std.Choose In R): String ! R =
    // TakeIf moves nothing on a mismatch, even a partial one, so the failure is reported at the
    // start of s. An empty s always matches.
    flatMap(takeIf[R](s)) { (ok: Boolean) =>
      if ok then pure(s) else fail[String, R](s"'$s'")
    }

  /** Consume a non-empty run of characters satisfying `ok`, failing otherwise. */
  def takeWhile1[R[_]](ok: Char => Boolean, what: String)(using i: Input In R,
      e: Expect In R, c: std.Choose In R): String ! R =
    flatMap(takeWhile[R](ok)) { s =>
      if s.isEmpty then fail[String, R](what) else pure(s)
    }

  /** Succeed at the end of the input, fail otherwise. */
  def eof[R[_]](using i: Input In R, e: Expect In R, c: std.Choose In R): Unit ! R =
    flatMap(peek[R]) {
      case None    => pure(())
      case Some(_) => fail[Unit, R]("end of input")
    }

  /** Dispatch on the next character without consuming it: run the parser `cases` gives for it,
    * otherwise fail with `what`.
    */
  def byNext[A, R[_]](what: String)(cases: Char => Option[A ! R])(using i: Input In R, e: Expect In R,
      c: std.Choose In R): A ! R =
    flatMap(peek[R]) {
      // A character with no case fails exactly like end of input.
      case Some(ch) => cases(ch).getOrElse(fail[A, R](what))
      case None     => fail[A, R](what)
    }

  /** Repeatedly run `p` for as long as the next character satisfies `ok`, collecting results.
    * `p` is expected to consume at least something.
    */
  def whileNext[A, R[_]](ok: Char => Boolean)(p: => A ! R)(using i: Input In R): List[A] ! R =
    def loop(acc: List[A]): List[A] ! R =
      flatMap(peek[R]) {
        // If p succeeds without consuming, the same character is peeked again and the loop never
        // ends. A failure of p fails the whole loop, since there is no fallback here.
        case Some(ch) if ok(ch) => flatMap(p)(a => loop(a :: acc))
        case _                  => pure(acc.reverse)
      }
    loop(Nil)

  // --- backtracking choice and iteration --------------------------------------------------

  /** Try `p`, falling back to `q` if `p` fails. */
  def orElse[A, R[_]](p: => A ! R, q: => A ! R)(using c: std.Choose In R): A ! R =
    // p is the first alternative, so it is the preferred one. q runs only on the false branch.
    flatMap(std.among[Boolean, R](List(true, false))) { (first: Boolean) =>
      if first then p else q
    }

  /** Apply `p` zero or more times, collecting the results. */
  def many[A, R[_]](p: => A ! R)(using c: std.Choose In R): List[A] ! R =
    // Greedy: one more repetition is tried before stopping. If p can succeed without consuming,
    // this recursion does not end.
    orElse(many1(p), pure(List.empty[A]))

  /** Apply `p` one or more times, collecting the results. */
  def many1[A, R[_]](p: => A ! R)(using c: std.Choose In R): List[A] ! R =
    flatMap(p)(a => map(many(p))(a :: _))

  /** Apply `p` if possible, answering its result if it did. */
  def optional[A, R[_]](p: => A ! R)(using c: std.Choose In R): Option[A] ! R =
    orElse(map(p)(Some(_)), pure(Option.empty[A]))

  /** Apply `p`, separated by `sep`, zero or more times. */
  def sepBy[A, R[_]](p: => A ! R, sep: => Unit ! R)(using c: std.Choose In R): List[A] ! R =
    orElse(sepBy1(p, sep), pure(List.empty[A]))

  /** Apply `p`, separated by `sep`, one or more times. */
  def sepBy1[A, R[_]](p: => A ! R, sep: => Unit ! R)(using c: std.Choose In R): List[A] ! R =
    // A separator counts only together with the element after it, as one repetition of many.
    flatMap(p)(a => map(many(flatMap(sep)(_ => p)))(a :: _))

  // --- error-aware choice and iteration ---------------------------------------------------

  /** Like `orElse`, but if `p` fails after getting past its start, `q` is not tried and the
    * failure stands. A success of `p` also prunes `q`.
    */
  def orCommitted[A, R[_]](p: => A ! R, q: => A ! R)(using i: Input In R, e: Expect In R,
      c: std.Choose In R): A ! R =
    // A recorded failure must lie past this offset for p to count as committed.
    flatMap(offset[R]) { (start: Long) =>
      flatMap(perform[Expect].apply[R, Long](Expect.Open(start, identity))) { (id: Long) =>
        // Marked before the choice, so cutting to m prunes the false branch below.
        flatMap(mark[R]) { m =>
          flatMap(std.among[Boolean, R](List(true, false))) { (first: Boolean) =>
            if first then
              // Having succeeded, prune the alternative and close the attempt.
              flatMap(p) { (a: A) =>
                // Close folds this attempt's furthest failure into the enclosing attempt, so an
                // outer commitment check still sees it.
                map(flatMap(cut[R](m))(_ =>
                  perform[Expect].apply[R, Unit](Expect.Close(id, identity))))(_ => a)
              }
            else
              // p's success cuts this branch away, so it runs only after p fails. If p failed only
              // at its start, q is free to run.
              flatMap(perform[Expect].apply[R, Boolean](Expect.Committed(id, identity))) { (committed: Boolean) =>
                if committed then std.among[A, R](Nil)
                else q
              }
          }
        }
      }
    }

  /** Like `many`, but once an iteration of `p` commits, a failure of that iteration is fatal. */
  def manyCommitted[A, R[_]](p: => A ! R)(using i: Input In R, e: Expect In R,
      c: std.Choose In R): List[A] ! R =
    def loop(acc: List[A]): List[A] ! R =
      // The Option tells a stop from a result. An iteration failing at its start ends the loop,
      // and one failing further makes the loop fail.
      flatMap(orCommitted(map(p)(Some(_)), pure(Option.empty[A]))) {
        case Some(a) => loop(a :: acc)
        case None    => pure(acc.reverse)
      }
    loop(Nil)

  // --- handling the parsing effects -------------------------------------------------------

  /** Handle `Input` against `text`, leaving whatever the rest of `p` performs (usually `Choose`). */
  def input(text: String): InputHandler = new InputHandler(text)

  final class InputHandler(text: String):
    def apply[R[_], Rest[_], A](p: A ! R)(using sp: Split[Input, R, Rest]): A ! Rest =
      // State is the current offset. Operations at the end answer None or false and leave it
      // unchanged.
      handle[Input, Int, R, Rest, A, A](p, 0, new StatefulTailClauses[Input, Int, A, A ! Rest]:
        def ret(s: Int, a: A): A ! Rest = pure(a)
        def answer[X](cell: Cell[Int], op: Input[X]): X = op match
          case Input.Peek(answer) =>
            val i = cell.get
            answer(if i < text.length then Some(text.charAt(i.toInt)) else None)
          case Input.Take(answer) =>
            val i = cell.get
            if i < text.length then
              cell.set(i + 1)
              answer(Some(text.charAt(i.toInt)))
            else answer(None)
          case Input.TakeWhile(ok, answer) =>
            val i = cell.get
            var j = i
            while j < text.length && ok(text.charAt(j.toInt)) do j += 1
            cell.set(j)
            answer(text.substring(i.toInt, j.toInt))
          case Input.TakeIf(s, answer) =>
            val i = cell.get
            if text.startsWith(s, i.toInt) then
              cell.set(i + s.length)
              answer(true)
            else answer(false)
          case Input.Offset(answer) => answer(cell.get)
      )

  /** Handle `Expect`, answering the parse as `Left((offset, expected))` on failure. */
  def expectations: Expectations = new Expectations

  /**
   * Closing an attempt discards any attempts opened inside it that are still open, folding their
   * reached into it, and passes the result to the enclosing attempt. Committed on an id no longer
   * open changes nothing and answers true.
   */
  final class Expectations:
    import Expectations.{Attempt, State}

    /**
     * With no failure recorded, furthest stays -1 and is reported as offset 0 with nothing
     * expected.
     */
    def apply[R[_], Rest[_], A](p: Option[A] ! R)(using sp: Split[Expect, R, Rest]):
        Either[(Long, List[String]), A] ! Rest =
      // A failure further than any before replaces the expected list, one at the same offset adds
      // a new name, and a nearer one is dropped. Names are reported in first-recorded order. Each
      // failure raises reached only on the innermost open attempt.
      handle[Expect, State, R, Rest, Option[A], Either[(Long, List[String]), A]](p, Expectations.empty,
        new StatefulTailClauses[Expect, State, Option[A], Either[(Long, List[String]), A] ! Rest]:
          def ret(s: State, oa: Option[A]): Either[(Long, List[String]), A] ! Rest = pure(oa match
            case Some(a) => Right(a)
            case None    => Left((math.max(0L, s.furthest), s.expected.reverse)))
          def answer[X](cell: Cell[State], op: Expect[X]): X = op match
            case Expect.Failed(o, what, answer) =>
              val s1 = cell.get
              val s = if o > s1.furthest then s1.copy(furthest = o, expected = List(what))
                      else if o == s1.furthest && !s1.expected.contains(what) then
                        s1.copy(expected = what :: s1.expected)
                      else s1
              cell.set(s.copy(open = s.open match
                case a :: rest => a.copy(reached = math.max(a.reached, o)) :: rest
                case Nil      => Nil))
              answer(())
            case Expect.Open(start, answer) =>
              val s = cell.get
              cell.set(s.copy(open = Attempt(s.next, start, -1L) :: s.open, next = s.next + 1L))
              answer(s.next)
            case Expect.Close(id, answer) =>
              cell.set(closed(cell.get, id)(0))
              answer(())
            case Expect.Committed(id, answer) =>
              val res  = closed(cell.get, id)
              cell.set(res(0))
              answer(res(1).forall(a => a.reached > a.start))

          private def closed(s: State, id: Long): (State, Option[Attempt]) =
            s.open.span(_.id != id) match
              case (inner, a :: rest) =>
                val reached = (a :: inner).map(_.reached).max
                (s.copy(open = rest match
                  case b :: more => b.copy(reached = math.max(b.reached, reached)) :: more
                  case Nil       => Nil),
                 Some(a.copy(reached = reached)))
              case _ => (s, None)
      )

  object Expectations:
    /**
     * reached starts at -1, below any start, so an attempt with no failure is never committed.
     */
    final case class Attempt(id: Long, start: Long, reached: Long)
    final case class State(furthest: Long, expected: List[String], open: List[Attempt], next: Long)
    val empty: State = State(-1L, Nil, Nil, 0L)

  /** Handle all the parsing effects, answering the parse of `text` as a `ParseError` or the result. */
  def parse(text: String): Parse = new Parse(text)

  final class Parse(text: String):
    // Expressed in terms of the handlers above.
    def apply[R[_], R1[_], R2[_], Rest[_], A](p: A ! R)(using
        si: Split[Input, R, R1],
        sc: Split[std.Choose, R1, R2],
        se: Split[Expect, R2, Rest],
        i: Input In R,
        e: Expect In R,
        c: std.Choose In R
    ): Either[ParseError, A] ! Rest =
      val std     = fx.std
      val handler = input(text)
      // eof makes a parse succeed only if it consumes all the text.
      val parsed  = handler(flatMap(p)(a => map(eof[R])(_ => a)))
      // In this order Expect is handled outside Choose, so its state carries across every branch
      // tried. That lets Committed see what p's failed branch recorded, and lets the error report
      // the furthest failure of all.
      val result  = expectations(std.first(parsed))
      map(result)(_.left.map { (o, ws) => ParseError.at(text, o, ws) })

object Parsing:
  def apply()(using fx: Effects): Parsing[fx.type] = new Parsing[fx.type]
