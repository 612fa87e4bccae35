/*
 * Runs callbacks after a delay on one lazily started daemon timer thread, and returns a function
 * that cancels the pending run.
 */
package okay.scala3.std

import java.util.concurrent.{ Executors, ScheduledExecutorService, TimeUnit }

import scala.concurrent.ExecutionContext

/** Backing timer & executor for okay-scala3. Uses a single daemon thread. */
private[std] object Timers:

  private lazy val scheduler: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { r =>
      val t = new Thread(r, "okay-scala-timer")
      // Daemon status lets the JVM exit while timers are still pending.
      t.setDaemon(true)
      t
    }

  def executionContext: ExecutionContext = ExecutionContext.global

  /**
   * The returned canceller passes false, so a callback that is already running is not interrupted.
   */
  def after(ms: Long)(f: () => Unit): () => Unit =
    val scheduled = scheduler.schedule((() => f()): Runnable, ms, TimeUnit.MILLISECONDS)
    () => { scheduled.cancel(false); () }
