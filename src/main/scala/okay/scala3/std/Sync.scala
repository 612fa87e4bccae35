package okay.scala3.std
import okay.scala3.*

import scala.concurrent.ExecutionContext
import scala.util.Try

enum Sync[X]:
    case Delay[X](f: () => X) extends Sync[X]

/**
  * The Sync effect.
  */
object Sync:
    /**
      * Suspends a synchronous computation.
      * @param f the computation to be suspended
      */
    def delay[X, R[_]](f: => X)(using In[Sync, R]): X ! R =
        // Wrapping the by-name f in a thunk defers evaluation until a handler runs it.
        val op = Delay(() => f)
        Prog.Perform(summon[In[Sync, R]].place, op)

    /**
      * Suspends a synchronous computation and wraps the result in [[Either]] to capture
      * any [[Throwable]] that might be thrown by it.
      * 
      * @param f the computation to be suspended
      */
    def attempt[X, R[_]](f: => X)(using In[Sync, R]): Either[Throwable, X] ! R =
        // Try is inside delay, so non-fatal exceptions are caught when the handler runs f, not
        // when attempt is called. Fatal errors still propagate.
        delay(Try(f).toEither)

    /**
      * Handles the Sync effect by running each suspended computation directly.
      */
    def run[R[_], Rest[_], A](p: A ! R)(using Split[Sync, R, Rest]): A ! Rest = 
        handle(p, Handler.tail[Sync, Rest, A, A](a => pure(a)){[X] => (op: Sync[X]) => op match {
            case Delay(f) => f()
        }})

    /**
      * Handle the Sync effect by running the synchronous operations in the specified thread pool
      * and continuing with the Async effect.
      * 
      * @param pool the [[ExecutionContext]] to use
      */
    def on[R[_], Rest[_], A](pool: ExecutionContext)(p: A ! R)(using Split[Sync, R, Rest], In[Async, Rest]): A ! Rest =
        handle(p, Handler.general[Sync, Rest, A, A](a => pure(a)) {
            [X] => (op: Sync[X], k: X => A ! Rest) => op match {
                // f() is evaluated on pool inside Async.blocking, and k continues with its result,
                // so the rest of the program resumes only after the blocking call completes.
                case Delay(f) => flatMap(Async.blocking(f())(using pool, summon[In[Async, Rest]]))(k)
            }
        })
