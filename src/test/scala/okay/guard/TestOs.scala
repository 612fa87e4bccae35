package okay.guard

import java.util.concurrent.{CompletableFuture, TimeUnit}
import okay.guard.jvm.JvmOs
import okay.guard.local.{Local, Os}

/** The JVM's Os, with standard input and variables given, and the output, the errors and the exit
  * code kept. */
final class TestOs(input: List[String] = Nil, var vars: Map[String, String] = Map.empty) extends Os:
  export JvmOs.{out => _, err => _, exit => _, stdinLines => _, open => _, send => _, env => _, *}
  val output = new StringBuffer
  val errors = new StringBuffer
  val exited = new CompletableFuture[Int]
  def out(text: String): Unit = output.append(text)
  def err(text: String): Unit = errors.append(text)
  def exit(code: Int): Unit = exited.complete(code)
  def open(url: String): Unit = ()
  def env(variable: String): Option[String] =
    if vars.contains(variable) then vars.get(variable).filter(_.nonEmpty) else JvmOs.env(variable)
  override def send(url: String, method: String, headers: List[(String, String)], body: String)(
      done: Either[String, (Int, Map[String, String], String)] => Unit): Unit = JvmOs.send(url, method, headers, body)(done)
  // The lines come one at a time, apart, as an agent would send them; then the input ends.
  def stdinLines(line: String => Unit, end: () => Unit): Unit =
    input.zipWithIndex.foreach((l, i) => JvmOs.later(300 * (i + 1))(line(l)))
    JvmOs.later(300 * (input.size + 1) + 3000)(end())

object TestOs:
  /** Runs the program with these arguments on the JVM's loop, as its Main does; the exit code. */
  def run(os: TestOs, args: String*): Int =
    JvmOs.loop.execute(() => Local(os, "okay-guard").main(args.toList))
    os.exited.get(60, TimeUnit.SECONDS)
