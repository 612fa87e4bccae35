/*
 * Runs programs that use the Async effect by turning them into pure coroutines and stepping them
 * on an ExecutionContext. The Suspend operation registers a completion callback and returns a
 * canceller. start pairs a Promise with a Run, which holds the cancel flag and the current
 * canceller, then calls drive. drive runs the program until it finishes or suspends, and it
 * resumes from the callback when a result arrives later. both, parTraverse and race start each
 * sub-program as its own Run and cancel the others when one fails or wins.
 */
package okay.scala3.std

import java.util.concurrent.atomic.AtomicReference

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

import okay.scala3.*

enum Async[X]:
  /**
   * register is given the completion callback and returns a function that aborts the pending work.
   */
  case Suspend[X](register: (Either[Throwable, X] => Unit) => (() => Unit)) extends Async[X]

final class Running[A](val future: Future[A], cancelling: () => Unit):
  def cancel(): Unit = cancelling()

final class Fiber[A](val running: Running[A]):
  def join[R[_]](using In[Async, R]): A ! R = Async.fromFuture(running.future)
  def cancel[R[_]]: Unit ! R = defer(pure(running.cancel()))

final class Cancelled extends RuntimeException("cancelled")

object Async:

  /**
   * The registration cannot be undone, so noCancel makes cancelling while suspended do nothing.
   */
  def async[X, R[_]](register: (Either[Throwable, X] => Unit) => Unit)(using In[Async, R]): X ! R =
    cancellable: cb =>
      register(cb)
      noCancel

  def cancellable[X, R[_]](register: (Either[Throwable, X] => Unit) => (() => Unit))(using In[Async, R]): X ! R =
    Prog.Perform(summon[In[Async, R]].place, Suspend(register))

  def fromFuture[X, R[_]](f: => Future[X])(using In[Async, R]): X ! R =
    async: cb =>
      // parasitic runs the callback on the thread that completes f, with no extra scheduling hop.
      f.onComplete {
        case Success(x) => cb(Right(x))
        case Failure(e) => cb(Left(e))
      }(using ExecutionContext.parasitic)

  def blocking[X, R[_]](f: => X)(using pool: ExecutionContext, at: In[Async, R]): X ! R =
    async: cb =>
      // Try catches only non-fatal throws from f and delivers them as Left; fatal ones escape on
      // the pool thread.
      pool.execute: () =>
        cb(Try(f).toEither)

  def never[X, R[_]](using In[Async, R]): X ! R = cancellable(_ => noCancel) // never completes

  def fork[A, R[_]](p: A ! Async)(using ec: ExecutionContext, at: In[Async, R]): Fiber[A] ! R =
    // defer postpones start until the returned program runs, and each fork gets its own Run and
    // Promise.
    defer(pure(Fiber(start(p))))

  def sleep[R[_]](ms: Long)(using In[Async, R]): Unit ! R =
    cancellable: cb =>
      Timers.after(ms)(() => cb(Right(())))

  def defaultContext: ExecutionContext =
    Timers.executionContext

  def toFuture[A](p: A ! Async)(using ExecutionContext): Future[A] =
    start(p).future

  /**
   * drive runs on the caller's thread up to the first suspension that does not complete at once.
   */
  def start[A](p: A ! Async)(using ec: ExecutionContext): Running[A] =
    val done = Promise[A]()
    val run = Run()
    drive(coroutine(p), done, run)
    Running(done.future, () => run.cancel(done))

  def both[A, B](p: A ! Async, q: B ! Async)(using ExecutionContext): (A, B) ! Async =
    cancellable: cb =>
      val ra = start(p)
      val rb = start(q)

      // Failing fast: without these, zip would wait for the slower side even though the result is
      // already a failure.
      ra.future.failed.foreach(_ => rb.cancel())
      rb.future.failed.foreach(_ => ra.cancel())

      ra.future.zip(rb.future).onComplete:
        case Success(ab) => cb(Right(ab))
        case Failure(e)  => cb(Left(e))

      () => { ra.cancel(); rb.cancel() }

  def parTraverse[X, A](xs: List[X])(f: X => A ! Async)(using ExecutionContext): List[A] ! Async =
    cancellable: cb =>
      val runs = xs.map(x => start(f(x)))

      runs.foreach: r =>
        // This also cancels the failed run itself, which does nothing because its promise is
        // already completed.
        r.future.failed.foreach(_ => runs.foreach(_.cancel()))

      Future.sequence(runs.map(_.future)).onComplete:
        case Success(as) => cb(Right(as))
        case Failure(e)  => cb(Left(e))

      () => runs.foreach(_.cancel())

  def race[A, B](p: A ! Async, q: B ! Async)(using ExecutionContext): Either[A, B] ! Async =
    cancellable: cb =>
      val ra = start(p)
      val rb = start(q)

      Future.firstCompletedOf(List(ra.future.map(Left(_)), rb.future.map(Right(_)))).onComplete: r =>
        // Both are cancelled, but the winner's promise is already complete, so only the loser is
        // stopped.
        ra.cancel(); rb.cancel()
        r match
          case Success(v) => cb(Right(v))
          case Failure(e) => cb(Left(e))

      () => { ra.cancel(); rb.cancel() }

  def timeout[A](ms: Long)(p: A ! Async)(using ExecutionContext): Option[A] ! Async =
    // Left(a) from p becomes Some(a), while Right(()) from the sleep becomes None.
    race(p, sleep(ms)).map(_.left.toOption)

  private enum Waiting[A]:
    case Done(a: A)
    case Suspended[A, X](register: (Either[Throwable, X] => Unit) => (() => Unit), k: X => Waiting[A] ! Pure) extends Waiting[A]

  private def coroutine[A](p: A ! Async): Waiting[A] ! Pure =
    // Instead of continuing, each Suspend is returned as Suspended with its continuation, so
    // running the pure program stops at the first suspension.
    handle(p, Handler.general[Async, Pure, A, Waiting[A]](a => pure(Waiting.Done(a))):
      [X] => (op: Async[X], k: X => Waiting[A] ! Pure) => op match
        case Suspend(register) =>
          pure(Waiting.Suspended(register, k)))

  private final class Run:
    @volatile var cancelled = false
    val waiting = AtomicReference[() => Unit](noCancel)

    def cancel[B](done: Promise[B]): Unit =
      if !cancelled then
        cancelled = true
        // getAndSet hands the canceller to exactly one caller, either this one or waitingOn.
        waiting.getAndSet(noCancel)()
        done.tryFailure(new Cancelled)

    def waitingOn(c: () => Unit): Unit =
      waiting.set(c)
      // Re-checking after set catches a cancel that ran between the two steps, which would
      // otherwise leave the canceller uncalled.
      if cancelled then waiting.getAndSet(noCancel)()

  val noCancel: () => Unit = () => ()

  /**
   * The stack trace is disabled because this object only marks a slot and is never thrown.
   */
  private object Later extends RuntimeException("later", null, false, false)
  private val later: Either[Throwable, Nothing] = Left(Later)

  private def drive[A](p: Waiting[A] ! Pure, done: Promise[A], run: Run)(using ec: ExecutionContext): Unit =
    import Waiting.*
    var next: Option[Waiting[A] ! Pure] = Some(p)
    try
      // Results that arrive at once loop here instead of recursing, so long chains of them do not
      // grow the stack.
      while next.isDefined && !run.cancelled do
        val now = next.get
        next = None
        okay.scala3.run(now) match
          case Done(a) => done.trySuccess(a)

          case s: Suspended[A, x] @unchecked =>
            // whoever fills the slot first decides: the callback (synchronous result) or the driver (`later`, resume from the callback)
            val slot = new AtomicReference[Either[Throwable, x]](null)
            val cancel = s.register { r =>
              // A failed CAS means the slot already holds later, so the driver has left and this
              // callback resumes the run on ec.
              if !slot.compareAndSet(null, r) && !run.cancelled then {
                run.waiting.set(noCancel)
                r match
                  case Left(e)  => done.tryFailure(e)
                  case Right(x) => ec.execute(() => drive(s.k(x), done, run))
              }
            }
            // If this CAS wins, the driver waits and records the canceller; if it loses, the
            // callback already stored a result in the slot.
            if slot.compareAndSet(null, later) then run.waitingOn(cancel)
            else
              slot.get() match
                case Left(e)  => done.tryFailure(e)
                case Right(x) => next = Some(s.k(x))
    catch
      case NonFatal(e) =>
        done.tryFailure(e)
