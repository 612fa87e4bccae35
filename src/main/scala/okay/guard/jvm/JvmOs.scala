/*
 * Implements the operating-system interface on the JVM around one scheduled thread, `loop`, on
 * which every caller-facing callback runs. Blocking work, such as reading process or stdin output,
 * waiting for exits and serving HTTP handlers, runs on other threads and hands each result back
 * through `onLoop`. HTTP requests use the async Java client, files use NIO with owner-only
 * permissions for secrets, and child processes report their output line by line. The local HTTP
 * server hands each request to the loop with a reply or a long-lived stream that sends heartbeats.
 */
package okay.guard.jvm

import java.io.{BufferedReader, IOException, InputStream, InputStreamReader}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Paths, StandardOpenOption}
import java.time.Duration
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*
import scala.util.{Failure, Success, Try}

import com.sun.net.httpserver.HttpServer
import okay.guard.local.{Local, Os, Proc, Stream, Web, WebRequest}

/** The JVM build entry. */
object Main {
  /**
   * Starts `Local` on the loop thread, so the program's own code and every later callback share
   * one thread and need no locking.
   */
  def main(args: Array[String]): Unit =
    JvmOs.loop.execute(() => Local(JvmOs, "java -jar okay-guard.jar").main(args.toList))
}

object JvmOs extends Os {
  /**
   * The loop thread is not marked daemon, so the process stays up until `exit` is called.
   */
  val loop: ScheduledExecutorService = 
    Executors.newSingleThreadScheduledExecutor(r => Thread(r, "okay-guard-loop"))
  private def onLoop(f: => Unit): Unit = loop.execute(() => f)
  /**
   * Daemon threads for blocking waits, so a pending read never keeps the JVM alive.
   */
  private def waiting(name: String)(f: => Unit): Unit = {
    val t = Thread(() => f, name)
    t.setDaemon(true)
    t.start()
  }

  /**
   * Futures run on the loop, the same thread as every other callback.
   */
  val ec: ExecutionContext = ExecutionContext.fromExecutor(loop)

  def name = "the JVM"

  def later(ms: Int)(f: => Unit): Unit = loop.schedule((() => f): Runnable, ms, TimeUnit.MILLISECONDS)

  def now: Long = System.currentTimeMillis

  /**
   * Built on first request, with a 30-second connect timeout and the client's normal redirect
   * policy.
   */
  private lazy val client =
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(HttpClient.Redirect.NORMAL).build()

  /**
   * A POST is just `send` with the method fixed.
   */
  def apply(
      url: String, headers: List[(String, String)], body: String
  )(done: Either[String, (Int, Map[String, String], String)] => Unit): Unit = send(url, "POST", headers, body)(done)

  override def send(
      url: String, method: String, headers: List[(String, String)], body: String
  )(done: Either[String, (Int, Map[String, String], String)] => Unit): Unit = {
    // Errors thrown while building the request, such as a malformed URL, are also passed to `done`
    // through `onLoop`, so the caller always gets its result later on the loop and never during
    // this call.
    try {
      val publisher =
        // Only GET, HEAD and DELETE with an empty body send no body. Any other request sends the
        // string as UTF-8, even when it is empty.
        if (
          Set("GET", "HEAD", "DELETE").contains(method.toUpperCase) && body.isEmpty
        ) HttpRequest.BodyPublishers.noBody
        else HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)
      // Headers are added in list order, and a repeated name adds another value. The whole
      // exchange times out after 180 seconds.
      val request = headers
        .foldLeft(
          HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(180))
            .method(method.toUpperCase, publisher)
        )((b, h) => b.header(h._1, h._2)).build()
      // `whenComplete` runs on a client thread, so the callback is moved onto the loop.
      client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete { (r, e) =>
        onLoop {
          // Reports the wrapped cause when there is one, otherwise the exception itself.
          if (e != null) done(Left(Option(e.getCause).getOrElse(e).toString))
          else done(Right((
            r.statusCode, List("content-type", "mcp-session-id").flatMap { h =>
              r.headers.firstValue(h).toScala.map(v => h -> v)
            }.toMap, r.body
          )))
        }
      }: Unit
    } catch { case e: Exception => onLoop(done(Left(e.toString))) }
  }

  def userHome: String = System.getProperty("user.home")
  def join(dir: String, file: String): String = Paths.get(dir, file).toString
  /**
   * Any failure, such as a missing or unreadable file, gives None.
   */
  def read(file: String): Option[String] =
    Try(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).toOption
  def write(file: String, text: String, secret: Boolean): Unit = {
    val p = Paths.get(file).toAbsolutePath
    Files.createDirectories(p.getParent)
    Files.write(p, text.getBytes(StandardCharsets.UTF_8))
    // The file is restricted to the owner. `Try` drops the error where the filesystem has no POSIX
    // permissions.
    if (secret) Try(Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------")))
    ()
  }
  def append(file: String, text: String): Unit = {
    val p = Paths.get(file).toAbsolutePath
    Files.createDirectories(p.getParent)
    // Checked before writing, so only a file this call creates gets owner-only permissions. An
    // existing file keeps its mode.
    val fresh = !Files.exists(p)
    Files.write(p, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    if (fresh) Try(Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------")))
    ()
  }
  /**
   * Returns bare names, or Nil when the path is missing or not a directory. The stream is closed
   * to release the directory handle.
   */
  def list(dir: String): List[String] = {
    val d = Paths.get(dir)
    if (!Files.isDirectory(d)) Nil
    else {
      val s = Files.list(d)
      try s.iterator.asScala.map(_.getFileName.toString).toList finally s.close()
    }
  }
  def remove(file: String): Unit = { Files.deleteIfExists(Paths.get(file)); () }
  /**
   * An empty variable counts as unset.
   */
  def env(variable: String): Option[String] = Option(System.getenv(variable)).filter(_.nonEmpty)
  private val random = new java.security.SecureRandom
  def randomHex(bytes: Int): String = {
    val b = new Array[Byte](bytes)
    random.nextBytes(b)
    // `& 0xff` maps signed bytes to 0–255, so -1 becomes "ff". Sixteen bytes give 32 lower-case
    // hex characters.
    b.map(x => f"${x & 0xff}%02x").mkString
  }

  private def readLines(in: InputStream, name: String)(line: String => Unit, end: () => Unit): Unit = waiting(name) {
    val r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
    // Blank lines are skipped, and an IOException ends reading like end of input. Each line is
    // queued on the loop in order.
    try Iterator.continually(r.readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).foreach(l => onLoop(line(l)))
    catch { case _: IOException => () }
    // The single-threaded loop runs tasks in order, so `end` comes after every queued line.
    onLoop(end())
  }

  /**
   * Handlers start as no-ops. Events are only delivered on the loop, so handlers the caller sets
   * right after `spawn` returns, in the same loop turn, see every event, including an immediate
   * failure.
   */
  def spawn(command: List[String]): Proc = {
    var onLine: String => Unit = _ => ()
    var onEnd: String => Unit = _ => ()
    var onFail: String => Unit = _ => ()
    val started = Try(
      new ProcessBuilder(command.asJava).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    )
    started match {
      case Failure(e) => onLoop(onFail(Option(e.getMessage).getOrElse(e.toString)))
      case Success(p) =>
        readLines(
          p.getInputStream, "okay-guard-" + command.head
        )(l => onLine(l), () => waiting("okay-guard-exit") {
          val code = p.waitFor()
          onLoop(onEnd(code.toString))
        })
    }
    // None when the start failed, which makes `send` and `endInput` do nothing.
    val stdin = started.toOption.map(_.getOutputStream)
    new Proc:
      // Each line gets a newline and is flushed at once. Write errors, such as a child that has
      // already exited, are ignored.
      def send(line: String): Unit = stdin.foreach(o =>
        try { o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush() }
        catch { case _: IOException => () }
      )
      def lines(f: String => Unit): Unit = onLine = f
      def ended(f: String => Unit): Unit = onEnd = f
      def failed(f: String => Unit): Unit = onFail = f
      def endInput(): Unit = stdin.foreach(o => Try(o.close()))
      // `ended` is still reported, through the exit waiter.
      def kill(): Unit = started.foreach(_.destroy())
  }

  def err(text: String): Unit =
    { System.err.print(text); System.err.flush() }
  def out(text: String): Unit =
    { System.out.print(text); System.out.flush() }
  def exit(code: Int): Unit = System.exit(code)
  def stdinLines(line: String => Unit, end: () => Unit): Unit = readLines(System.in, "okay-guard-stdin")(line, end)

  /**
   * Chooses the opener from `os.name`. Launch failures are ignored and the opener's output is
   * discarded.
   */
  def open(url: String): Unit = {
    val os = System.getProperty("os.name").toLowerCase
    val opener = if (os.contains("mac")) "open" else if (os.contains("win")) "explorer" else "xdg-open"
    Try(ProcessBuilder(opener, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start())
    ()
  }

  /**
   * Lists IPv4 addresses of interfaces that are up and not loopback.
   */
  def lanAddresses: List[String] = java.net.NetworkInterface.networkInterfaces().iterator.asScala
    .filter(i => i.isUp && !i.isLoopback).flatMap(_.inetAddresses().iterator.asScala)
    .collect { case a: java.net.Inet4Address => a.getHostAddress }.toList

  def serve(host: String, port: Int)(handle: (WebRequest, Web) => Unit)(ready: Int => Unit): Unit = {
    // Up to 64 connections can queue. With port 0 the system picks one, and `ready` gets the port
    // actually bound.
    val server = HttpServer.create(InetSocketAddress(host, port), 64)
    server.setExecutor(Executors.newCachedThreadPool(r => { val t = Thread(r, "okay-guard-http"); t.setDaemon(true); t }))
    server.createContext("/", x => {
      // At most one byte over the limit is read, enough to detect an oversized body without
      // buffering all of it.
      val body = new String(x.getRequestBody.readNBytes(4_000_001), StandardCharsets.UTF_8)
      // Header names are lower-cased and repeated values are joined with commas.
      val headers = x.getRequestHeaders.asScala.toMap.map((k, v) => k.toLowerCase -> v.asScala.mkString(","))
      val query = Option(x.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).filter(_.nonEmpty).map { kv =>
        // The key is the text before the first '=' and the value follows it, so "a" gives a → "".
        // A later duplicate key replaces an earlier one, and '+' decodes to a space.
        val (k, v) = kv.span(_ != '=')
        java.net.URLDecoder.decode(k, StandardCharsets.UTF_8) -> java.net.URLDecoder.decode(
          v.drop(1), StandardCharsets.UTF_8
        )
      }.toMap
      val req = WebRequest(x.getRequestMethod, x.getRequestURI.getPath, query, headers, body)
      onLoop {
        if (body.length > 4_000_000) { x.sendResponseHeaders(413, -1); x.close() }
        else handle(req, new Web:
          private def headed(hs: List[(String, String)]): Unit = hs.foreach((k, v) => x.getResponseHeaders.set(k, v))
          def reply(status: Int, hs: List[(String, String)], text: String): Unit =
            try {
              headed(hs)
              val bytes = text.getBytes(StandardCharsets.UTF_8)
              // Length -1 declares no body. Otherwise the exact byte count is sent.
              x.sendResponseHeaders(status, if (bytes.isEmpty) -1L else bytes.length.toLong)
              if (bytes.nonEmpty) x.getResponseBody.write(bytes)
              x.close()
            } catch { case _: IOException => x.close() }
          def stream(hs: List[(String, String)]): Stream = {
            // Length 0 starts an open-ended chunked response.
            headed(hs); x.sendResponseHeaders(200, 0)
            new Stream:
              private var gone: () => Unit = () => ()
              private var open = true
              def write(text: String): Unit = if (open) try {
                x.getResponseBody.write(text.getBytes(StandardCharsets.UTF_8))
                x.getResponseBody.flush()
              } catch { case _: IOException => open = false; x.close(); gone() }
              def closed(f: () => Unit): Unit = gone = f
              // A local close does not call the `closed` callback.
              override def close(): Unit = if (open) { open = false; x.close() }
              // Keep-alive comment line so idle streams are not dropped
              private def beat(): Unit = later(15_000) { if (open) { write(":\n\n"); beat() } }
              // The first heartbeat goes out 15 seconds after opening. The chain stops once `open`
              // is false.
              beat()
          })
      }
    })
    server.start()
    ready(server.getAddress.getPort)
  }

  /**
   * Reads a page file from the classpath, or returns None when it is missing.
   */
  def pageModule(file: String): Option[String] = Option(getClass.getResourceAsStream("/okay-guard-page/" + file)).map { in =>
    try new String(in.readAllBytes(), StandardCharsets.UTF_8) finally in.close()
  }
}
