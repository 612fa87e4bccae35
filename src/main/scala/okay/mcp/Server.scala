package okay.mcp

import okay.effects.*
import okay.effects.json.Json

final case class ToolSpec(name: String, description: String, inputSchema: Json, outputSchema: Option[Json] = None):
  /**
   * `outputSchema` appears only when present, and never as null.
   */
  def json: Json = Json.Obj(Vector(
    "name" -> Json.Str(name),
    "description" -> Json.Str(description),
    "inputSchema" -> inputSchema) ++ outputSchema.map("outputSchema" -> _))

final case class ToolCall(name: String, arguments: Json)

sealed trait Content
object Content:
  final case class Text(text: String) extends Content
  def json(c: Content): Json = c match
    case Text(t) => Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(t))

final case class ToolResult(content: List[Content], structured: Option[Json] = None, isError: Boolean = false):
  /**
   * `isError` is written only when true, and `structuredContent` only when present.
   */
  def json: Json = Json.Obj(Vector(
    "content" -> Json.Arr(content.map(Content.json).toVector)) ++
    structured.map("structuredContent" -> _) ++
    (if isError then Vector("isError" -> Json.Bool(true)) else Vector.empty))

object ToolResult:
  def text(s: String): ToolResult = ToolResult(List(Content.Text(s)))
  def error(s: String): ToolResult = ToolResult(List(Content.Text(s)), None, true)

final case class ResourceSpec(uri: String, name: String, mimeType: Option[String] = None, description: Option[String] = None):
  def json: Json = Json.Obj(Vector("uri" -> Json.Str(uri), "name" -> Json.Str(name)) ++
    mimeType.map(m => "mimeType" -> Json.Str(m)) ++ description.map(d => "description" -> Json.Str(d)))

final case class ResourceContent(uri: String, mimeType: String, text: String):
  def json: Json = Json.obj("uri" -> Json.Str(uri), "mimeType" -> Json.Str(mimeType), "text" -> Json.Str(text))

/**
 * The server side of MCP, at protocol version 2025-06-18: tools and,
 * optionally, resources, bundled into a [[Server]] and served to one client
 * over a [[Link]]. Tool results, resources' contents, the lifecycle and the
 * `list_changed` notification are handled here, so that no handler sees a
 * JSON-RPC message.
 */
class Servers[F <: Effects & Singleton](using private val implementation: F):
  /**
   * A stable `val` is needed so that `import fx.*` can bring in the effect's members.
   */
  val fx: F = implementation
  import fx.*

  val links = new Links(fx)

  /**
   * A server's tools: listing their specs, and executing a call.
   * A tool that ran but found its work in vain says so in
   * [[ToolResult]]'s `isError`.
   */
  trait Tools[R[_]]:
    def list: List[ToolSpec] ! R
    def call(c: ToolCall): ToolResult ! R

  /** A server's resources: data for the agent to read. */
  trait Resources[R[_]]:
    def list: List[ResourceSpec] ! R
    def read(uri: String): List[ResourceContent] ! R

  /**
   * What a server offers: a `name` and `version` of its own choosing,
   * tools, resources, if any, and instructions, if any.
   * `elicitation` announces the elicitation capability at `initialize`.
   */
  final case class Server[R[_]](
    name: String, version: String,
    tools: Tools[R],
    resources: Option[Resources[R]] = None,
    instructions: Option[String] = None,
    elicitation: Boolean = false)

  val protocolVersion = "2025-06-18"

  /**
   * The state of one client's session: whether `initialize` has completed
   * (no other operation is proper before it), and the tools last sent, to
   * know when to say they changed.
   */
  final case class Session(initialized: Boolean,
    lastTools: Option[List[ToolSpec]])

  val fresh = Session(false, None)

  /** The string at key `k` of an object, if there is one. */
  private def str(j: Json, k: String): Option[String] = j match
    // A key whose value is not a string counts as absent.
    case o: Json.Obj => o.get(k).collect { case Json.Str(s) => s }
    case _ => None

  /**
   * A single step of the protocol: given a session and a message, the next
   * session and the messages to send in reply.
   * Notifications draw no reply; a request draws one answer.
   */
  def dispatch[R[_]](server: Server[R], s: Session, m: Rpc): (Session, List[Rpc]) ! R =
    m match
      // Handled ahead of the guard below, so `initialize` is answered at any time, and a repeat
      // marks the session initialized again.
      case Rpc.Request(id, "initialize", params) =>
        val caps = Json.Obj(Vector(
          "tools" -> Json.obj("listChanged" -> Json.Bool(true))) ++
          server.resources.map(_ => "resources" ->
            Json.obj("listChanged" -> Json.Bool(true), "subscribe" -> Json.Bool(false))) ++
          (if server.elicitation then Vector("elicitation" -> Json.Obj.empty) else Vector.empty))
        val result = Json.Obj(Vector(
          "protocolVersion" -> Json.Str(protocolVersion),
          "capabilities" -> caps,
          "serverInfo" -> Json.obj("name" -> Json.Str(server.name), "version" -> Json.Str(server.version))) ++
          server.instructions.map(i => "instructions" -> Json.Str(i)))
        pure(s.copy(initialized = true), List(Rpc.Answer(id, result)))

      case Rpc.Notify(_, _) =>
        // "notifications/initialized" and any others: acknowledged
        // by saying nothing at all
        pure(s, Nil)

      // This guard sits after `initialize` and notifications but before every other request, so
      // even `ping` is refused until `initialize` has been answered.
      case Rpc.Request(id, method, params) if !s.initialized =>
        pure(s, List(Rpc.Failed(id, Rpc.Code.InvalidRequest, "initialize first")))

      case Rpc.Request(id, "ping", _) =>
        pure(s, List(Rpc.Answer(id, Json.Obj.empty)))

      case Rpc.Request(id, "tools/list", _) =>
        server.tools.list.map: tools =>
          (s.copy(lastTools = Some(tools)),
           List(Rpc.Answer(id, Json.obj("tools" -> Json.Arr(tools.map(_.json).toVector)))))

      case Rpc.Request(id, "tools/call", params) =>
        str(params, "name") match
          case None => pure(s, List(
            Rpc.Failed(id, Rpc.Code.InvalidParams, "a tool's name is required")))
          case Some(name) =>
            val args = params match
              // Missing `arguments`, or params that are not an object, reach the tool as an empty
              // object.
              case o: Json.Obj => o.get("arguments").getOrElse(Json.Obj.empty)
              case _ => Json.Obj.empty
            for
              result <- server.tools.call(ToolCall(name, args))
              // The list is fetched after the call, so a tool that adds or removes tools is caught
              // in the same step.
              tools <- server.tools.list
            yield
              // Nothing counts as changed until the client has seen a list: with `lastTools` at
              // None, `exists` is false.
              val changed = s.lastTools.exists(_ != tools)
              // The answer goes first and any `list_changed` notice follows it.
              val replies = Rpc.Answer(id, result.json) ::
                (if changed then List(Rpc.Notify("notifications/tools/list_changed", Json.Obj.empty)) else Nil)
              (s.copy(lastTools = Some(tools)), replies)

      case Rpc.Request(id, "resources/list", _) =>
        server.resources match
          case Some(r) => r.list.map: resources =>
            (s, List(Rpc.Answer(id, Json.obj("resources" -> Json.Arr(resources.map(_.json).toVector)))))
          case None => pure(s, List(
            Rpc.Failed(id, Rpc.Code.MethodNotFound, "no resources")))

      case Rpc.Request(id, "resources/read", params) =>
        (server.resources, str(params, "uri")) match
          case (Some(r), Some(uri)) => r.read(uri).map: contents =>
            (s, List(Rpc.Answer(id, Json.obj("contents" -> Json.Arr(contents.map(_.json).toVector)))))
          case (None, _) => pure(s, List(
            Rpc.Failed(id, Rpc.Code.MethodNotFound, "no resources")))
          case (_, None) => pure(s, List(
            Rpc.Failed(id, Rpc.Code.InvalidParams, "a uri is required")))

      case Rpc.Request(id, method, _) =>
        pure(s, List(
          Rpc.Failed(id, Rpc.Code.MethodNotFound, s"unknown method: $method")))

      // In `serve` this also drops an elicitation answer that arrives after `elicit` stopped
      // waiting.
      case Rpc.Answer(_, _) | Rpc.Failed(_, _, _, _) =>
        // answers and errors from the client draw no reply
        pure(s, Nil)

  /**
   * Serve one client over the transport `in`, until it hangs up. A
   * malformed message is answered with its error.
   */
  def serve[R[_]](server: Server[R])(using in: fx.In[Link, R]): Unit ! R =
    def loop(s: Session): Unit ! R =
      links.receiveRpc.flatMap:
        case None => pure(())
        // A malformed message leaves the session as it was.
        case Some(Left(malformed)) => links.sendRpc(malformed).flatMap(_ => loop(s))
        case Some(Right(m)) =>
          dispatch(server, s, m).flatMap:
            case (next, replies) =>
              // Replies are sent one after another, in order, and all are sent before the next
              // message is read.
              replies.foldLeft(pure[Unit, R](()))((acc, r) => acc.flatMap(_ => links.sendRpc(r)))
                .flatMap(_ => loop(next))
    loop(fresh)

  /**
   * The agent declined the question, or did not answer it before the link
   * closed, and said why.
   */
  final case class Declined(action: String)

  // Counts this server's questions, to give each its own id
  private var elicited: Int = 0

  /**
   * Ask the user, through the client, a question with a form in it: MCP's
   * elicitation. The answer is the form's content if the user accepted it,
   * else the action or error the client sent back. Requests that arrive
   * while waiting are refused as busy; other messages are skipped.
   */
  def elicit[R[_]](message: String, schema: Json)(using in: fx.In[Link, R]): Either[Declined, Json] ! R =
    // The counter is per `Servers` instance and never reset, so ids run elicit-1, elicit-2, and so
    // on across every client served by it.
    elicited += 1
    val id = Json.Str(s"elicit-$elicited")
    links.sendRpc(Rpc.Request(id, "elicitation/create",
        Json.obj("message" -> Json.Str(message), "requestedSchema" -> schema))).flatMap: _ =>
      def await: Either[Declined, Json] ! R = links.receiveRpc.flatMap:
        case None => pure(Left(Declined("closed")))
        case Some(Left(malformed)) => links.sendRpc(malformed).flatMap(_ => await)
        case Some(Right(rpc)) => rpc match
          // The backquotes match only the answer carrying this question's id, not any answer.
          case Rpc.Answer(`id`, result) => pure:
            str(result, "action") match
              // An accept with no `content`, or with a result that is not an object, yields an
              // empty object.
              case Some("accept") => Right(result match
                case o: Json.Obj => o.get("content").getOrElse(Json.Obj.empty)
                case _ => Json.Obj.empty)
              case Some(other) => Left(Declined(other))
              // A result with no string `action` is treated as a refusal.
              case None => Left(Declined("no action"))
          case Rpc.Failed(`id`, _, message, _) => pure(Left(Declined(message)))
          // Only the pending question is served, so each request is refused at once, and waiting
          // goes on.
          case Rpc.Request(other, _, _) =>
            // a request from the agent while the question is pending is refused
            links.sendRpc(Rpc.Failed(other, Rpc.Code.InvalidRequest,
                "busy: a question to the user is pending")).flatMap(_ => await)
          // Such messages are dropped, not kept for `serve` to handle later.
          case _ => await // a notification, or a different answer
      await

/**
 * The MCP servers over a given effects implementation.
 */
object Servers:
  /**
   * The singleton type ties the result to this exact `fx`.
   */
  def apply()(using fx: Effects): Servers[fx.type] = new Servers
