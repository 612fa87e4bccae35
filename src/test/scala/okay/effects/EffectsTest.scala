/*
 * JUnit tests for the effect library's standard handlers. They run small programs over effect rows
 * built from `Pure` plus aliases. The handlers covered are state, reader, writer, error and abort,
 * choice, observation and interception, lifting foreign monads, delimited continuations,
 * stack-safe loops, fresh names, random numbers, a key-value store and yielding. Each test nests
 * handlers around a program and checks the value that `run` returns.
 */
package okay.effects

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.Std.*

class EffectsTest:
  /**
   * These aliases fix every type parameter except the answer type, so they can be combined into
   * rows such as Pure + St + Rd.
   */
  type St[X] = State[Int, X]
  type Rd[X] = Reader[String, X]
  type Wr[X] = Writer[String, X]
  type Er[X] = Error[String, X]
  type Lst[X] = Lift[List, X]
  type Opt[X] = Lift[Option, X]

  @Test def stateReaderWriterIncludingAnEffectNotLast(): Unit =
    type R[X] = (Pure + St + Rd + Wr)[X]
    val p: Int ! R = for
      name <- std.ask[String, R]
      n    <- std.get[Int, R]
      _    <- std.put[Int, R](n + name.length)
      _    <- std.tell[String, R](s"hi $name")
      m    <- std.get[Int, R]
    yield m * 2
    // State stands first in the row, not last: it is handled through a Split.
    val handled = std.state(10)(std.writer[String](std.reader("bob")(p)))
    // Trace: the reader gives "bob", state starts at 10, the put stores 10 + 3 = 13, and the
    // second get yields 13, doubled to 26. State is the outermost handler, so its final 13 is
    // paired with the writer's (log, value).
    assertEquals((13, (List("hi bob"), 26)), run(handled))

  @Test def errorsAndAbort(): Unit =
    type R[X] = (Pure + Er)[X]
    val failing: Int ! R = for
      _ <- std.raise[String, R, Unit]("boom")
    yield 1
    // The raise comes before the yield, so 1 is never reached. `attempt` turns the error into
    // Left, and `recover` gives "boom".length + 3 = 7.
    assertEquals(Left("boom"), run(std.attempt[String](failing)))
    assertEquals(7, run(std.recover[String](failing)(e => pure(e.length + 3))))
    assertEquals(Right(1), run(std.attempt[String](pure[Int, R](1))))
    type A[X] = (Pure + Abort)[X]
    val stopped: Int ! A = std.abort[Unit, A].map(_ => 1)
    // `optional` turns an abort into None and a normal finish into Some.
    assertEquals(None, run(std.optional(stopped)))
    assertEquals(Some(2), run(std.optional(pure[Int, A](2))))

  @Test def chooseAllFirstOnceAndCut(): Unit =
    type R[X] = (Pure + Choose)[X]
    val pairs: (Int, Int) ! R = for
      a <- std.among[Int, R](List(1, 2, 3))
      b <- std.among[Int, R](List(1, 2, 3))
      _ <- std.guard[R](a + b == 4)
    yield (a, b)
    // `all` enumerates a and then b in list order, and `guard` drops every pair whose sum is not
    // 4. `first` stops at the first pair that survives.
    assertEquals(List((1, 3), (2, 2), (3, 1)), run(std.all(pairs)))
    assertEquals(Some((1, 3)), run(std.first(pairs)))
    assertEquals(None, run(std.first(std.fail[Int, R])))
    // once keeps only the first answer of its program; the outer choice goes on.
    val onced: Int ! R = for
      a <- std.among[Int, R](List(10, 20))
      b <- std.once(std.among[Int, R](List(1, 2)))
    yield a + b
    // For each a, `once` keeps only b = 1, giving 10 + 1 and 20 + 1.
    assertEquals(List(11, 21), run(std.all(onced)))
    assertEquals(Some(11), run(std.first(onced)))

  @Test def interceptObserveAndAroundKeepTheEffect(): Unit =
    type R[X] = (Pure + St)[X]
    val p: Int ! R = std.get[Int, R].flatMap(a => std.put[Int, R](a + 1).flatMap(_ => std.get[Int, R]))
    var seen = List.empty[String]
    // The observer is called before each operation, and the operation is still performed: 0 is
    // read, 1 is put, 1 is read, giving (1, 1). `seen` is built by prepending, so it is reversed
    // before the comparison.
    val observed = std.observe(p)(new std.Observe[St, R]:
      def apply[X](op: St[X]) = { seen = op.getClass.getSimpleName :: seen; pure(()) })
    assertEquals((1, 1), run(std.state(0)(observed)))
    assertEquals(List("Get", "Put", "Get"), seen.reverse)
    // Only Put is replaced: from 1, the get reads 1, put(2) becomes put(20), and the next get
    // reads 20.
    val doubled = std.around(p)(new std.Around[St, R]:
      def apply[X](op: St[X], proceed: X ! R) = op match
        case Std.State.Put(s, k) => std.put[Int, R](s * 10).map(k)
        case _ => proceed)
    assertEquals((20, 20), run(std.state(1)(doubled)))
    // intercept answers Gets itself, yet the outer state handler still sees the Put.
    val intercepted = intercept(p, new Handler[St, R, Int, Int]:
      def ret(a: Int) = pure(a)
      def op[X](op: St[X], k: X => Int ! R) = op match
        case Std.State.Get(answer) => k(answer(100))
        case _ => perform[St, R, X](op).flatMap(k))
    // From state 5: the intercepted Get answers 100, the Put of 101 is sent on to the outer state,
    // and the second Get is again answered with 100, giving (101, 100).
    assertEquals((101, 100), run(std.state(5)(intercepted)))

  @Test def liftAndLower(): Unit =
    // `lower` runs a program whose only effect is `Lift[Option]` through `optionLowering`'s pure
    // and flatMap: Some(3) + 1 gives Some(4), and None stays None.
    val lowered = lower[Option, Int](std.lift[Option, Int, Opt](Some(3)).map(_ + 1))(using optionLowering)
    assertEquals(Some(4), lowered)
    assertEquals(None, lower[Option, Int](std.lift[Option, Int, Opt](None))(using optionLowering))
    type R[X] = (Pure + Lst)[X]
    val both: Int ! R = for
      a <- std.lift[List, Int, R](List(1, 2))
      b <- std.lift[List, Int, R](List(10, 20))
    yield a + b
    // The list monad nests b inside a: 1+10, 1+20, 2+10, 2+20.
    assertEquals(List(11, 21, 12, 22), run(std.handleLift[List](both)))
    val viaOption = std.liftVia[List, Option](new ~>[List, Option] { def apply[X](g: List[X]) = g.headOption })
    // `liftVia` reduces each list to its head, so only 1 + 10 remains. `into` first widens the row
    // to include Opt.
    assertEquals(Some(11), run(std.handleLift[Option](viaOption[Pure + Lst + Opt, Pure + Opt, Int](both.into[Pure + Lst + Opt]))))

  private val optionLowering = new Lowering[Option]:
    def pure[A](a: A) = Some(a)
    def flatMap[A, B](ga: Option[A])(f: A => Option[B]) = ga.flatMap(f)

  @Test def shiftAndReset(): Unit =
    val dc = delimited
    import dc.*
    type R[X] = Pure[X]
    // k runs twice: (1 + 1) * 10 + (1 + 2) * 10
    val ctx: Ctx[Int, Int, Int, R] = shift[Int, Int, Int, R](k => k(1).flatMap(a => k(2).map(b => a + b)))
    val whole = ctx.flatMap(x => dc.pure[Int, Int, R](x * 10))
    assertEquals(30, run(reset[Int, Int, R](whole)))
    type C[X] = Control[Int ! Pure, X]
    // The continuation is the trailing map(_ + 1), so k(1) gives 2 and k(5) gives 6, and their sum
    // is 8.
    val viaStd: Int ! (Pure + C) = std.shift[Int, Int, Pure, Pure + C](k => k(1).flatMap(a => k(5).map(a + _))).map(_ + 1)
    assertEquals(8, run(std.reset[Int, Pure](viaStd)))

  @Test def longLoopUnderStateStaysOnTheStack(): Unit =
    type R[X] = (Pure + St)[X]
    // 200000 iterations, each one modifying state. The test passes only if `tailRecM` does not use
    // a stack frame for every step.
    val loop = tailRecM[Int, Int, R](0)(i =>
      if i == 200000 then std.get[Int, R].map(Right(_))
      else std.modify[Int, R](_ + 1).map(_ => Left(i + 1)))
    assertEquals((200000, 200000), run(std.state(0)(loop)))

  @Test def freshRandomStoreAndYield(): Unit =
    type F[X] = (Pure + Fresh)[X]
    val names = for a <- std.fresh[F]; b <- std.fresh[F] yield (a, b)
    // The counter starts at 5 and counts upward.
    assertEquals((5L, 6L), run(std.freshFrom(5)(names)))
    type Rn[X] = (Pure + Random)[X]
    val dice = for a <- std.nextInt[Rn](6); b <- std.nextDouble[Rn] yield (a, b)
    val (a, b) = run(std.random(42)(dice))
    assertTrue(a >= 0 && a < 6 && b >= 0 && b < 1)
    // The same seed replays the same draws.
    assertEquals((a, b), run(std.random(42)(dice)))
    type KV[X] = Store[String, Int, X]
    type S[X] = (Pure + KV)[X]
    val kv = for
      _ <- std.save[String, Int, S]("a", 1)
      _ <- std.save[String, Int, S]("b", 2)
      _ <- std.remove[String, Int, S]("a")
      x <- std.load[String, Int, S]("a")
      y <- std.load[String, Int, S]("b")
    yield (x, y)
    // Removing "a" makes its load return None, and the final map holds only "b".
    assertEquals((Map("b" -> 2), (None, Some(2))), run(std.store[String, Int](Map.empty)(kv)))
    type Y[X] = Yield[Int, X]
    type E[X] = (Pure + Y)[X]
    val three = for _ <- std.emit[Int, E](1); _ <- std.emit[Int, E](2); _ <- std.emit[Int, E](3) yield "done"
    assertEquals((List(1, 2, 3), "done"), run(std.collect[Int](three)))
    // `take(2)` stops the program after its second emit, so it never reaches "done". `take(3)`
    // lets it run to the end.
    assertEquals((List(1, 2), None), run(std.take[Int](2)(three)))
    assertEquals((List(1, 2, 3), Some("done")), run(std.take[Int](3)(three)))
    type W[X] = (Pure + Wr)[X]
    // `each` handles every emitted value by running a writer action, so the writer collects "1",
    // "2" and "3".
    val echoed = std.each[Int][W + Y, W, String](three.into[W + Y])(i => std.tell[String, W](i.toString))
    assertEquals((List("1", "2", "3"), "done"), run(std.writer[String](echoed)))
