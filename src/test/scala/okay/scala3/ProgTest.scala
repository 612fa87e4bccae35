/*
 * Tests the effect core on one program, prog, which performs get, then say, then get. Handlers of
 * each kind interpret it: general, tail, abort and stateful. Other tests check that very deep
 * flatMap chains and loops run without overflowing the stack. They also cover operations that are
 * observed, wrapped or intercepted inside a wider effect row, and cleanup through bracket and
 * ensuring on both normal end and abort.
 */
package okay.scala3

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

/**
 * The type argument is each operation's result type: Get answers an Int, and Say answers Unit.
 */
enum Op[X]:
  case Get() extends Op[Int]
  case Say(s: String) extends Op[Unit]

class ProgTest:
  type R[X] = (Pure + Op)[X]
  def get: Int ! R = perform[Op](Op.Get())
  def say(s: String): Unit ! R = perform[Op](Op.Say(s))
  val prog: String ! R =
    for
      a <- get
      _ <- say(s"got $a")
      b <- get
    yield s"$a,$b"

  @Test def handleWithEachKindOfHandler(): Unit =
    var said = List.empty[String]
    // The general handler resumes through k and appends "!" after the rest finishes. Each of the
    // two Gets therefore adds one "!" outside the brackets of the return clause: "[7,7]" becomes
    // "[7,7]!!".
    val general = Handler.general[Op, Pure, String, String](s => pure(s"[$s]"))(
      [X] => (op: Op[X], k: X => String ! Pure) => op match
        case Op.Get()  => k(7).map(_ + "!")
        case Op.Say(s) => said ::= s; k(()))
    assertEquals("[7,7]!!", run(handle(prog, general)))
    assertEquals(List("got 7"), said)
    // A tail handler only supplies the answer, and the program resumes with it; Cek.run must give
    // the same result as run.
    val tail = Handler.tail[Op, Pure, String, String](pure)([X] => (op: Op[X]) => op match
      case Op.Get()  => 3
      case Op.Say(_) => ())
    assertEquals("3,3", Cek.run(handle(prog, tail)))
    // The abort handler never resumes, so the first operation, Get, ends the run with its own
    // value.
    val abort = Handler.abort[Op, Pure, String, String](pure)([X] => (op: Op[X]) => pure(s"stopped at $op"))
    assertEquals("stopped at Get()", run(handle(prog, abort)))
    def counting(h: Handler[Op, Pure, String, (Int, String)]) = run(handle(prog, h))
    val answer: [X] => (Op[X], Cell[Int]) => X = [X] => (op: Op[X], cell: Cell[Int]) => op match
      case Op.Get()  => cell.set(cell.get + 1); cell.get
      case Op.Say(_) => ()
    // Given an initial value, each handle starts a fresh cell at 10. Each Get adds one and then
    // reads, so the answers are 11 and 12, and the return clause pairs the final 12 with "11,12".
    // Both runs give the same result.
    val fresh = Handler.stateful[Op, Pure, String, (Int, String), Int](10)((n, s) => pure((n, s)))(answer)
    assertEquals((12, "11,12"), counting(fresh))
    assertEquals((12, "11,12"), counting(fresh))
    // The caller's cell is the one the handler updates.
    val mine = Cell(0)
    // Given a Cell, the state carries across runs: the first run leaves 2, and the second goes on
    // to 3 and 4.
    val shared = Handler.stateful[Op, Pure, String, (Int, String), Int](mine)((n, s) => pure((n, s)))(answer)
    assertEquals((2, "1,2"), counting(shared))
    assertEquals(2, mine.get)
    assertEquals((4, "3,4"), counting(shared))

  @Test def deepBindsAndLoopsStayOnTheStack(): Unit =
    // The sum 200000 * 200001 / 2 is 20,000,100,000, which exceeds Int. The expected value is
    // computed in Long and then narrowed with toInt to match the wrapped Int result.
    val deep = (1 to 200000).foldLeft(pure[Int, Pure](0))((p, i) => p.flatMap(n => pure(n + i)))
    assertEquals((200000L * 200001 / 2).toInt, run(deep))
    // Left continues with the new state, and Right stops. Get answers 1, so i steps from 0 to
    // 100000.
    val counted = loop[Int, Int, R](0)(i => get.map(n => if i < 100000 then Left(i + n) else Right(i)))
    assertEquals(100000, run(handle(counted, Handler.tail[Op, Pure, Int, Int](pure)([X] => (op: Op[X]) => op match
      case Op.Get() => 1
      case Op.Say(_) => ()))))

  @Test def interceptObserveAroundAndSplit(): Unit =
    type W[X] = (Pure + Op + std.Writer % String)[X]
    val inW: String ! W = prog.into[W]
    var seen = List.empty[String]
    // observe tells each Op's text to the Writer before the operation runs.
    val observed = observe[Op, W, String](inW)([X] => (op: Op[X]) => std.Writer.tell[String, W](op.toString))
    // Get's answer is doubled, from 5 to 10, and cast back to X. Other operations pass through.
    val doubled = around[Op, W, String](observed)([X] => (op: Op[X], go: X ! W) => op match
      case Op.Get() => go.map(n => (n * 2).asInstanceOf[X])
      case _        => go)
    // Say is recorded locally and resumed. Every other Op is performed again, so the tail handler
    // still answers it.
    val intercepted = intercept[Op, W, String, String](doubled, Handler.general[Op, W, String, String](pure)(
      [X] => (op: Op[X], k: X => String ! W) => op match
        case Op.Say(s) => seen ::= s; k(())
        case other     => perform[Op][W, X](other).flatMap(k)))
    val tail = Handler.tail[Op, Pure + (std.Writer % String), String, String](pure)([X] => (op: Op[X]) => op match
      case Op.Get()  => 5
      case Op.Say(_) => ())
    // Op is not last in W: split moves it there for handleLast-style handling.
    val (log, out) = run(std.Writer.run(handle(split[Op, W, Pure + (std.Writer % String), String](intercepted), tail)))
    assertEquals("10,10", out)
    assertEquals(List("Get()", "Say(got 10)", "Get()"), log)
    assertEquals(List("got 10"), seen)

  @Test def ensuringAndBracketReleaseOnEndAndOnAbort(): Unit =
    var released = List.empty[String]
    val used = bracket(pure[String, R]("file"))(f => prog.map(_ + f))(f => released ::= s"closed $f")
    val tail = Handler.tail[Op, Pure, String, String](pure)([X] => (op: Op[X]) => op match
      case Op.Get() => 1
      case Op.Say(_) => ())
    assertEquals("1,1file", run(handle(used, tail)))
    assertEquals(List("closed file"), released)
    val abort = Handler.abort[Op, Pure, String, String](pure)([X] => (op: Op[X]) => pure("aborted"))
    // ensuring runs its action even though abort drops the continuation. The list is prepended, so
    // "ensured" comes first.
    assertEquals("aborted", run(handle(ensuring(prog)(released ::= "ensured"), abort)))
    assertEquals(List("ensured", "closed file"), released)
