/*
 * Runs a program again when it fails with an E that retryOn accepts, up to `times` extra runs.
 * Between runs it takes a pause: none for times, an Async sleep for backoff. Each run's failure is
 * caught by Fail.run and re-raised once retries run out.
 */
package okay.scala3.std

import okay.scala3.*

object Retry:
  def times[E, R[_], Rest[_], A](
      times: Int,
      retryOn: E => Boolean = (_: E) => true
  )(
      p: A ! R
  )(
      using Split[Fail % E, R, Rest],
      Sub[Rest, R],
      In[Fail % E, R]
  ): A ! R =
    attempts(times, retryOn, _ => unit)(p)

  def backoff[E, R[_], Rest[_], A](
      times: Int,
      firstMs: Long,
      factor: Double = 2d,
      retryOn: E => Boolean = (_: E) => true
  )(
      p: A ! R
  )(
      using Split[Fail % E, R, Rest],
      Sub[Rest, R],
      In[Fail % E, R],
      In[Async, R]
  ): A ! R =
    // The pause before retry n+1 is firstMs times factor to the power n, so 100 ms with factor 2
    // gives 100, 200, 400.
    attempts(times, retryOn, n => Async.sleep((firstMs * math.pow(factor, n.toDouble)).toLong))(p)

  private def attempts[E, R[_], Rest[_], A](times: Int, retryOn: E => Boolean, pause: Int => Unit ! R)(p: A ! R)(
      using Split[Fail % E, R, Rest],
      Sub[Rest, R],
      In[Fail % E, R]
  ): A ! R =
    loop(0) { n =>
      flatMap(Fail.run(p).into[R]):
        case Right(a) => pure(Right(a))
        case Left(e) =>
          // n counts retries already made, so times = 2 allows three runs; a failure retryOn
          // rejects is raised at once.
          if n < times && retryOn(e)
          then as(pause(n))(Left(n + 1))
          else Fail.raise(e)
    }
