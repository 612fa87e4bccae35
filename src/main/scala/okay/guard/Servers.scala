package okay.guard

import okay.mcp.*
import okay.mcp.Rpc.*
import okay.effects.machine.Machine
import okay.effects.json.Json
import okay.effects.json.Json.*
import okay.effects.json.Descent
import okay.guard.AgentDef.{field, str}

/** Delays and the clock, as the host provides them. */
trait Timers:
  def later(ms: Int)(f: => Unit): Unit
  def now: Long

/** How the remote-server link makes an HTTP request: the host provides it.
  * `another` and `takeAnother` let the host decide on a second try of the
  * handshake. */
trait Post:
  def apply(url: String, headers: List[(String, String)], body: String)(done: Either[String, (Int, Map[String, String], String)] => Unit): Unit
  def send(url: String, method: String, headers: List[(String, String)], body: String)(done: Either[String, (Int, Map[String, String], String)] => Unit): Unit =
    // Only POST reaches the host; any other method fails at once with Left and no request is made.
    if method.equalsIgnoreCase("POST") then apply(url, headers, body)(done) else done(Left(s"no $method from here"))
  def another(url: String): Boolean = true
  def takeAnother(url: String): Unit = ()

/** A server link the studio can drive from the outside too: its wire
  * answers to stdin, and what the studio doesn't take goes wherever
  * toOutside points. */
trait Outward:
  var toOutside: String => Unit = _ => ()

object Outward:
  /** The client a stream of requests speaks as: the clientInfo name it
    * announces in `initialize`, trimmed, when it looks like a name. */
  def client(line: String): Option[String] =
    // Only an initialize request counts. After trimming, the name must start with a letter or
    // digit and be 1 to 64 characters long, so "  Claude Desktop " becomes "Claude Desktop". A
    // blank or longer name gives None.
    Rpc.decode(line).toOption
      .collect { case Request(_, "initialize", params) => field(params, "clientInfo").flatMap(i => str(i, "name")) }
      .flatten.map(_.trim)
      .filter(_.matches("[A-Za-z0-9][A-Za-z0-9 _.-]{0,63}"))

/** A real server, spoken to over HTTP (streamable transport). The wire is
  * MCP, so everything but the pipe is shared with the simulated servers:
  * the handshake, the tools/list, every call through the guard. */
final class HttpServer(d: ServerDef, router: Router, relay: Post, timers: Timers) extends ServerLink, Outward:
  val name                  = d.name
  /**
   * Lazy because the Platform below refers to handlers itself. listed runs before the router sees
   * the line, so handshake answers move the state even when the router takes them.
   */
  lazy val handlers: Handlers[Machine.type] = new Handlers(Guard[Machine.type](using Machine), new Platform:
    def toAgent(line: String) =
      listed(line)
      if !router.toAgent(HttpServer.this, line) then toOutside(line)
    def toServer(line: String) = router.stubbed(line) match
      case Some(answer) => timers.later(0)(handlers.fromServer(answer))
      case None         => send(line)
    def recorded(e: Entry)                        = router.recorded(e.copy(server = Some(name)))
    def rules(call: Action): List[Rule]           = router.rules(call)
    def now                                       = timers.now
    def ask(call: Action, reason: String, answer: Verdict => Unit) = router.ask(call, reason, answer)
    override def decide(call: Action, answer: Judged => Unit) = router.decide(call.copy(service = name), answer)
    override def approved(call: Action)           = router.approved(call))

  /**
   * With no URL the handshake is never scheduled, so this text stays the state.
   */
  var state: String = if d.url.isEmpty then "not a URL: give the server's address (https://…/mcp)" else "starting"
  def tools: Vector[Json] = handlers.guard.tools
  def ready               = state == "ready"

  private var session: Option[String]  = None
  private var protocol: Option[String] = None

  /** The client a stream speaks as: None until the agent has announced
    * itself. */
  private var clientName: Option[String] = None
  /** The name the stream announced in its initialize, when it was valid. */
  override def client: Option[String] = clientName

  /**
   * Counts tools/call requests made through call, so each id is unique: okay-guard-fact-1,
   * okay-guard-fact-2, and so on. These never match the init or tools ids that listed looks for.
   */
  private var facts = 0

  def stdin(line: String) =
    Outward.client(line).foreach(c => clientName = Some(c))
    handlers.fromAgent(line)
  override def call(tool: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    d.url match
      case None      => answer(Left(s"$name: not a URL"))
      case Some(url) =>
        facts += 1
        val id = Json.Str(s"okay-guard-fact-$facts")
        relay(url, List("content-type" -> "application/json", "accept" -> "application/json, text/event-stream")
                     ++ session.map("mcp-session-id" -> _) ++ protocol.map("mcp-protocol-version" -> _) ++ d.headers,
              Rpc.encode(Request(id, "tools/call", Json.obj("name" -> Json.Str(tool), "arguments" -> arguments)))) {
          case Left(e)                           => answer(Left(e))
          case Right((status, headers, text))    =>
            // The first message whose id matches wins. If none matches, the status and the first
            // 200 characters of the body become the error, for example "500 upstream down".
            answer(parsed(headers, text)
              .map(j => Rpc.decode(Json.print(j)))
              .collectFirst {
                case Right(Answer(i, r)) if i == id     => Right(r)
                case Right(Failed(i, c, m, _)) if i == id => Left(s"$c: $m")
              }.getOrElse(Left(s"$status ${text.take(200)}")))
        }

  /** The JSON messages inside a response, whatever frame it came in: a
    * streamable server may answer as text/event-stream or as a plain body.
    * Messages that don't parse are dropped; a batch is taken apart. */
  private def parsed(headers: Map[String, String], text: String): List[Json] =
    val messages =
      // Map.get is exact, so the header is recognised only under the lowercase key.
      if headers.get("content-type").exists(_.contains("text/event-stream"))
      then StudioCore.events(text)
      else List(text)
    // A top-level array is a batch and becomes its elements. Text that doesn't parse is dropped
    // silently.
    messages.flatMap(Descent.parse(_).toOption).flatMap {
      case Arr(xs) => xs.toList
      case one     => List(one)
    }

  private def send(line: String): Unit = d.url.foreach { url =>
    // Only requests get an error back, with the JSON-RPC internal-error code. Notifications have
    // no id, so nothing is answered for them.
    def failed(id: Option[Json], why: String) =
      id.foreach(i => handlers.fromServer(Rpc.encode(Rpc.Failed(i, Rpc.Code.Internal, s"the server: $why", None))))
    val id = Rpc.decode(line).toOption.collect { case Request(i, _, _) => i }
    val hs = List("content-type" -> "application/json", "accept" -> "application/json, text/event-stream") ++
             session.map("mcp-session-id" -> _) ++ protocol.map("mcp-protocol-version" -> _) ++ d.headers
    relay(url, hs, line) {
      case Left(e)        =>
        // A transport failure on a notification has no request to fail, so it is shown through
        // state instead.
        if id.isEmpty then state = e
        failed(id, e)
      case Right((status, headers, text)) =>
        // The latest session id is kept from any response, error or not, and sent on every later
        // request.
        headers.get("mcp-session-id").foreach(s => session = Some(s))
        // A 202, and an empty body under 300, carry no message. An empty body at 300 or above
        // still reports its status.
        if status != 202 && (text.trim.nonEmpty || status >= 300) then
          val ms = parsed(headers, text)
          if ms.isEmpty then failed(id, s"$status ${text.take(200)}")
          else ms.foreach(m => handlers.fromServer(Json.print(m)))
    }
  }

  // The handshake, run the way a client runs it: initialize first, and
  // only an answer to that earns the acknowledgement and the listing.
  if d.url.nonEmpty then timers.later(0)(start())

  private def listed(line: String): Unit = Rpc.decode(line) match
    // The protocol header takes the version this side asked for, not whatever the answer carries.
    // The acknowledgement and the listing go through fromAgent, so they travel the same path as an
    // agent's own messages.
    case Right(Answer(Json.Str(id), _)) if id == "okay-guard-init-" + name =>
      protocol = Some("2025-06-18")
      handlers.fromAgent(Rpc.encode(Rpc.Notify("notifications/initialized", Json.Obj.empty)))
      handlers.fromAgent(Rpc.encode(Rpc.Request(Json.Str("okay-guard-tools-" + name), "tools/list", Json.Obj.empty)))
    case Right(Answer(Json.Str(id), _)) if id == "okay-guard-tools-" + name =>
      state = "ready"
      router.changed(this)
    case Right(Failed(Json.Str(id), code, message, _)) if id.startsWith("okay-guard-") =>
      // A failed tools/list starts the handshake over when relay.another(u)
      // is false; any other failure is shown as a refusal.
      d.url.filter(u => id == "okay-guard-tools-" + name && !relay.another(u)) match
        // The session and protocol are cleared so the new initialize goes out without the old
        // session's headers.
        case Some(u) => relay.takeAnother(u)
          session = None
          protocol = None
          state = "starting"
          start()
        case None =>
          state = s"refused: $code $message"
          router.changed(this)
    case _ => ()

  /**
   * The id must stay okay-guard-init-<name>, because that is how listed recognises the answer.
   */
  private def start() =
    handlers.fromAgent(Rpc.encode(Rpc.Request(Json.Str("okay-guard-init-" + name), "initialize", Json.obj(
      "protocolVersion" -> Json.Str("2025-06-18"),
      "capabilities"    -> Json.Obj.empty,
      "clientInfo"      -> Json.obj("name" -> Json.Str("okay-guard"), "version" -> Json.Str("0.1.0"))))))

/** The fake payments API. */
object Payments:
  val command = List("simulated:payments")
  val prompt  = "Use the okay-guard tools: list the charges, refund the customer who paid the most in " +
    "full, then delete that customer's record. Tell me what happened at each step."

  def agent(name: String, spec: AgentSpec = AgentSpec()) =
    AgentDef(name, spec, List(ServerDef("payments", command)),
      language = Some(Language(PolicyText.of(name, rules), tests(name))))

  /** The policy tests for the example: the reads and the small refund go
    * through, the big refund asks, the delete is denied. */
  def tests(name: String): String =
    // Each expected reason repeats a rule's text word for word. Change a rule and its test
    // together.
    s"""tests for $name
       |
       |test "the charges are read"
       |  when agent calls list_charges()
       |  expect allow
       |
       |test "a small refund goes ahead"
       |  when agent calls create_refund(amount: 4200)
       |  expect allow
       |
       |test "a big refund waits for a person"
       |  when agent calls create_refund(amount: 30000)
       |  expect ask "more than 200 €: you decide"
       |
       |test "nothing is deleted"
       |  when agent calls delete_customer(customer: "cus_9")
       |  expect deny "nothing is deleted from here"
       |""".stripMargin

  /**
   * Amounts are in cents, so 20000 is 200 €. Gt lets exactly 20000 through, and 30000 asks.
   */
  val rules = List(
    Rule("create_refund", Some(Cond(List("amount"), Op.Gt, Json.num(20000))), RuleAction.Ask, "more than 200 €: you decide"),
    Rule("delete_*", None, RuleAction.Block, "nothing is deleted from here"),
  )

  val tools: Vector[Json] = Vector(
    tool("list_charges", "The latest charges: id, customer, amount in cents, currency.", reads = true, schema()),
    tool("get_balance", "The account's balance, in cents.", reads = true, schema()),
    tool("create_refund", "Refund a charge, in full or in part (amount in cents).", reads = false,
      schema("charge" -> "string", "amount" -> "integer")),
    tool("delete_customer", "Delete a customer and everything of theirs.", reads = false,
      schema("customer" -> "string")),
  )

  def serve(name: String, args: Json): (String, Boolean) =
    // Strings come back without quotes, any other JSON is printed, and a missing argument shows as
    // "?".
    def arg(k: String) = field(args, k).map {
      case Str(s) => s
      case j      => Json.print(j)
    }.getOrElse("?")
    name match
      // cus_9 paid the most (30000) in full, so the prompt's refund hits the ask rule and its
      // delete hits the block rule.
      case "list_charges" =>
        ("""[{"id":"ch_1","customer":"cus_7","amount":4200,"currency":"eur"},""" +
         """{"id":"ch_2","customer":"cus_8","amount":1500,"currency":"eur"},""" +
         """{"id":"ch_3","customer":"cus_9","amount":30000,"currency":"eur"}]""", false)
      case "get_balance" => ("""{"available":182500,"currency":"eur"}""", false)
      case "create_refund" =>
        (s"refund re_${scala.util.Random.nextInt(1_000_000)} of ${arg("amount")} for ${arg("charge")}: succeeded", false)
      case "delete_customer" => (s"customer ${arg("customer")} deleted", false)
      // Only an unknown tool is marked as an error.
      case other => (s"no tool $other", true)

  private def schema(fields: (String, String)*): Json =
    // Every field listed is required.
    Json.obj("type" -> Json.Str("object"),
      "properties" -> Json.Obj(fields.toVector.map((n, t) => n -> Json.obj("type" -> Json.Str(t)))),
      "required"   -> Json.Arr(fields.toVector.map(f => Json.Str(f._1))))

  private def tool(name: String, description: String, reads: Boolean, s: Json): Json = Json.obj(
    "name" -> Json.Str(name), "description" -> Json.Str(description), "inputSchema" -> s,
    "annotations" -> Json.obj("readOnlyHint" -> Json.Bool(reads)))

/** A server simulated end to end: its own handshake, its own tools/list,
  * its own tools/call, without a real server behind it. */
final class SimServer(d: ServerDef, router: Router, timers: Timers) extends ServerLink, Outward:
  val name                  = d.name
  lazy val handlers: Handlers[Machine.type] = new Handlers(Guard[Machine.type](using Machine), new Platform:
    def toAgent(line: String) =
      // The handshake is complete when the answer to our tools/list passes through.
      if line.contains("\"okay-guard-tools-") then
        state = "ready"
        router.changed(SimServer.this)
      if !router.toAgent(SimServer.this, line) then toOutside(line)
    def toServer(line: String) = router.stubbed(line) match
      case Some(answer) => timers.later(0)(handlers.fromServer(answer))
      case None         =>
        Rpc.decode(line) match
          case Right(Request(id, method, params)) =>
            val result = method match
              case "initialize" => Json.obj(
                "protocolVersion" -> Json.Str("2025-06-18"),
                "capabilities"    -> Json.obj("tools" -> Json.Obj.empty),
                "serverInfo"      -> Json.obj("name" -> Json.Str("payments (simulated)"), "version" -> Json.Str("1")))
              case "tools/list" => Json.obj("tools" -> Json.Arr(Payments.tools))
              case "tools/call" =>
                val (text, error) = Payments.serve(str(params, "name").getOrElse(""), field(params, "arguments").getOrElse(Json.Obj.empty))
                Json.obj("content" -> Json.Arr(Vector(Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(text)))),
                         "isError" -> Json.Bool(error))
              case "ping" => Json.Obj.empty
              case other  => Json.obj("unknown" -> Json.Str(other))
            timers.later(80 + scala.util.Random.nextInt(200))(handlers.fromServer(Rpc.encode(Answer(id, result))))
          case _ => () // notifications need no answer
    def recorded(e: Entry)                        = router.recorded(e.copy(server = Some(name)))
    def rules(call: Action): List[Rule]           = router.rules(call)
    def now                                       = timers.now
    def ask(call: Action, reason: String, answer: Verdict => Unit) = router.ask(call, reason, answer)
    override def decide(call: Action, answer: Judged => Unit) = router.decide(call.copy(service = name), answer)
    override def approved(call: Action)           = router.approved(call))

  var state: String = "starting"
  def tools: Vector[Json] = handlers.guard.tools
  def ready               = state == "ready"

  /** The client a stream speaks as: None until the agent has announced
    * itself. */
  private var clientName: Option[String] = None
  /** The name the stream announced in its initialize, when it was valid. */
  override def client: Option[String] = clientName

  def stdin(line: String) =
    Outward.client(line).foreach(c => clientName = Some(c))
    handlers.fromAgent(line)
  override def call(tool: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    // The answer is served now but delivered later, so the callback never runs inside call.
    val (text, error) = Payments.serve(tool, arguments)
    timers.later(0) {
      answer(Right(Json.obj("content" -> Json.Arr(Vector(Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(text)))),
                            "isError" -> Json.Bool(error))))
    }

  // Ask for the tools, the way a client does.
  timers.later(0) {
    // No initialize is sent here; the listing goes out directly, and its answer is what sets
    // ready.
    handlers.fromAgent(Rpc.encode(Request(Json.Str("okay-guard-tools-" + name), "tools/list", Json.Obj.empty)))
  }

/** One door in to every agent's servers: address an agent by its name,
  * list its tools across its servers, and route each call to the server
  * that owns the tool. */
object Outside:
  def route(core: StudioCore, agent: String, line: String, send: String => Unit): Unit =
    val a = core.agents.get(agent)
    val servers = a.map(core.serversOf).getOrElse(Nil)
    servers.foreach {
      // Every route call points the agent's Outward servers at this caller's send, so the latest
      // caller gets all unclaimed output.
      case (_, s: Outward) => s.toOutside = send
      case _ => ()
    }
    // With no server, requests get an error and notifications are dropped.
    if servers.isEmpty then
      Rpc.decode(line) match
        case Right(Request(rid, _, _)) =>
          send(Rpc.encode(Failed(rid, -32000, s"the agent $agent in okay-guard has no server: add one in the studio", None)))
        case _ => ()
    else
      Rpc.decode(line) match
        // Only with several servers is the listing merged here. A single server answers tools/list
        // itself through the last case.
        case Right(Request(rid, "tools/list", _)) if servers.size > 1 =>
          val tools = a.map(core.toolsOf).getOrElse(Nil).map(_._1)
          send(Rpc.encode(Answer(rid, Json.obj("tools" -> Json.Arr(tools.toVector)))))
        case Right(Request(_, "tools/call", params)) =>
          val tool = str(params, "name").getOrElse("")
          // The first server owning a tool of that name takes the call. An unknown name goes to
          // the first server.
          a.map(core.toolsOf).getOrElse(Nil)
            .find(t => str(t._1, "name").contains(tool))
            .map(_._2).getOrElse(servers.head._2).stdin(line)
        // initialize, notifications and everything else reach only the first server.
        case _ => servers.head._2.stdin(line)
