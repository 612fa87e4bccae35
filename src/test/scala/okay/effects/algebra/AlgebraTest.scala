/*
 * JUnit tests for the algebra package. They cover traversing with Option and error-accumulating
 * Validated, combining folds into one pass, stopping folds early, analysing and interpreting a
 * free applicative, three comonads (History, Store, Cofree), and using effect programs as monads,
 * monad-plus and a parameterised monad over delimited continuations.
 */
package okay.effects.algebra

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.{!, +, Pure, run, std, delimited}
import okay.effects.Std.{Choose, State}
import syntax.{ComonadSyntax, FoldableSyntax}

class AlgebraTest:
  @Test def traverseAndValidated(): Unit =
    // The traversal stops at the first None and gathers its results into a Vector.
    val parseAll = (xs: Seq[String]) => syntax.traverse[Option, String, Int](xs)(_.toIntOption)
    assertEquals(Some(Vector(1, 2)), parseAll(Seq("1", "2")))
    assertEquals(None, parseAll(Seq("1", "x")))
    type V[X] = Validated[List[String], X]
    def check(s: String): V[Int] = Validated.fromEither(s.toIntOption.toRight(List(s"bad $s")))
    // Validated keeps going past each failure and concatenates the errors in input order. "1" is
    // valid, so only x and y are reported.
    assertEquals(Validated.Invalid(List("bad x", "bad y")), syntax.traverse[V, String, Int](Seq("x", "1", "y"))(check))

  @Test def foldsInOnePass(): Unit =
    // `map2` merges two folds into one that reads the list only once: the sum is 6 and the mean is
    // 6 / 3 = 2.
    val stats = Applicative[[R] =>> Fold[Double, R]].map2(Fold.sum[Double], Fold.mean)((s, m) => (s, m))
    assertEquals((6.0, 2.0), stats.run(List(1.0, 2.0, 3.0)))
    // The mean of no elements is defined as 0.0.
    assertEquals(0.0, Fold.mean.run(Nil))
    assertEquals(3L, List(1, 2, 3).foldWith(Fold.count[Int]))
    // `foldUntil` stops as soon as the step reports it is done, which is what lets it finish on
    // the infinite `LazyList.from(1)`.
    assertEquals(Some(4), Foldable[LazyList].foldUntil(LazyList.from(1))(FoldUntil.find(_ > 3)))
    assertEquals(Vector(1, 2), Foldable[List].foldUntil(List(1, 2, 3))(FoldUntil.take(2)))
    assertEquals(List(1, 2, 3), Monoid[List[Int]].combineAll(List(List(1), Nil, List(2, 3))))

  /**
   * Each query pairs a key with the function that reads its answer.
   */
  type Q[X] = (String, String => X)
  @Test def freeApplicativeAnalyzedAndRun(): Unit =
    val ask: FreeAp[Q, (Int, Int)] =
      FreeAp.applicative[Q].map2(FreeAp.lift[Q, Int](("a", _.toInt)), FreeAp.lift[Q, Int](("b", _.length)))((a, b) => (a, b))
    // `analyze` collects the keys without running any query.
    assertEquals(Vector("a", "b"), ask.analyze(new Const[Q, Vector[String]]:
      def apply[A](q: Q[A]) = Vector(q._1)))
    val answered = ask.foldMap(new (Q ~> Option):
      def apply[A](q: Q[A]) = Some(q._2("42")))(using Functor.option)
    assertEquals(Some((42, 2)), answered)

  @Test def comonads(): Unit =
    val h = History(Vector(1, 2), 3)
    // Each position is replaced by the sum of its history so far: [1] → 1, [1,2] → 3, [1,2,3] → 6.
    assertEquals(History(Vector(1, 3), 6), h.coflatMap(_.all.sum))
    val s = Store[Int, Int](_ * 2, 5)
    // Seeking to 6 reads 6 * 2 = 12, whatever the store's current position is.
    assertEquals(12, s.coflatMap(_.seek(6).extract).extract)
    val naturals = Cofree.unfold[Option, Int](0)(n => if n < 3 then Some(n + 1) else None)
    // The unfold builds 0, 1, 2, 3, and `coflatMap` turns those heads into 1, 2, 3, 4. Two tails
    // down, the head is 3.
    assertEquals(Some(Some(3)), naturals.coflatMap(_.head + 1).tail.map(_.tail.map(_.head)))

  @Test def programsAsMonadsAndParaMonad(): Unit =
    type St[X] = State[Int, X]
    type R[X] = (Pure + St)[X]
    val tick = std.modify[Int, R](_ + 1)
    val m = monad[R]
    assertEquals((3, Vector((), (), ())), run(std.state(0)(replicateA(3)(tick))))
    // `tick` runs for i = 0 to 4, which is five times, before Right(5) is returned.
    assertEquals((5, 5), run(std.state(0)(m.tailRecM(0)(i => tick.map(_ => if i < 4 then Left(i + 1) else Right(i + 1))))))
    type C[X] = (Pure + Choose)[X]
    val mp = monadPlus[C]
    // `append` keeps its order: 1, then 2, then fmap(2)(_ + 1) = 3.
    assertEquals(List(1, 2, 3), run(std.all(mp.append(mp.pure(1), mp.append(mp.pure(2), mp.fmap(mp.pure(2), _ + 1))))))
    assertEquals(List(), run(std.all(mp.flatMap(mp.empty[Int])(i => mp.pure(i)))))
    val pm = paraMonad[Pure]
    // k(1) * 10 + k(2) * 10 = 10 + 20.
    val ctx = pm.flatMap(delimited.shift[Int, Int, Int, Pure](k => k(1).flatMap(a => k(2).map(a + _))))(x => pm.pure[Int, Int](x * 10))
    assertEquals(30, run(delimited.reset(ctx)))

