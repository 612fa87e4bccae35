/*
 * Converts JSON-RPC messages to and from single lines of JSON. The four case classes cover
 * requests, notifications, results and errors. `encode` builds an object that starts with the
 * protocol version. `decode` parses a line and classifies the resulting object by which keys it
 * has. When a line cannot be read as a message, `decode` returns the `Failed` reply to send back
 * instead of throwing.
 */
package okay.mcp

import okay.effects.json.{Descent, Json}

/** The messages of JSON-RPC 2.0, one a line, as MCP sends them. */
sealed trait Rpc

object Rpc:
  final case class Request(id: Json, method: String, params: Json) extends Rpc
  final case class Notify(method: String, params: Json) extends Rpc
  final case class Answer(id: Json, result: Json) extends Rpc
  final case class Failed(id: Json, code: Int, message: String, data: Option[Json] = None) extends Rpc

  /** The standard error codes. */
  object Code:
    val ParseError     = -32700
    val InvalidRequest = -32600
    val MethodNotFound = -32601
    val InvalidParams  = -32602
    val Internal       = -32603

  /**
   * The output always begins with "jsonrpc": "2.0", and the fields follow in the order listed. A
   * notification has no id. A failure nests code and message under "error" and adds "data" only
   * when there is some.
   */
  def encode(m: Rpc): String =
    val body = m match
      case Request(id, method, params) => Vector("id" -> id, "method" -> Json.Str(method), "params" -> params)
      case Notify(method, params)      => Vector("method" -> Json.Str(method), "params" -> params)
      case Answer(id, result)          => Vector("id" -> id, "result" -> result)
      case Failed(id, code, message, data) =>
        Vector("id" -> id, "error" -> Json.Obj(Vector("code" -> Json.num(code), "message" -> Json.Str(message)) ++ data.map("data" -> _)))
    Json.print(Json.Obj(("jsonrpc" -> Json.Str("2.0")) +: body))

  /** A line as a message, or the error to send back for it. */
  def decode(line: String): Either[Failed, Rpc] =
    Descent.parse(line) match
      // No id could be read from text that does not parse, so the error reply uses a null id.
      case Left(e) => Left(Failed(Json.Null, Code.ParseError, s"parse error ${e.message}"))
      case Right(o: Json.Obj) =>
        val id = o.get("id")
        val params = o.get("params").getOrElse(Json.Obj.empty)
        (o.get("method"), id, o.get("result"), o.get("error")) match
          // Cases are tried in order. A string method plus an id makes a request, and a method
          // alone makes a notification, whatever other keys are present. With an id and no method,
          // "result" wins over "error". A missing error code becomes Internal and a missing
          // message becomes "".
          case (Some(Json.Str(m)), Some(i), _, _) => Right(Request(i, m, params))
          case (Some(Json.Str(m)), None, _, _)    => Right(Notify(m, params))
          case (None, Some(i), Some(r), _)        => Right(Answer(i, r))
          case (None, Some(i), None, Some(e: Json.Obj)) =>
            Right(Failed(i, e.get("code").collect { case Json.Num(c) => c.toInt }.getOrElse(Code.Internal),
              e.get("message").collect { case Json.Str(s) => s }.getOrElse(""), e.get("data")))
          // Anything else, such as a non-string method or a result without an id, is an invalid
          // request that echoes the id if one was present.
          case _ => Left(Failed(id.getOrElse(Json.Null), Code.InvalidRequest, "not a JSON-RPC message"))
      // A line that parses to an array or a scalar is rejected with a null id.
      case Right(_) => Left(Failed(Json.Null, Code.InvalidRequest, "not a JSON-RPC message"))
