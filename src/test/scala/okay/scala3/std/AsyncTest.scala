/*
 * Exercises the Async effect: the combinators both, race, timeout, parTraverse, fork, blocking,
 * fromFuture and cancellation. It also tests the shared-state tools Ref, Deferred, Semaphore and
 * Queue, and the Sync, Scope and Retry effects. Async programs become Futures through toFuture and
 * are awaited with a 10 second limit. The timing asserts rely on real sleeps.
 */
package okay.scala3.std

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.scala3.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*

class AsyncTest:
  given ExecutionContext = Async.defaultContext
  def await[A](p: A ! Async): A = Await.result(Async.toFuture(p), 10.seconds)

  @Test def asyncStartForkBothRaceTraverseTimeout(): Unit =
    val slow: String ! Async = Async.sleep[Async](300).as("slow")
    val fast: Int ! Async = Async.sleep[Async](10).as(1)
    // both waits for both sides and pairs their results. race gives Right because the second
    // argument, fast, finishes first.
    assertEquals(("slow", 1), await(Async.both(slow, fast)))
    assertEquals(Right(1), await(Async.race(slow, fast)))
    // slow needs 300 ms, more than the 20 ms limit, so the result is None.
    assertEquals(None, await(Async.timeout(20)(slow)))
    assertEquals(Some(1), await(Async.timeout(200)(fast)))
    val started = System.nanoTime
    assertEquals(List(2, 4, 6), await(Async.parTraverse(List(1, 2, 3))(i => Async.sleep[Async](100).as(i * 2))))
    // Run one after another, the three 100 ms sleeps would take at least 300 ms, so a bound of 280
    // ms shows they overlapped.
    assertTrue((System.nanoTime - started) / 1000000 < 280, "the three sleeps ran side by side")
    assertEquals(5, await(Async.fork[Int, Async](fast.map(_ + 4)).flatMap(_.join[Async])))
    assertNotSame(Thread.currentThread, await(Async.blocking[Thread, Async](Thread.currentThread)))
    assertEquals(7, await(Async.fromFuture[Int, Async](Future(7))))
    // start returns a handle with a Future; cancel makes that Future fail with Cancelled.
    val running = Async.start(Async.never[Int, Async])
    running.cancel()
    assertTrue(Await.result(running.future.failed, 1.second).isInstanceOf[Cancelled])

  @Test def refDeferredSemaphoreQueue(): Unit =
    // ref goes from 1 to 2, and getAndUpdate returns the old 2 while storing 20. Only the first
    // complete succeeds, so the forked get sees 42. Because the queue is bounded at 1, the second
    // offer waits for the first take. With one permit acquired, available is 0.
    val p: (Int, Int, List[Int], Long) ! Async = for
      ref  <- Ref.make[Int, Async](1)
      _    <- ref.update[Async](_ + 1)
      old  <- ref.getAndUpdate[Async](_ * 10)
      d    <- Deferred.make[Int, Async]
      f    <- Async.fork[Int, Async](d.get[Async])
      ok   <- d.complete[Async](42)
      again <- d.complete[Async](0)
      got  <- f.join[Async]
      sem  <- Semaphore.make[Async](1)
      q    <- Queue.bounded[Int, Async](1)
      _    <- Async.fork[Unit, Async](q.offer[Async](1).flatMap(_ => q.offer[Async](2)))
      a    <- q.take[Async]
      b    <- q.take[Async]
      _    <- sem.acquire[Async]
      left <- sem.available[Async]
      _    <- sem.release[Async]
    yield (old, if ok && !again then got else -1, List(a, b), left)
    assertEquals((2, 42, List(1, 2), 0L), await(p))

  @Test def syncScopeAndRetry(): Unit =
    type S[X] = (Pure + Sync)[X]
    // attempt turns the thrown exception into Left.
    assertEquals(Left("bad"), run(Sync.run(Sync.attempt[Int, S](throw new IllegalStateException("bad")))).left.map(_.getMessage))
    type Sc[X] = (Pure + Scope)[X]
    var log = List.empty[String]
    val scoped: Int ! Sc = for
      a <- Scope.acquire[String, Sc](pure("a"))(r => log ::= s"release $r")
      _ <- Scope.defer[Sc](log ::= "deferred")
    yield a.length
    // Scope.run runs finalisers in reverse order of registration, so the deferred action runs
    // before "release a". Because log is prepended, the list reads "release a" first.
    assertEquals(1, run(Scope.run(scoped)))
    assertEquals(List("release a", "deferred"), log)
    type F[X] = (Pure + Fail % String)[X]
    var tries = 0
    val flaky: Int ! F = defer { tries += 1; if tries < 3 then Fail.raise[String, F]("no") else pure(tries) }
    // times(2) allows two retries, three attempts in all, and the third succeeds; with times(1)
    // the second attempt still fails. tries is reset before each run.
    assertEquals(Right(3), run(Fail.run(Retry.times[String, F, Pure, Int](2)(flaky))))
    tries = 0
    assertEquals(Left("no"), run(Fail.run(Retry.times[String, F, Pure, Int](1)(flaky))))
    type FA[X] = (Pure + Async + Fail % String)[X]
    tries = 0
    val flakyAsync: Int ! FA = defer { tries += 1; if tries < 3 then Fail.raise[String, FA]("no") else pure(tries) }
    val started = System.nanoTime
    // Between the three attempts the delay doubles from 50 ms, so the run takes at least 150 ms.
    val backedOff: Either[String, Int] ! (Pure + Async) = Fail.run(Retry.backoff[String, FA, Pure + Async, Int](3, 50)(flakyAsync))
    assertEquals(Right(3), await(backedOff.into[Async]))
    assertTrue((System.nanoTime - started) / 1000000 >= 150, "waited 50 then 100 ms")
