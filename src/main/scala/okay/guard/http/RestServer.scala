package okay.guard.http

import scala.collection.mutable.ArrayBuffer
import okay.effects.Runner
import okay.effects.json.{Descent, Json}, Json._, Descent.parse
import okay.effects.machine.Machine
import okay.guard.*
import okay.mcp.Rpc

/** A guarded REST API served as MCP, the shape of an HTTP server is the shape of the tools.
  * The operations a server offers are found by reading the OpenAPI document it was given.
  * Every call made to it becomes an action like the others, and is governed as they are.
  * Only a description written in JSON is read. */
class RestServer(
  d:      ServerDef,
  router: Router,
  post:   Post,
  timers: Timers
) extends ServerLink with Outward:

  val name = d.name
  /** What the server is doing: reading its OpenAPI, starting, ready, or why it failed. */
  var state = "reading its OpenAPI"

  /** Where the description is, and where to from there. */
  private val (specUrl, givenBase) = d.openapi.getOrElse("" -> None)

  /** What the description of the API said, once it has been read,
    * and the adapter that calls by it. */
  private var api: Option[(HttpAdapter, String, Vector[Json])] = None

  /** What is told to it while the description is still being read:
    * the server is not in hand for a moment, and must not lose anything
    * for that moment. Told again, once it is, everything that was said. */
  private val early = ArrayBuffer.empty[String]

  /** Read the description, and build from it the tools. */
  post.send(specUrl, "GET", List("accept" -> "application/json") ++ d.headers, "") {
    case Left(e)                  => failed(s"could not read its OpenAPI: $e")
    case Right((status, _, text)) => {
      if status / 100 != 2 then failed(s"could not read its OpenAPI: HTTP $status")
      else parse(text).left.map(_.message).flatMap(spec => OpenApi.read(spec).map(spec -> _)) match {
        case Left(e) => failed(s"its OpenAPI does not read: $e (JSON only)")
        case Right((spec, read)) => {
          val base = givenBase.getOrElse(RestServer.base(spec, specUrl))
          val tools = read.routes.map(RestServer.described(_, spec))
          // The trailing slash is dropped so that a target beginning with one does not make a
          // double slash.
          api = Some((HttpAdapter(name, read), base.stripSuffix("/"), tools))
          state = "starting"
          // Replayed only after api is set, so each queued line is answered from the description
          // and not with the waiting state.
          early.toList.foreach(serve)
          early.clear()
        }
      }
    }
  }

  private def request(op: String, arguments: Json)(done: Either[String, (Int, String)] => Unit): Unit = api match
    case None                    => done(Left(state))
    case Some((adapter, base, _)) => adapter.request(op, arguments) match
      case None      => done(Left(s"no operation $op in $name's OpenAPI"))
      case Some(req) => post.send(base + req.target, req.method, req.headers.toList ++ d.headers ++ List("accept" -> "application/json"), req.body) {
        case Left(e)                  => done(Left(s"$name could not be reached: $e"))
        case Right((status, _, text)) => done(Right((status, text)))
      }

  private def failed(why: String): Unit =
    state = why
    // On failure the queued lines are still replayed: with api empty, serve answers each one with
    // the failure as its error.
    router.changed(this); early.toList.foreach(serve); early.clear()

  lazy val handlers: Handlers[Machine.type] = Handlers(Guard[Machine.type](using Machine), new Platform:
    def toAgent(line: String): Unit =
      if line.contains("\"okay-guard-tools-") && api.nonEmpty then { state = "ready"; router.changed(RestServer.this) }
      if !router.toAgent(RestServer.this, line) then toOutside(line)
    def toServer(line: String): Unit = router.stubbed(line) match
      case Some(answer) => timers.later(0)(handlers.fromServer(answer))
      case None if api.isEmpty && state == "reading its OpenAPI" => early += line
      case None => serve(line)
    def recorded(e: Entry): Unit     = router.recorded(e.copy(server = Some(name)))
    def rules(call: Action)          = router.rules(call)
    def now: Long                    = timers.now
    def ask(call: Action, reason: String, answer: Verdict => Unit) = router.ask(call, reason, answer)
    override def decide(call: Action, answer: Judged => Unit) = router.decide(call.copy(service = name), answer)
    override def approved(call: Action) = router.approved(call)
  )

  // The server asks itself for its tools through the guard. When the answer with this id passes
  // toAgent after the description was read, state becomes ready and the guard holds the filtered
  // tool list; a failure stays the state.
  timers.later(0)(handlers.fromAgent(Rpc.encode(Rpc.Request(Str(s"okay-guard-tools-$name"), "tools/list", Obj.empty))))

  def tools: Vector[Json] = handlers.guard.tools
  def ready: Boolean      = state == "ready"

  def stdin(line: String): Unit =
    // The client's name is kept from whichever line Outward.client recognises.
    Outward.client(line).foreach(c => clientName = Some(c))
    handlers.fromAgent(line)

  private var clientName: Option[String] = None
  override def client: Option[String] = clientName

  override def call(tool: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    request(tool, arguments) {
      // A 2xx body that is not JSON is returned as a plain string.
      case Right((status, body)) if status / 100 == 2 => answer(Right(parse(body).toOption.getOrElse(Json.Str(body))))
      case Right((status, _))                         => answer(Left(s"$tool: HTTP $status"))
      case Left(e)                                    => answer(Left(e))
    }

  /** Answers one MCP message meant for the server, from what its OpenAPI describes. */
  private def serve(line: String): Unit =
    import Rpc.*
    decode(line) match
      case Right(Request(id, method, params)) =>
        def answer(result: Json) = handlers.fromServer(encode(Rpc.Answer(id, result)))
        method match
          case "initialize" => answer(Json.obj(
            "protocolVersion" -> Str("2025-06-18"),
            "capabilities"    -> Json.obj("tools" -> Obj.empty),
            "serverInfo"      -> Json.obj("name" -> Str(s"$name (REST, by its OpenAPI)"), "version" -> Str("1"))))
          case "ping" => answer(Obj.empty)
          case "tools/list" => api match
            case Some((_, _, tools)) => answer(Json.obj("tools" -> Arr(tools)))
            // Reached only if api is still empty; the current state is sent as the error message.
            case None                => handlers.fromServer(encode(Failed(id, -32000, state, None)))
          case "tools/call" =>
            val op = AgentDef.str(params, "name").getOrElse("")
            request(op, AgentDef.field(params, "arguments").getOrElse(Obj.empty)) { result =>
              val (text, error) = result match
                case Left(e)                    => (e, true)
                case Right((status, body))      => (if status / 100 == 2 then body else s"HTTP $status: $body", status / 100 != 2)
              // The text is cut to 100,000 characters. A non-2xx status is reported as a tool
              // error, not as a protocol failure.
              answer(Json.obj("content" -> Arr(Vector(Json.obj("type" -> Str("text"), "text" -> Str(text.take(100_000))))), "isError" -> Bool(error)))
            }
          case _ => handlers.fromServer(encode(Failed(id, Code.MethodNotFound, s"$method: not here", None)))
      // Notifications, answers and lines that do not decode get no reply.
      case _ => ()

object RestServer:

  /** Where to from there, when the description does not say where the API is:
    * the origin it was read from, and what it says to be under. */
  def base(spec: Json, specUrl: String): String =
    val origin = "^(https?://[^/]+)".r.findFirstIn(specUrl).getOrElse("")
    Paths.at(spec, List("servers", "0", "url")) match
      case Some(Json.Str(u)) if u.startsWith("http://") || u.startsWith("https://") => u
      case Some(Json.Str(u)) if u.startsWith("/")                                   => s"$origin$u"
      case Some(Json.Str(u))                                                        => s"${specUrl.reverse.dropWhile(_ != '/').reverse}$u"
      // With no servers entry, or a non-string one, the API is taken to be at the origin itself.
      case _                                                                        => origin

  /** The route as an MCP tool: its schema, with a description taken from the OpenAPI
    * and a read-only hint for GET. */
  def described(r: Route, spec: Json): Json =
    val doc: Option[Json] =
      Paths.at(spec, List("paths")) match
        case Some(paths: Json.Obj) =>
          paths.fields.flatMap:
            case (_, operations: Json.Obj) => operations.fields.map(_._2)
            case _                         => Vector.empty
          .find(op => Paths.at(op, List("operationId")).contains(Json.Str(r.operation)))
        case _ => None
    val text = doc.flatMap(op => Paths.at(op, List("summary")).orElse(Paths.at(op, List("description")))) match
      case Some(Json.Str(s)) => s
      // The fallback description is the method and template, for example GET /pets/{id}.
      case _                 => s"${r.method} ${r.template.map { case Seg.Lit(t) => t; case Seg.Param(n) => s"{$n}" }.mkString("/", "/", "")}"
    r.schema match
      case o: Json.Obj => Json.Obj(o.fields ++ Vector(
        "description" -> Json.Str(text),
        "annotations" -> Json.obj("readOnlyHint" -> Json.Bool(r.method == "GET"))))
      // A schema that is not an object is passed on unchanged, without a description or hint.
      case other => other
