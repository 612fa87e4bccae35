/*
 * Tests effectful streams under a state counter. Only the elements actually pulled run their
 * effects. The tests also cover folding, flattening, building a stream from a Yield generator, and
 * merging two streams.
 */
package okay.effects.stream

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.{!, +, Pure, run, std}
import okay.effects.Std.{State, Yield}

class StreamsTest:
  type St[X] = State[Int, X]
  type R[X] = (Pure + St)[X]

  @Test def buildTransformAndConsume(): Unit =
    val counted: Stream[Int, R] = range[R](1, 7).evalMap(i => std.modify[Int, R](_ + 1).map(_ => i * 10))
    // Range 1 to 6 times 10, keeping multiples of 20, gives 20, 40, 60. The scan from 0 then gives
    // 0, 20, 60, 120, and zipping with "#0", "#1", … and taking 3 leaves the three pairs.
    val shaped = counted.filter(_ % 20 == 0).scan(0)(_ + _).zip(unfold[Int, String, R](0)(n => Some((s"#$n", n + 1)))).take(3)
    // Only the four elements that the three taken need are pulled, so only they tick.
    assertEquals((4, List((0, "#0"), (20, "#1"), (60, "#2"))), run(std.state(0)(shaped.toList)))
    assertEquals((6, ()), run(std.state(0)(counted.drain)))
    // `emits` performs no state effects, so the counter stays at 0. The sum is 1+2 + 2+4 + 3+6 =
    // 18.
    assertEquals((0, 18), run(std.state(0)(emits[Int, R](List(1, 2, 3)).flatMap(i => emits(List(i, i * 2))).fold(0)(_ + _))))
    type G[X] = (Pure + ([x] =>> Yield[String, x]))[X]
    val gen: Unit ! G = for _ <- std.emit[String, G]("a"); _ <- std.emit[String, G]("b") yield ()
    val generated: Stream[String, Pure] = fromGenerator[String](gen)
    assertEquals(List("A", "B", "a"), toLazyList((generated.map(_.toUpperCase) ++ generated).take(3)).toList)
    // Elements are taken from each side in turn until one side runs out.
    assertEquals(List(1, 10, 2, 3), toIterator(merge(emits[Int, Pure](List(1, 2, 3)), emits[Int, Pure](List(10)))).toList)
