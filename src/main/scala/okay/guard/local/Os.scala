/*
 * Declares, as abstract members only, the host services a program needs: files, environment,
 * console, child processes, opening a URL and an HTTP server, plus the handles these hand out.
 * Results come through callbacks rather than return values: serve passes each request with a Web
 * to answer it and calls ready with an Int, and a spawned Proc delivers output lines, its end and
 * its failure to registered functions.
 */
package okay.guard.local

import okay.guard._
import scala.concurrent.ExecutionContext

trait Os extends Timers with Post:

  def ec: ExecutionContext
  def name: String
  def userHome: String
  def join(dir: String, file: String): String
  def read(file: String): Option[String]
  def write(file: String, text: String, secret: Boolean = true): Unit
  def append(file: String, text: String): Unit
  def list(dir: String): List[String]
  def remove(file: String): Unit
  def env(variable: String): Option[String]
  def randomHex(bytes: Int): String
  def spawn(command: List[String]): Proc
  def err(text: String): Unit
  def out(text: String): Unit
  def exit(code: Int): Unit
  def stdinLines(line: String => Unit, end: () => Unit): Unit
  def open(url: String): Unit
  def lanAddresses: List[String]
  def serve(host: String, port: Int)(handle: (WebRequest, Web) => Unit)(ready: Int => Unit): Unit

  /** The HTML page for the named module, if there is one. */
  def pageModule(file: String): Option[String]

final case class WebRequest(method: String, path: String, query: Map[String, String], headers: Map[String, String], body: String)

trait Web:
  def reply(status: Int, headers: List[(String, String)], body: String): Unit
  def stream(headers: List[(String, String)]): Stream

trait Stream:
  def write(text: String): Unit
  def closed(f: () => Unit): Unit
  /**
   * The default does nothing, so an implementation overrides it only when a stream has something
   * to release.
   */
  def close(): Unit = ()

trait Proc:
  def send(line: String): Unit
  def lines(f: String => Unit): Unit
  def ended(f: String => Unit): Unit
  def failed(f: String => Unit): Unit
  def endInput(): Unit
  def kill(): Unit
