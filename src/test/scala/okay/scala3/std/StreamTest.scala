/*
 * Tests Stream: pulled chunked streams whose bracket releases once, zip, scan and merge, and
 * streams built from Yield generators. It also covers Async streams with merging, parallel
 * evaluation and queue input, and conversion to and from Java streams.
 */
package okay.scala3.std

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.scala3.*
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

class StreamTest:
  given ExecutionContext = Async.defaultContext
  def await[A](p: A ! Async): A = Await.result(Async.toFuture(p), 10.seconds)
  type W[X] = (Pure + Writer % String)[X]

  @Test def chunkedStreamsWithRelease(): Unit =
    var closed = 0
    // This range yields 0 up to 9 in chunks of 3.
    val opened: Stream[Long, W] = Stream.bracket(pure[Int, W](1))(_ => closed += 1)(_ => Stream.range[W](0, 10, chunk = 3))
    val used = opened.evalTap(n => Writer.tell[String, W](n.toString)).filter(_ % 2 == 0).map(_ * 10).take(2)
    // take(2) stops after the evens 0 and 2, so evalTap logs only 0, 1 and 2, even though the
    // chunk is not used up. The resource is released once.
    assertEquals((List("0", "1", "2"), List(0L, 20L)), run(Writer.run(used.toList)))
    assertEquals(1, closed)
    // zip ends with the shorter stream, and scan emits its seed 0 and then running sums: 0, 1, 3,
    // 6.
    val zipped = Stream.emits[Int, Pure](List(1, 2, 3)).zip(Stream.iterate[String, Pure]("a")(_ + "a")).scan(0)(_ + _._1)
    assertEquals(List(0, 1, 3, 6), zipped.toLazyList.toList)
    // The streams alternate until the shorter one ends, and the rest follows.
    assertEquals(List(1, 10, 2, 3), Stream.merge(Stream.emits[Int, Pure](List(1, 2, 3)), Stream.emits[Int, Pure](List(10))).toLazyList.toList)
    type Y[X] = (Pure + Yield % Int)[X]
    val gen: Unit ! Y = for _ <- Yield.emit[Int, Y](1); _ <- Yield.emit[Int, Y](2) yield ()
    assertEquals(List(1, 2), Stream.generated[Int, Y, Pure](gen).toLazyList.toList)

  @Test def asyncStreamsAndQueues(): Unit =
    val a = Stream.emits[Int, Async](List(1, 2, 3)).evalMap(i => Async.sleep[Async](5).as(i))
    val b = Stream.emits[Int, Async](List(10, 20))
    // Merge order depends on timing, so the result is sorted before comparing.
    assertEquals(List(1, 2, 3, 10, 20), await(Stream.mergeAsync(a, b).toList).sorted)
    // With two at a time, the results still come out in input order.
    assertEquals(List(2, 4, 6, 8), await(Stream.emits[Int, Async](List(1, 2, 3, 4)).parEvalMap(2)(i => Async.sleep[Async](10).as(i * 2)).toList))
    val fromQueue = for
      q  <- Queue.unbounded[Option[Int], Async]
      // None marks the end of the stream, so only 1 and 2 are collected.
      _  <- Async.fork[Unit, Async](q.offer[Async](Some(1)).flatMap(_ => q.offer[Async](Some(2))).flatMap(_ => q.offer[Async](None)))
      xs <- Stream.fromQueue[Int, Async](q).toList
    yield xs
    assertEquals(List(1, 2), await(fromQueue))

  @Test def javaStreamsBothWays(): Unit =
    val fromJava = JavaStreams.from[Int, Pure](java.util.stream.Stream.of(1, 2, 3).map(_ * 2))
    assertEquals(List(2, 4, 6), fromJava.toLazyList.toList)
    import JavaStreams.*
    // The end bound is excluded: range(1, 3) gives 1 and 2.
    assertEquals(List(1L, 2L), Stream.range[Pure](1, 3).toJavaStream.iterator.asScala.toList)
    assertEquals(List("x"), Stream.emit[String, Pure]("x").javaIterator.asScala.toList)
