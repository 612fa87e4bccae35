/*
 * Runs a tool server as a child process and puts a guard between it and the agent, with a Platform
 * that hands routing, records and decisions to the Router. Lines from the child first settle the
 * guard's own pending tool calls and otherwise pass through the guard's Handlers. For an inner
 * server, the guard itself sends initialize, then the initialized notification, then tools/list.
 * An outside server writes unclaimed lines to standard output and exits the process when the child
 * ends. The shared state string moves from "starting" to "ready", "refused: …", "ended (…)" or
 * "could not start: …".
 */
package okay.guard.local

import okay.effects.json.Json
import okay.effects.machine.Machine
import okay.guard._
import okay.guard.policy.{Deciders, PolicyGuard, PolicyPlatform}
import okay.policy.Compiled
import okay.mcp.Rpc

final class ProcessServer(
    os: Os,
    val name: String,
    val command: List[String],
    router: Router,
    outside: Boolean,
    language: () => Option[Compiled] = () => None,
    keeping: Option[Keeping] = None)
    extends ServerLink with Outward:

  var state: String = "starting"

  // replaces each ${NAME} in the command with that environment variable, empty if unset
  private def expand(s: String): String =
    "\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}".r.replaceAllIn(s, m => scala.util.matching.Regex.quoteReplacement(os.env(m.group(1)).getOrElse("")))
  /**
   * Each argument is expanded on its own, so "${A}:${B}" with A set to x and B unset becomes "x:".
   */
  private val child = os.spawn(command.map(expand))

  /**
   * Maps a request id to its waiting callback. Answer, failure and timeout all take the entry out
   * with remove, so each callback runs at most once.
   */
  private val asked = scala.collection.mutable.Map.empty[String, Either[String, Json] => Unit]
  private var facts = 0

  override def call(tool: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    if state.startsWith("ended") then answer(Left(s"$name has ended"))
    else
      facts += 1
      // Ids count up from one, so the third call sends okay-guard-fact-3.
      val id = s"okay-guard-fact-$facts"
      asked(id) = answer
      child.send(Rpc.encode(Rpc.Request(Json.Str(id), "tools/call", Json.obj(
        "name" -> Json.Str(tool), "arguments" -> arguments))))
      // If the answer came first, remove yields None and the timer does nothing.
      os.later(5000)(asked.remove(id).foreach(_(Left(s"$tool: no answer in time"))))

  private var clientName: Option[String] = None
  override def client: Option[String] = clientName

  private val platform: Platform = new Platform:
    // an inner server's answers are first checked for the guard's own requests;
    // what the router does not take goes out
    def toAgent(line: String): Unit =
      if !outside then listed(line)
      if !router.toAgent(ProcessServer.this, line) then
        if outside then os.out(line + "\n") else toOutside(line)

    // a stubbed answer comes back as if from the server, else the line goes to the
    // child unless it has ended
    def toServer(line: String): Unit = router.stubbed(line) match
      // The stubbed answer is delivered later through os.later(0), not within this call.
      case Some(answer) => os.later(0)(handlers.fromServer(answer))
      case None => if !state.startsWith("ended") then child.send(line)
    def recorded(e: okay.guard.Entry): Unit = router.recorded(e.copy(server = Some(name)))
    def rules(call: okay.guard.Action) = router.rules(call)
    def now: Long = os.now
    def ask(call: okay.guard.Action, reason: String, answer: okay.guard.Verdict => Unit): Unit =
      router.ask(call, reason, answer)
    // the router decides, with the call marked as this server's
    override def decide(call: okay.guard.Action, answer: okay.guard.Judged => Unit): Unit =
      router.decide(call.copy(service = name), answer)
    override def approved(call: okay.guard.Action): Unit = router.approved(call)

  /**
   * Caches the compiled policy with its guard. policyGuard reuses it only while language() returns
   * the very same instance (eq).
   */
  private var made: Option[(Compiled, PolicyGuard)] = None
  val handlers: Handlers[Machine.type] = Handlers(
    Guard[Machine.type](using Machine),
    if language().isEmpty then platform
    else PolicyPlatform(platform, policyGuard.get))

  child.ended { code =>
    state = s"ended ($code)"
    os.err(s"okay-guard: the server $name ended ($code)\n")
    router.changed(this)
    if outside then os.exit(code.toIntOption.getOrElse(0))
  }

  child.failed { why =>
    state = s"could not start: $why"
    os.err(s"okay-guard: the server $name could not start: $why\n")
    router.changed(this)
    if outside then os.exit(1)
  }
  // answers to the guard's own tool calls go to whoever asked; everything else goes through the guard
  child.lines { line =>
    Rpc.decode(line) match
      case Right(Rpc.Answer(Json.Str(id), result)) if asked.contains(id) =>
        asked.remove(id).foreach(_(Right(result)))
      case Right(Rpc.Failed(Json.Str(id), code, message, _)) if asked.contains(id) =>
        asked.remove(id).foreach(_(Left(s"$code: $message")))
      case _ => handlers.fromServer(line)
    // Nothing runs the handshake for an outside server. It counts as ready at the first child line
    // seen while it is still starting and the guard holds tools.
    if outside && tools.nonEmpty && state == "starting" then
      state = "ready"; router.changed(this)
  }

  // an inner server is initialized by the guard itself
  if !outside then
    handlers.fromAgent(Rpc.encode(Rpc.Request(Json.Str(s"okay-guard-init-$name"), "initialize",
      Json.obj("protocolVersion" -> Json.Str("2025-06-18"), "capabilities" -> Json.Obj.empty,
        "clientInfo" -> Json.obj("name" -> Json.Str("okay-guard"), "version" -> Json.Str("0.1.0"))))))

  private def listed(line: String): Unit = Rpc.decode(line) match
    case Right(Rpc.Answer(Json.Str(id), _)) if id == s"okay-guard-init-$name" =>
      handlers.fromAgent(Rpc.encode(Rpc.Notify("notifications/initialized", Json.Obj.empty)))
      handlers.fromAgent(Rpc.encode(Rpc.Request(Json.Str(s"okay-guard-tools-$name"), "tools/list", Json.Obj.empty)))
    case Right(Rpc.Answer(Json.Str(id), _)) if id == s"okay-guard-tools-$name" =>
      state = "ready"; router.changed(this)
    case Right(Rpc.Failed(Json.Str(id), code, message, _)) if id == s"okay-guard-init-$name" || id == s"okay-guard-tools-$name" =>
      state = s"refused: $code $message"; router.changed(this)
    case _ => ()

  // what the agent says goes to this server
  def stdin(line: String): Unit = {
    // The remembered name is what the policy guard is given as the caller; "agent" is used until
    // one is seen.
    Outward.client(line).foreach(c => clientName = Some(c))
    handlers.fromAgent(line)
  }

  def endInput(): Unit = child.endInput()
  def stop(): Unit = child.kill()

  def tools: Vector[Json] = handlers.guard.tools
  def ready: Boolean = state == "ready" || (outside && tools.nonEmpty)

  private def policyGuard: Option[PolicyGuard] =
    language().flatMap(p =>
      made.filter(_._1 eq p).map(_._2).orElse {
        // The policy's own tool calls go through call, so they reach this same child under
        // okay-guard-fact ids.
        Deciders.guard(p, (t, a, k) => call(t, a)(k), _ => clientName.getOrElse("agent"),
          keeping.map(_ -> "outside"))(using os.ec) match
          case Right(guard) => made = Some(p -> guard); Some(guard)
          case Left(e) =>
            os.err(s"okay-guard: the policy: $e\n")
            // A policy that fails to build ends the process with code 2.
            os.exit(2)
            None
      })
