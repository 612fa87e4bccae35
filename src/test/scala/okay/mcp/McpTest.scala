/*
 * Tests the MCP server and client without sockets. `linked` handles the Link effect with two plain
 * functions, so a list can feed lines in and a vector can collect what goes out. The first test
 * sends the `adder` server a scripted sequence, including errors, and checks each reply. The
 * second connects the client straight to `servers.dispatch`, keeping the session between messages
 * and queueing its replies for the client. It also checks that a refused initialize ends the
 * connect.
 */
package okay.mcp

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.*
import okay.effects.machine.Machine
import okay.effects.json.{Descent, Json}

class McpTest:
  val servers = Servers()(using Machine)
  val clients = Clients()(using Machine)
  /**
   * Programs whose only effects are Pure and Link.
   */
  type L[X] = (Pure + Link)[X]

  /**
   * A server with the single tool add, which adds a and b as doubles: 1 + 2.5 gives "3.5" and 2 +
   * 3 gives "5.0". Arguments that are not an object give the error "no arguments".
   */
  def adder[R[_]] = servers.Server[R]("adder", "1", new servers.Tools[R]:
    def list = pure(List(ToolSpec("add", "adds", Json.obj("type" -> Json.Str("object")))))
    def call(c: ToolCall) = pure(c.arguments match
      case o: Json.Obj => ToolResult.text(Json.print(Json.num(o("a").double + o("b").double)))
      case _           => ToolResult.error("no arguments")))

  /** Runs `p` with its Link handled by `send` and `receive`. */
  def linked[A](p: A ! L)(send: String => Unit, receive: () => Option[String]): A =
    // Each Send or Receive is answered at once and resumed through its continuation. Receive
    // yields None when no line is left, and serving must stop there for the call to return.
    run(handle(p, new TailHandler[Link, Pure, A, A]:
      def ret(a: A) = pure(a)
      def answer[X](op: Link[X]): X = op match
        case Link.Send(line, k) => send(line); k(())
        case Link.Receive(k) => k(receive())))

  def json(s: String) = Descent.parse(s).toOption.get

  @Test def serverAnswersOverALink(): Unit =
    // tools/list before initialize is rejected with InvalidRequest. The notification gets no
    // reply, so seven lines give six replies. Text that is not JSON gets ParseError with a null
    // id.
    var in = List(
      """{"jsonrpc":"2.0","id":0,"method":"tools/list"}""",
      """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{}}""",
      """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
      """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""",
      """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"add","arguments":{"a":1,"b":2.5}}}""",
      """{"jsonrpc":"2.0","id":4,"method":"nope"}""",
      """{not json""")
    var out = Vector.empty[String]
    // Each Receive takes the head of `in`.
    linked(servers.serve(adder[L]))(out :+= _, () => in.headOption.map { l => in = in.tail; l })
    val replies = out.map(json)
    assertEquals(Rpc.Code.InvalidRequest, replies(0)("error")("code").int)
    assertEquals("adder", replies(1)("result")("serverInfo")("name").string)
    assertEquals("add", replies(2)("result")("tools").list.head("name").string)
    assertEquals("3.5", replies(3)("result")("content").list.head("text").string)
    assertEquals(Rpc.Code.MethodNotFound, replies(4)("error")("code").int)
    assertEquals((Json.Null, Rpc.Code.ParseError), (replies(5)("id"), replies(5)("error")("code").int))
    assertEquals(6, replies.size)

  @Test def clientSessionAgainstAServer(): Unit =
    // The client's Link: what it sends goes to the server's dispatch, and the replies come back.
    var session = servers.fresh
    var inbox = List.empty[String]
    val p: (List[String], ToolResult, ToolResult) ! L = for
      s     <- clients.connect[L]("tester", "1")
      tools <- s.tools
      sum   <- s.call(ToolCall("add", Json.obj("a" -> Json.num(2), "b" -> Json.num(3))))
      bad   <- s.call(ToolCall("add", Json.Null))
    yield (tools.map(_.name), sum, bad)
    // Each line the client sends is decoded, and foreach skips a failed decode. The line goes to
    // dispatch with the current session; the next session is kept and the encoded replies are
    // queued for the client's Receive.
    val result = linked(p)(line => Rpc.decode(line).foreach { m =>
      val (next, replies) = run(servers.dispatch(adder[Pure], session, m))
      session = next
      inbox = inbox ++ replies.map(Rpc.encode)
    }, () => inbox.headOption.map { l => inbox = inbox.tail; l })
    assertEquals(List("add"), result._1)
    assertEquals(ToolResult.text("5.0"), result._2)
    assertEquals(ToolResult.error("no arguments"), result._3)
    // A server that refuses initialize: the session starts without its info, and nothing more is awaited.
    var refusal = List(Rpc.encode(Rpc.Failed(Json.num(0), Rpc.Code.InvalidRequest, "unsupported version")))
    // The refusal is given once. Any further Receive fails the test, so connect must stop after
    // the failed initialize, and serverInfo is left as Json.Null.
    val refused = linked(clients.connect[L]("tester", "1").map(_.serverInfo))(_ => (),
      () => refusal.headOption.map { l => refusal = Nil; l }.orElse(fail("still waiting after the refusal")))
    assertEquals(Json.Null, refused)
