/*
 * Checks the standard effects. State, Reader and Writer are composed and run by nested handlers.
 * It also covers Fail, Abort, Yield, Choose with once and cut, lifting Option, List and Try,
 * delimited Control, Coeffects hooks that see a history of operations, and capability effects run
 * by deterministic interpreters.
 */
package okay.scala3.std

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.scala3.*
import scala.util.{Success, Try}

class StdTest:
  type St[X] = State[Int, X]
  type Rd[X] = Reader[String, X]
  type Wr[X] = Writer[String, X]

  @Test def stateReaderWriterFailAbortYield(): Unit =
    type R[X] = (Pure + St + Rd + Wr)[X]
    val p: Int ! R = for
      name <- Reader.ask[String, R]
      n    <- State.get[Int, R]
      _    <- State.put[Int, R](n + name.length)
      _    <- Writer.tell[String, R](s"hi $name")
      m    <- State.gets[Int, Int, R](_ * 2)
    yield m
    // State.run(10) gives (state, result) = (13, 26): 10 + "bob".length is 13, and 13 * 2 is 26.
    // Writer.run then pairs the log with that pair.
    assertEquals((List("hi bob"), (13, 26)), run(Writer.run(Reader.run("bob")(State.run(10)(p)))))
    type Rw[X] = (Pure + Rd + Wr)[X]
    val told: String ! Rw = for
      _    <- Writer.tell[String, Rw]("outer")
      // local upper-cases the environment only for its inner program, so that program tells and
      // returns "ENV". listen returns the inner log with the value, and those tells still reach
      // the outer log. censor reverses "abc" to "cba", and the ask after local sees "env" again.
      heard <- Writer.listen[String, Rw, Pure + Rd, String](
        Reader.local[String, Rw, Pure + Wr, String](_.toUpperCase)(Reader.ask[String, Rw].flatMap(e => Writer.tell[String, Rw](e).as(e))))
      _    <- Writer.censor[String, Rw, Pure + Rd, Unit](_.map(_.reverse))(Writer.tell[String, Rw]("abc"))
      e    <- Reader.ask[String, Rw]
    yield s"${heard._2}/$e/${heard._1.mkString}"
    assertEquals((List("outer", "ENV", "cba"), "ENV/env/ENV"), run(Writer.run(Reader.run("env")(told))))
    type F[X] = (Pure + Fail % String)[X]
    val failing: Int ! F = Fail.raise[String, F]("boom").map(_ => 1)
    assertEquals(Left("boom"), run(Fail.run(failing)))
    // recover turns the failure into a value: "boom".length is 4.
    assertEquals(4, run(Fail.recover[String, F, Pure, Int](failing)(e => pure(e.length))))
    type A[X] = (Pure + Abort)[X]
    // exit skips the map, and optional gives None.
    assertEquals(None, run(Abort.optional(Abort.exit[Int, A].map(_ + 1))))
    type Y[X] = (Pure + Yield % Int)[X]
    val ys: String ! Y = for _ <- Yield.emit[Int, Y](1); _ <- Yield.emit[Int, Y](2); _ <- Yield.emit[Int, Y](3) yield "end"
    assertEquals((List(1, 2, 3), "end"), run(Yield.collect(ys)))
    // take(n) stops after n emits. The result is Some only if the program finished within n emits.
    assertEquals((List(1, 2), None), run(Yield.take[Int, Y, Pure, String](2)(ys)))
    assertEquals((List(1, 2, 3), Some("end")), run(Yield.take[Int, Y, Pure, String](3)(ys)))

  @Test def chooseAllFirstOnceMarkAndCut(): Unit =
    type C[X] = (Pure + Choose)[X]
    val pairs: (Int, Int) ! C = for
      a <- Choose.among[Int, C](List(1, 2, 3))
      b <- Choose.among[Int, C](List(1, 2, 3))
      _ <- Choose.guard[C](a + b == 4)
    yield (a, b)
    // among branches in list order, guard prunes, and all collects every surviving pair.
    assertEquals(List((1, 3), (2, 2), (3, 1)), run(Choose.all(pairs)))
    assertEquals(Some((1, 3)), run(Choose.first(pairs)))
    assertEquals(None, run(Choose.first(Choose.none[Int, C])))
    // once keeps only the first solution of its inner program, so b is always 1.
    val onced: Int ! C = for a <- Choose.among[Int, C](List(10, 20)); b <- Choose.once(Choose.among[Int, C](List(1, 2))) yield a + b
    assertEquals(List(11, 21), run(Choose.all(onced)))
    val cutting: Int ! C = for
      m <- Choose.mark[C]
      a <- Choose.among[Int, C](List(1, 2, 3))
      // The cut at a == 2 drops the remaining alternatives after the mark (a = 3), so 1 and 2
      // survive.
      _ <- if a == 2 then Choose.cut[C](m) else unit[C]
    yield a
    assertEquals(List(1, 2), run(Choose.all(cutting)))
    assertEquals(Some(1), run(Choose.first(cutting)))

  @Test def liftControlAndCoeffects(): Unit =
    type L[X] = (Pure + Lifted[Option])[X]
    // lower runs the program back into Option, and a lifted None short-circuits to None.
    val sum: Int ! L = for a <- Lift.lift[Option, Int, L](Some(1)); b <- Lift.lift[Option, Int, L](Some(2)) yield a + b
    assertEquals(Some(3), Lift.lower[Option, L, Int](sum))
    assertEquals(None, Lift.lower[Option, L, Int](Lift.lift[Option, Int, L](None)))
    type LL[X] = (Pure + Lifted[List])[X]
    val both: Int ! LL = for a <- Lift.lift[List, Int, LL](List(1, 2)); b <- Lift.lift[List, Int, LL](List(10, 20)) yield a + b
    // The first lift is the outer loop: 1+10, 1+20, 2+10, 2+20.
    assertEquals(List(11, 21, 12, 22), run(Lift.handle[List](both)))
    val firstOnly: List ~> Try = [X] => (xs: List[X]) => Try(xs.head)
    type LT[X] = (Pure + Lifted[Try] + Lifted[List])[X]
    // via swaps the List layer for Try using firstOnly, which takes each list's head. So a = 1, b
    // = 10, and the result is Success(11).
    assertEquals(Success(11), Lift.lower[Try, Pure + Lifted[Try], Int](Lift.via(firstOnly)(both.into[LT])))
    type K[X] = Control[Int ! Pure, X]
    // k is the rest up to reset, including + 1: k(1) is 2, k(5) is 6, and the sum is 8.
    val shifted: Int ! (Pure + K) = Control.shift[Int, Int, Pure, Pure + K](k => k(1).flatMap(a => k(5).map(a + _))).map(_ + 1)
    assertEquals(8, run(Control.reset[Int, Pure](shifted)))
    // A cache: an operation already answered in the history is answered again without running.
    type R[X] = (Pure + St)[X]
    val twice: Int ! R = State.get[Int, R].flatMap(a => State.put[Int, R](a + 1)).flatMap(_ => State.get[Int, R])
    // Each operation is recorded as "pending op" before it runs and "op=answer" after. The lookup
    // returns the recorded answer when a matching entry exists. The program sets the state 5 to 6,
    // but its second get is answered from the history with 5, giving (6, 5).
    val remembered = Coeffects.overHistory[St, String, R, Int](twice)(
      [x] => (op: State[Int, x]) => s"pending $op", [x] => (op: State[Int, x], a: x) => s"$op=$a")(
      [x] => (h: History[String], op: State[Int, x]) =>
        h.past.collectFirst { case s if s.startsWith(s"$op=") => s.drop(s"$op=".length).toInt.asInstanceOf[x] })
    assertEquals((6, 5), run(State.run(5)(remembered)))
    var seen = List.empty[Int]
    // The hook records the history size before each of the three operations: 0, 1 and 2.
    val counted = Coeffects.aroundHistory[St, String, R, Int](twice)([x] => (op: State[Int, x]) => "", [x] => (op: State[Int, x], a: x) => "")(
      [x] => (h: History[String], op: State[Int, x], go: x ! R) => { seen ::= h.past.size; go })
    run(State.run(0)(counted))
    run(State.run(0)(counted))
    // Each run starts its own history.
    assertEquals(List(0, 1, 2, 0, 1, 2), seen.reverse)

  @Test def capabilitiesAndTheirInterpreters(): Unit =
    type KV[X] = Store[String, Int, X]
    type Caps[X] = (Pure + Clock + Env + Fresh + Log + Random + KV)[X]
    val p: String ! Caps = for
      _    <- Clock.sleep[Caps](1500)
      t    <- Clock.now[Caps]()
      reg  <- Env.variable[Caps]("REGION")
      key  <- Env.secret[Caps]("KEY")
      a    <- Fresh.next[Caps]()
      b    <- Fresh.next[Caps]()
      _    <- Log.info[Caps]("started")
      _    <- Log.debug[Caps]("detail")
      r    <- Random.int[Caps](100)
      _    <- Store.save[String, Int, Caps]("k", r)
      got  <- Store.load[String, Int, Caps]("k")
    yield s"$t $reg $key $a $b ${got == Some(r)} ${r >= 0 && r < 100}"
    // The virtual clock starts at 100, so after a 1500 ms sleep it reads 1600. No KEY is set, so
    // secret is None. Fresh counts from 7. Log.collect(Level.Info) drops the debug line. The
    // seeded Random makes the store repeat for the same seed.
    def all(seed: Long) = run(Clock.virtual(100)(Env.of(Map("REGION" -> "eu"))(Fresh.from(7)(Log.collect(Level.Info)(Random.seeded(seed)(Store.inMemory(Map.empty[String, Int])(p)))))))
    val (time, (logged, (store, out))) = all(42)
    assertEquals("1600 Some(eu) None 7 8 true true", out)
    assertEquals(1600L, time)
    assertEquals(List((Level.Info, "started")), logged)
    assertEquals(store, all(42)._2._2._1)
