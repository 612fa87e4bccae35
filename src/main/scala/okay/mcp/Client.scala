/*
 * Client side of a tool protocol built on an effect system, with one Tool effect whose only
 * operation, Call, is handled either by a remote Session over a Link or by a Local table of
 * functions. connect sends initialize with id 0, waits for its reply, sends the initialized
 * notification and returns a Session. The Session numbers its own requests from 1 and reads
 * incoming rpcs until one matching the pending id arrives. Session.handler and Local run a program
 * and turn each Tool call into a tools/call request or a table lookup, then resume the program
 * with the result.
 */
package okay.mcp

import okay.effects.*
import Tool.Call
import okay.effects.json.Json
import okay.effects.json.Json.Str
import okay.effects.json.Json.Arr
import okay.mcp.Rpc.Request
import okay.mcp.Rpc.Failed
import okay.mcp.Rpc.Answer

sealed trait Tool[X]
object Tool:
  /**
   * answer maps the ToolResult to whatever type the performing code expects; Clients.call passes
   * the identity.
   */
  final case class Call[X](c: ToolCall, answer: ToolResult => X) extends Tool[X]

// A bunch of clients
class Clients[F <: Effects & Singleton](using implementation: F):
  val fx: F = implementation
  import fx.!

  // Sending and receiving rpcs (aka raw communication)
  val links: Links[fx.type] = Links(fx)

  final class Session[R[_]](val serverInfo: Json)(using in: fx.In[Link, R]):
    /**
     * Starts at 1 because connect used id 0 for initialize; each request takes the current value
     * and then increments it, so the first request gets 1 and the second gets 2.
     */
    private var next = 1
    private def request(method: String, params: Json): Either[Rpc.Failed, Json] ! R =
      val id = Json.num(next)
      next += 1
      links.sendRpc(Request(id, method, params)).flatMap: _ =>
        await(id)

    // Waits for the answer to `id`, replying to pings and skipping anything else
    private def await(id: Json): Either[Rpc.Failed, Json] ! R =
      links.receiveRpc.flatMap:
        case None => fx.pure(Left(Rpc.Failed(id, Rpc.Code.Internal, "the link closed")))
        // The backticks match only the pending id. Answers or failures for other ids fall to the
        // last case and are dropped, not queued.
        case Some(Right(Answer(`id`, result))) => fx.pure(Right(result))
        case Some(Right(f @ Failed(`id`, _, _, _))) => fx.pure(Left(f))
        // A server ping is answered with an empty object, and waiting for the original id then
        // resumes.
        case Some(Right(Request(other, "ping", _))) =>
          links.sendRpc(Answer(other, Json.Obj.empty)).flatMap: _ =>
            await(id)
        case _ => await(id)

    /**
     * A failed request or a non-object result gives an empty list, and entries that spec rejects
     * are skipped.
     */
    def tools: List[ToolSpec] ! R = request("tools/list", Json.Obj.empty).map:
      case Right(o: Json.Obj) => o.get("tools").collect:
        case Json.Arr(ts) => ts.toList.flatMap: j =>
          spec(j)
      .getOrElse(Nil)
      case _ => Nil

    def call(c: ToolCall): ToolResult ! R =
      request("tools/call", Json.obj("name" -> Str(c.name), "arguments" -> c.arguments)).map:
        // Only content objects with a string "text" field are kept. isError is true only when the
        // field is exactly the boolean true.
        case Right(o: Json.Obj) => ToolResult(
          content = o.get("content").collect:
            case Arr(cs) => cs.toList.flatMap: j =>
              j match
                case o: Json.Obj => o.get("text") match
                  case Some(Json.Str(t)) => Some(Content.Text(t))
                  case _ => None // We only understand text content blocks
                case _ => None
          .getOrElse(Nil),
          structured = o.get("structuredContent"),
          isError = o.get("isError").contains(Json.Bool(true))
        )
        case Right(other) => ToolResult.error("not a result: " + Json.print(other))
        case Left(f) => ToolResult.error(f.message)

    final class SessionHandler:
      /**
       * Handles Tool operations in p and leaves the remaining effects R. Each Call makes a
       * tools/call round trip and then continues with k.
       */
      def apply[R0[_], A](p: A ! R0)(using sp: fx.Split[Tool, R0, R]): A ! R =
        fx.handle(p, new Clauses[Tool, A, A ! R]:
          def ret(a: A): A ! R = fx.pure(a)
          def op[X](op: Tool[X], k: X => A ! R): A ! R = op match
            case Call(c, answer) =>
              call(c).flatMap: r =>
                k(answer(r))
        )

    def handler: SessionHandler = SessionHandler()

    /**
     * A tool needs a string name. A missing description becomes "", and a missing inputSchema
     * becomes an empty object.
     */
    private def spec(j: Json): Option[ToolSpec] = j match
      case o: Json.Obj =>
        for
          case Json.Str(n) <- o.get("name")
          d = o.get("description").collect:
            case Json.Str(s) => s
          .getOrElse("")
        yield ToolSpec(n, d, o.get("inputSchema").getOrElse(Json.Obj.empty), o.get("outputSchema"))
      case _ => None

  def local[Rest[_]](table: Map[String, ToolCall => ToolResult ! Rest]): Local[Rest] = Local[Rest](table)

  final class Local[Rest[_]](table: Map[String, ToolCall => ToolResult ! Rest]):
    def apply[R[_], A](p: A ! R)(using sp: fx.Split[Tool, R, Rest]): A ! Rest =
      fx.handle(p, new Clauses[Tool, A, A ! Rest]:
        def ret(a: A): A ! Rest = fx.pure(a)
        def op[X](op: Tool[X], k: X => A ! Rest): A ! Rest = op match
          case Call(c, answer) => table.get(c.name).fold(fx.pure(ToolResult.error("no tool " + c.name)))(_(c))
            .flatMap: r =>
              k(answer(r))
      )

  def connect[R[_]](name: String, version: String)(using in: fx.In[Link, R]): Session[R] ! R =
    // Waits for the answer to the initialize request, which has id 0
    def await: Json ! R = links.receiveRpc.flatMap:
      // Only a reply whose id is numerically 0 counts; anything else read first is discarded.
      case Some(Right(Answer(Json.Num(n), result))) if n == BigDecimal(0) => fx.pure(result)
      // If the server answers initialize with an error, or the link closes before answering, the
      // session starts with Json.Null as serverInfo.
      case Some(Right(Failed(Json.Num(n), _, _, _))) if n == BigDecimal(0) => fx.pure(Json.Null)
      // Any other message read before the reply is discarded, and reading continues.
      case Some(_) => await
      case None => fx.pure(Json.Null)
    links.sendRpc(Request(Json.num(0), "initialize", Json.obj(
      "protocolVersion" -> Json.Str("2025-06-18"),
      "capabilities" -> Json.Obj.empty,
      "clientInfo" -> Json.obj("name" -> Json.Str(name), "version" -> Json.Str(version))
    ))).flatMap: _ =>
      await.flatMap: result =>
        links.sendRpc(Rpc.Notify("notifications/initialized", Json.Obj.empty)).map: _ =>
          Session[R](result)

  /**
   * Performs a single Call with an identity answer, so the handler's ToolResult is returned
   * unchanged.
   */
  def call[R[_]](name: String, arguments: Json = Json.Obj.empty)(using in: fx.In[Tool, R]): ToolResult ! R =
    fx.perform[Tool](Call(ToolCall(name, arguments), r => r))

end Clients
object Clients:
  def apply()(using fx: Effects): Clients[fx.type] = new Clients[fx.type]
