/*
 * Serves a local web studio over HTTP: the HTML page, its JavaScript modules, a server-sent event
 * stream, a POST /act endpoint and one MCP address per agent. Each request passes allowed first,
 * then handle dispatches it by method and path. Journal entries, calls awaiting a verdict and the
 * studio snapshot are held in memory and pushed through send to every open event stream. A request
 * at an agent's address gets a fresh local id, goes out through Outside.route, and its answer is
 * matched back in answered by that id. The studio and host fields start null and must be set
 * before requests that use them arrive, since meet and act read them unchecked.
 */
package okay.guard.local

import okay.effects.json.{Descent, Json}
import okay.mcp.Rpc
import okay.guard.*

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap, Map => MutableMap}

/** The local studio page: it serves the page, its event stream and its acts, and each agent's own
  * MCP address.
  */
final class StudioPage(os: Os, token: String, options: Options) extends Face:

  /**
   * Stays 0 until serve reports the bound port in listen; allowed and withMeet build addresses
   * from it.
   */
  private var port = 0
  var studio: StudioCore = null
  var host: LocalHost = null
  private val kept = ArrayBuffer[Entry]()
  /**
   * The cap on kept: entry drops the oldest entries beyond this many.
   */
  private val keep = 2000
  /**
   * Open event streams: added on GET /events and removed when their stream closes.
   */
  private val listeners = ArrayBuffer[Stream]()

  /** A call waiting for a verdict; waits keeps them oldest first. */
  case class Waiting(call: Action, reason: String, since: Long, answer: Verdict => Unit)
  /**
   * Keyed by the printed call id, so a second call with the same id replaces the first one here.
   */
  private val waits = LinkedHashMap[String, Waiting]()

  /** Requests passed on for an agent, by the id given here: the agent's own id, and where to reply. */
  private val pending = MutableMap[String, (Json, String => Unit)]()
  /**
   * Numbers forwarded requests, giving each a distinct id local-1, local-2 and so on.
   */
  private var asked = 0
  /**
   * Time of the last request forwarded for the selected agent; 0 means none yet.
   */
  private var seen = 0L
  private var calls = 0

  /** Our own addresses on the network, by which the studio may also be opened: read on demand. */
  private lazy val lanAddresses: List[String] =
    // Lazy, so the system is asked once, at first use in allowed or listen.
    if options.lan then os.lanAddresses else Nil

  /** The headers sent with every reply. */
  private val secure = List(
    "Cache-Control" -> "no-store",
    "X-Content-Type-Options" -> "nosniff",
    "Referrer-Policy" -> "no-referrer",
    "Content-Security-Policy" -> (
      "default-src 'self'; " +
      "style-src 'self' 'unsafe-inline'; " +
      "img-src 'self' data:"))

  /** The page itself: it loads its module with the token. */
  private val html =
    // The token sits in the script URL because module requests are exempt from the token check in
    // allowed.
    s"""<!doctype html>
       |<html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
       |<title>okay-guard</title><link rel="icon" href="${Brand.logo}"></head>
       |<body><div id="app"></div><script type="module" src="/page.js?t=$token"></script></body></html>
       |""".stripMargin

  /**
   * Trims from the front, e.g. at 2001 entries remove(0, 1) drops the single oldest, then
   * broadcasts the new one.
   */
  def entry(e: Entry): Unit =
    kept += e
    if kept.size > keep then kept.remove(0, kept.size - keep)
    send("entry", e.json)
    // A server's tools show in the studio as soon as it answers tools/list.
    if e.kind == Entry.Kind.Server && e.method == "tools/list" then send("studio", withMeet(studio.snapshot))

  def waiting(call: Action, reason: String, answer: Verdict => Unit): Unit =
    val key = Json.print(call.id)
    val w = Waiting(call, reason, os.now, answer)
    waits(key) = w
    // Comparing with eq means a later call that reused this key and replaced the entry is not
    // timed out by this earlier timer.
    os.later(options.waitSeconds * 1000) {
      // At the limit, if no one has answered this very call, it times out.
      if waits.get(key).exists(_ eq w) then verdict(key, Verdict.TimedOut)
    }
    send("waiting", waitingJson())

  /**
   * Removing first makes a second answer for the same key find nothing and return false; the
   * shorter list is broadcast before the caller hears the verdict.
   */
  private def verdict(key: String, v: Verdict): Boolean =
    waits.remove(key) match
      case None    => false
      case Some(w) =>
        send("waiting", waitingJson())
        w.answer(v)
        true

  /**
   * One object per waiting call, oldest first; until is since plus the wait, e.g. since 1000 with
   * 30 seconds gives 31000.
   */
  private def waitingJson(): Json =
    Json.Arr(waits.toVector.map { case (key, w) =>
      Json.obj(
        "key"       -> Json.Str(key),
        "tool"      -> Json.Str(w.call.name),
        "arguments" -> Mask(w.call.arguments),
        "reason"    -> Json.Str(w.reason),
        "since"     -> Json.Num(BigDecimal(w.since)),
        "until"     -> Json.Num(BigDecimal(w.since + options.waitSeconds * 1000L)))
    })

  private def snapshot(): Json =
    Json.obj(
      "studio"  -> withMeet(studio.snapshot),
      "waiting" -> waitingJson(),
      "entries" -> Json.Arr(kept.toVector.map(_.json)))

  /**
   * For a studio event the data passed in is ignored and the snapshot is rebuilt with the meet
   * panel.
   */
  def tell(event: String, data: Json): Unit =
    send(event, if event == "studio" then withMeet(studio.snapshot) else data)

  /** The selected agent's address, for the meet panel, and whether anything has reached it yet. */
  private def withMeet(j: Json): Json = j match
    // Without host, studio or an existing selected agent, the object passes through unchanged.
    case Json.Obj(fields) if host != null && studio != null && studio.agents.contains(studio.selected) =>
      val a = studio.selected
      // Connected means a request was forwarded within the last ten minutes, 600000 ms.
      val connected = seen > 0 && os.now - seen < 10 * 60 * 1000
      Json.Obj(fields :+ ("meet" -> Json.obj(
        "agent"     -> Json.Str(a),
        "url"       -> Json.Str(s"http://127.0.0.1:$port/m/${host.meetKey(a)}/mcp"),
        "state"     -> Json.Str(if connected then "your agent is connected" else "waiting for your agent"),
        "seen"      -> Json.Num(BigDecimal(seen)),
        "calls"     -> Json.num(calls),
        "prompt"    -> Json.Str(okay.guard.Payments.prompt),
        "taken"     -> Json.Bool(false),
        "take"      -> Json.Str(""),
        "simulated" -> Json.Bool(
          studio.agents.get(a).exists(_.servers.headOption.exists(_.command == okay.guard.Payments.command))))))
    case other => other

  /** One address per agent: only the agent open in the studio is answered through its own. */
  private def meet(key: String, body: String, answer: (Int, String) => Unit): Unit =
    // An unknown key gets a plain 404, not a JSON-RPC error.
    host.agentOfKey(key) match
      case None => answer(404, Json.print(Json.obj("error" -> Json.Str("no such address"))))
      case Some(agent) =>
        Rpc.decode(body) match
          // There is no id to echo, so Null is used.
          case Left(e) => answer(400, Rpc.encode(Rpc.Failed(Json.Null, Rpc.Code.ParseError, s"not JSON-RPC: ${e.message}", None)))
          // The notification's own body goes out unchanged, and the HTTP answer is 202 whether or
          // not it was forwarded.
          case Right(Rpc.Notify(_, _)) =>
            // Notifications are passed on only for the agent open in the studio.
            if agent == studio.selected then Outside.route(studio, agent, body, answered)
            answer(202, "")
          case Right(Rpc.Request(id, method, params)) =>
            if agent != studio.selected then
              // The refusal is a JSON-RPC error inside an HTTP 200, so the agent reads it as an
              // answer.
              answer(200, Rpc.encode(Rpc.Failed(id, -32000,
                s"okay-guard: the agent $agent is not the one open in the studio: choose it there, and try again",
                None)))
            else
              asked += 1
              // The local id replaces the agent's so answers from outside can be matched; pending
              // keeps the agent's id to restore in the reply.
              val rid = s"local-$asked"
              pending(rid) = (id, l => answer(200, l))
              // After 170 seconds an unanswered request gets an error; whichever of this timer or
              // answered removes the entry first replies, and the other finds nothing.
              os.later(170000) {
                pending.remove(rid).foreach { case (id, respond) =>
                  respond(Rpc.encode(Rpc.Failed(id, -32000, "okay-guard: no answer in time", None))) }
              }
              seen = os.now
              if method == "tools/call" then calls += 1
              Outside.route(studio, agent, Rpc.encode(Rpc.Request(Json.Str(rid), method, params)), answered)
              // Pushes the meet panel again so the new seen and calls counts show.
              tell("studio", Json.Null)
          // Other decoded messages are accepted with 202 and dropped.
          case Right(_) => answer(202, "")

  /**
   * Only string ids still in pending are answered; a late answer after the timeout, or any other
   * line, is ignored.
   */
  private def answered(line: String): Unit =
    Rpc.decode(line) match
      case Right(Rpc.Answer(Json.Str(rid), result)) =>
        pending.remove(rid).foreach { case (id, respond) => respond(Rpc.encode(Rpc.Answer(id, result))) }
      case Right(Rpc.Failed(Json.Str(rid), code, message, data)) =>
        pending.remove(rid).foreach { case (id, respond) => respond(Rpc.encode(Rpc.Failed(id, code, message, data))) }
      case _ =>

  private def send(event: String, data: Json): Unit =
    // Server-sent event framing: an event line, a data line, then a blank line ends the message.
    val message = s"event: $event\ndata: ${Json.print(data)}\n\n"
    // A write that fails takes its stream out of listeners, so the walk is over a copy.
    listeners.toList.foreach(_.write(message))

  private def same(a: String, b: String): Boolean =
    // ORs the XOR of every character pair, so the work does not stop at the first difference;
    // different lengths return false at once.
    a.length == b.length && a.zip(b).foldLeft(0)((acc, p) => acc | (p._1 ^ p._2)) == 0

  /** Whether a request may pass: the right host, the token, and for a POST the page's origin and JSON. */
  private def allowed(req: WebRequest): Either[(Int, String), Unit] =
    val host = req.headers.getOrElse("host", "")
    val hosts = Set(s"127.0.0.1:$port", s"localhost:$port") ++ lanAddresses.map(_ + s":$port")
    val t = req.query.getOrElse("t", "")
    // Module requests skip the token, since the page loads them by URL.
    val module = req.method == "GET" && req.path.matches("/(page|internal-[0-9a-f]+)\\.js")
    val agentAddress = req.path.matches("/m/[0-9a-f]{32}/mcp")
    val origin = req.headers.getOrElse("origin", "")
    if !hosts(host) then Left(421 -> "this page answers only at 127.0.0.1")
    // An agent's address refuses any request that carries an Origin, as a page's would.
    else if agentAddress then
      if origin.isEmpty then Right(())
      else Left(403 -> "an agent's address: not a page's")
    else if !module && !same(t, token) then Left(403 -> "no access")
    else if req.method == "POST" then
      val kind = req.headers.getOrElse("content-type", "")
      if !hosts.map("http://" + _).contains(origin) then Left(403 -> "not from the page")
      else if !kind.startsWith("application/json") then Left(415 -> "JSON only")
      else Right(())
    else Right(())

  def listen(wanted: Int, ready: (String, List[String]) => Unit): Unit =
    // On every interface, if they asked for the studio on the network: still with the token in hand.
    os.serve(if options.lan then "0.0.0.0" else "127.0.0.1", wanted)(
      (rq, web) => handle(rq, web)) { (p) =>
        port = p
        ready(s"http://127.0.0.1:$port/?t=$token", lanAddresses.map(a => s"http://$a:$port/?t=$token"))
      }

  private def reply(web: Web, status: Int, kind: String, body: String): Unit =
    // Content-Type goes first, followed by the shared headers.
    web.reply(status, ("Content-Type" -> kind) :: secure, body)

  private def handle(req: WebRequest, web: Web): Unit =
    allowed(req) match
      case Left((status, why)) => reply(web, status, "text/plain; charset=utf-8", why)
      case Right(()) =>
        (req.method, req.path) match
          case ("GET", "/") => reply(web, 200, "text/html; charset=utf-8", html)

          case ("GET", p) if p == "/page.js" || p.matches("/internal-[0-9a-f]+\\.js") =>
            // drop(1) strips the leading slash, e.g. /page.js becomes page.js.
            os.pageModule(p.drop(1)) match
              case Some(text) => reply(web, 200, "text/javascript; charset=utf-8", text)
              case None => reply(web, 404, "text/plain", s"no ${p.drop(1)} beside the guard: build it as the README says")

          case ("GET", "/events") =>
            val stream = web.stream(List("Content-Type" -> "text/event-stream", "Cache-Control" -> "no-store"))
            // The snapshot is written before the stream joins listeners, so each new stream starts
            // from full state.
            stream.write(s"event: snapshot\ndata: ${Json.print(snapshot())}\n\n")
            listeners += stream
            stream.closed(() => listeners -= stream)

          case _ if req.path.matches("/m/[0-9a-f]{32}/mcp") =>
            req.method match
              case "POST" =>
                // Splitting /m/<key>/mcp gives "", "m", key and "mcp", so index 2 is the key; 202
                // replies carry no headers or body.
                meet(req.path.split("/")(2), req.body, (status, body) =>
                  if status == 202 then web.reply(202, Nil, "") else reply(web, status, "application/json", body))
              // DELETE is acknowledged with 204 and changes nothing.
              case "DELETE" => web.reply(204, Nil, "")
              case _        => reply(web, 405, "text/plain", "POST only")

          case ("POST", "/act") =>
            val (status, body) = act(req.body)
            reply(web, status, "application/json", body)

          case _ => reply(web, 404, "text/plain", "no such page")

  private def act(body: String): (Int, String) =
    Descent.parse(body) match
      case Left(e)                      => (400, Json.print(Json.obj("error" -> Json.Str(e.message))))
      case Right(o @ Json.Obj(_))       =>
        o.get("type") match
          case Some(Json.Str("verdict")) =>
            // A missing key becomes "", which matches no waiting call and ends in 404.
            val key = o.get("key") match { case Some(Json.Str(k)) => k; case _ => "" }
            val v = o.get("approve") match
              case Some(Json.Bool(true)) =>
                // Arguments sent with the act override the call's own; if the key no longer waits,
                // v is None and the reply is 404.
                waits.get(key).map(w => Verdict.Approve(o.get("arguments").getOrElse(w.call.arguments)))
              case _ => Some(Verdict.Refuse(o.get("reason") match { case Some(Json.Str(r)) => r; case _ => "refused" }))
            val ok = v.exists(verdict(key, _))
            if ok then (200, "{}") else (404, Json.print(Json.obj("error" -> Json.Str("no such call waits"))))
          // The journal as a file in the asked format, or its verification.
          case Some(Json.Str("journal")) =>
            // A failed verification is still a 200, with its reason after Broken.
            val files = host.journalFiles
            o.get("format") match
              case Some(Json.Str("verify")) =>
                files.verify match
                  case Right(said) => (200, Json.print(Json.obj("said" -> Json.Str(said))))
                  case Left(e) => (200, Json.print(Json.obj("said" -> Json.Str(s"Broken: $e"))))
              case f =>
                // Format defaults to jsonl; the name ends in .csv only for csv, while asFile gets
                // the format as given.
                val format = f match { case Some(Json.Str(x)) => x; case _ => "jsonl" }
                val n = files.records().size
                val day = okay.guard.Days.day(os.now)
                (200, Json.print(Json.obj(
                  "name" -> Json.Str(s"okay-guard-journal-$day.${if format == "csv" then "csv" else "jsonl"}"),
                  "text" -> Json.Str(files.asFile(format)),
                  "said" -> Json.Str(s"$n records, from ${files.dir}"))))
          case Some(Json.Str("backup")) =>
            (200, Json.print(Json.obj(
              "okay-guard" -> Json.Str("backup"),
              "version"    -> Json.num(1),
              "agents"     -> Json.Obj(studio.agents.toVector.map { case (n, a) => n -> a.json }),
              "results"    -> Json.Obj(host.results.toVector.map { case (a, rs) => a -> Json.Obj(rs.toVector) }),
              "meet"       -> Json.Obj(host.meets.toVector.map { case (a, k) => a -> Json.Str(k) }))))
          case Some(Json.Str("restore")) =>
            o.get("copy") match
              // Agents that fail AgentDef.read are skipped, results must be objects, and meet keys
              // must be 32 lowercase hex digits, the shape agent addresses accept.
              case Some(c @ Json.Obj(_)) if c.fields.toMap.get("okay-guard").contains(Json.Str("backup")) =>
                val fs = c.fields.toMap
                def objOf(k: String) = fs.get(k) match { case Some(Json.Obj(fs)) => fs; case _ => Vector.empty }
                val agents = objOf("agents").flatMap { (_, v) => AgentDef.read(v).toOption }
                agents.foreach(studio.save)
                objOf("results").foreach { (a, v) =>
                  v match { case ro @ Json.Obj(_) => host.saveResults(a, ro.fields.toMap); case _ => () } }
                objOf("meet").foreach { (a, v) =>
                  v match { case Json.Str(k) if k.matches("[0-9a-f]{32}") => host.setMeet(a, k); case _ => () } }
                // The first restored agent becomes the one open in the studio.
                agents.headOption.foreach(a => studio.selected = a.name)
                studio.agents.get(studio.selected).foreach(studio.serversOf)
                tell("studio", Json.Null)
                (200, Json.print(Json.obj("said" -> Json.Str(s"${agents.size} agents"))))
              case _ =>
                (400, Json.print(Json.obj("error" -> Json.Str("not a backup of okay-guard"))))
          case Some(Json.Str(kind)) =>
            // Any other type goes to the studio core, and its errors become 409.
            studio.act(kind, o) match
              case Right(j) => (200, Json.print(j))
              case Left(e)  => (409, Json.print(Json.obj("error" -> Json.Str(e))))
          case _ => (400, Json.print(Json.obj("error" -> Json.Str("an act's type"))))
      // Valid JSON that is not an object is refused with 400.
      case Right(_) => (400, Json.print(Json.obj("error" -> Json.Str("an object"))))
