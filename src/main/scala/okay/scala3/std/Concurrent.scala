/*
 * Builds concurrency primitives as deferred effects: an atomic cell updated by compare-and-set
 * retries, a value that can be set once and wakes registered callbacks, a counting semaphore that
 * hands permits to queued waiters in FIFO order, and a queue limited by two semaphores. Operations
 * that wait register a callback through Async.cancellable and return an action that cancels the
 * wait. Shared state is guarded by each object's monitor, and callbacks are invoked after the lock
 * is released.
 */
package okay.scala3.std

import okay.scala3.*

import java.util.concurrent.atomic.AtomicReference

import scala.annotation.tailrec

import scala.collection.mutable.Queue as MutableQueue
import scala.collection.mutable.Set

// Ref

final class Ref[A] private (init: A) {

  private val cell = AtomicReference[A](init)

  def get[R[_]]: A ! R =
    defer(pure(cell.get))

  def set[R[_]](a: A): Unit ! R =
    defer {
      cell.set(a)
      pure(())
    }

  def update[R[_]](f: A => A): Unit ! R =
    modify(a => (f(a), ()))

  def getAndUpdate[R[_]](f: A => A): A ! R =
    modify(a => (f(a), a))

  def updateAndGet[R[_]](f: A => A): A ! R =
    modify { a => 
      val b = f(a)
      (b, b)
    }

  def modify[B, R[_]](f: A => (A, B)): B ! R =
    defer(pure(modifyNow(f)))

  @tailrec
  private def modifyNow[B](f: A => (A, B)): B = {
    val a = cell.get
    val (next, b) = f(a)
    // If another thread changed the cell between get and compareAndSet, f is run again on the new
    // value, so f may be called more than once.
    if cell.compareAndSet(a, next) then b else modifyNow(f)
  }

}

object Ref {
  def make[A, R[_]](a: A): Ref[A] ! R = defer(pure(Ref(a)))
}

// Deferred

final class Deferred[A] private () {

  private var value: Option[A] = None

  private var waiting: Vector[Either[Throwable, A] => Unit] = Vector.empty

  def complete[R[_]](a: A): Boolean ! R =
    defer(pure(completeNow(a)))

  def get[R[_]](using In[Async, R]): A ! R =
    Async.cancellable[A, R] { cb => 

      // Reading value and registering the callback under one lock means a concurrent completeNow
      // either finds this callback in waiting or this read sees the value, so no wakeup is lost.
      val now = synchronized {
        if value.isEmpty then waiting = waiting :+ cb
        value
      }

      now match {
        case Some(a) => 
          cb(Right(a))
          Async.noCancel

        // Cancelling removes this callback from waiting, matched by reference.
        case None => 
          () => synchronized { waiting = waiting.filterNot(_ eq cb) }
      }
    }

  def tryGet[R[_]]: Option[A] ! R =
    defer(pure(synchronized { value }))

  private def completeNow(a: A): Boolean = {

    // Only the first completion stores the value and takes the waiters; later calls return false
    // and wake nobody.
    val resumed = synchronized {
      if value.isDefined then None else {
        value = Some(a)
        val ws = waiting
        waiting = Vector.empty
        Some(ws)
      }
    }

    for (ws <- resumed; w <- ws) 
      w(Right(a))

    resumed.isDefined
  }  
}

object Deferred {
  def make[A, R[_]]: Deferred[A] ! R = 
    defer(pure(new Deferred[A]))
}

// Semaphore

final class Semaphore private[std] (private var free: Long) {

  private final class Grant(val resume: Either[Throwable, Grant] => Unit)

  private val waiting: MutableQueue[Grant] = MutableQueue.empty

  private val granted: Set[Grant] = Set.empty

  def acquire[R[_]](using In[Async, R]): Unit ! R =
    Async.cancellable[Grant, R] { cb => 
      val g = Grant(cb)

      val now = synchronized {
        if free > 0 then {
          free -= 1
          true
        }
        else {
          waiting.enqueue(g)
          false
        }
      }

      if now then {
        cb(Right(g))
        Async.noCancel
      }
      else {
        // needs to handle two cases: removing from the queue and returning the grant having already acquired
        () =>
          // If removeFirst finds nothing, releaseNow already moved g into granted, so
          // granted.remove returns true and the permit is passed on again instead of being lost.
          val giveBack = synchronized {
            waiting.removeFirst(_ eq g)
            granted.remove(g)
          }
          if giveBack then releaseNow()
      }
    }.flatMap { g => 
      defer {
        // Once the waiter resumes, its grant leaves granted, so a later cancel will not release
        // the permit a second time.
        synchronized { granted.remove(g) }
        pure(())
      }
    }

  def release[R[_]]: Unit ! R =
    defer {
      releaseNow()
      pure(())
    }

  def withPermit[A, R[_]](p: A ! R)(using In[Async, R]): A ! R =
    // releaseNow is passed to ensuring as the step that returns the permit after p.
    acquire[R].flatMap(_ => ensuring(p)(releaseNow()))

  def available[R[_]]: Long ! R =
    defer(pure(synchronized(free)))

  private def releaseNow(): Unit = {

    // A release hands the permit straight to the oldest waiter, so free grows only when nobody
    // waits.
    val next = synchronized {
      if waiting.isEmpty then {
        free += 1
        None
      }
      else {
        val g = waiting.dequeue()
        granted += g
        Some(g)
      }
    }

    for (g <- next) g.resume(Right(g))
  }
}

object Semaphore {

  def make[R[_]](permits: Long): Semaphore ! R =
    defer(pure(Semaphore(permits)))
}

// Queue

final class Queue[A] private (capacity: Long) {

  private val items: MutableQueue[A] = MutableQueue.empty

  /**
   * filled counts stored items and space counts free slots: offer takes space and then releases
   * filled, and take does the reverse.
   */
  private val filled: Semaphore = Semaphore(0)

  private val space: Semaphore = Semaphore(capacity)

  def offer[R[_]](a: A)(using In[Async, R]): Unit ! R =
    space.acquire[R].flatMap { _ => 
      defer {
        synchronized { items.enqueue(a) }
        filled.release
      }
    }

  def take[R[_]](using In[Async, R]): A ! R =
    filled.acquire[R].flatMap { _ => 
      defer {
        val a = synchronized { items.dequeue() }
        space.release.as(a)
      }
    }

  def size[R[_]]: Int ! R =
    defer(pure(synchronized { items.size }))
}

object Queue {
  def bounded[A, R[_]](capacity: Long): Queue[A] ! R =
    defer(pure(Queue[A](capacity)))

  def unbounded[A, R[_]]: Queue[A] ! R =
    // With Long.MaxValue permits, space never runs out in practice.
    bounded[A, R](Long.MaxValue)
}
