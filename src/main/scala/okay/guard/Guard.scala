/*
 * Relays JSON-RPC lines between an agent and a server, journaling each one and holding back
 * tools/call requests until rules, and sometimes a person, have judged them. fromAgent and
 * fromServer decode a line, record it through the Journal effect and pass it on through Wire. Tool
 * calls go through judge and then enforce, which forwards the call, possibly with rewritten
 * arguments, or answers the agent itself with an error. The inFlight map ties each request id to
 * its method, tool and start time, so that answered can label a reply and compute elapsed
 * milliseconds before removing the entry. The actor name, set by initialize, and the tool list,
 * refreshed by tools/list answers, are shared mutable fields.
 */
package okay
package guard

import scala.collection.mutable
import okay.effects.{+, Runner}
import okay.effects.json.Json
import okay.mcp.Rpc

/** Lines passed on to either side of the pipe. */
enum Wire[X]:
  case ToAgent(line: String) extends Wire[Unit]
  case ToServer(line: String) extends Wire[Unit]

/** One entry for the journal. */
enum Journal[X]:
  /**
   * ms holds elapsed milliseconds only when a reply matched a registered request. Every producer
   * in Guard passes body through Mask first or sends Json.Null.
   */
  case Record(kind: Entry.Kind, id: Option[Json], method: String, tool: Option[String],
              body: Json, note: String, ms: Option[Long]) extends Journal[Unit]

/** The rules: a decision on a call, and word of a call a person approved. */
enum Decide[X]:
  case On(call: Call) extends Decide[Judged]
  /**
   * Sent only on the branch where a person approves, before the call goes on.
   */
  case Approved(call: Call) extends Decide[Unit]

/** A person asked for a verdict. */
enum Human[X]:
  case Ask(call: Call, reason: String) extends Human[Verdict]

enum Clock[X]:
  case Now() extends Clock[Long]

/** The rules, written once; `G[X]` is the program. */
class Guard[F <: Runner & Singleton](implicit val fx: F):
  import fx.{*, given}

  /**
   * Kept per request id from when a request leaves the agent until its answer or a refusal
   * arrives. at is a Clock reading used for elapsed time.
   */
  final private case class InFlight(method: String, tool: Option[String], at: Long)

  /**
   * An entry whose request is never answered or refused stays in the map.
   */
  private val inFlight = mutable.Map.empty[Json, InFlight]
  /**
   * Copied into each Action built from a tools/call. Changed only by an initialize request with an
   * acceptable client name.
   */
  @volatile var actor = "agent"
  /**
   * Replaced wholesale by each tools/list answer. An answer without a tools array empties it.
   */
  @volatile var tools = Vector.empty[Json]

  /**
   * The programs here use all five effects. judge is written for any R holding the four it needs,
   * so it needs no Wire.
   */
  type G[X] = (Wire + Journal + Decide + Human + Clock)[X]

  private def unit: Unit ! G = pure(())
  private def now: Long ! G = perform[Clock](Clock.Now())

  private def toAgent(line: String): Unit ! G = perform[Wire](Wire.ToAgent(line))
  private def toServer(line: String): Unit ! G = perform[Wire](Wire.ToServer(line))

  private def record(
      kind: Entry.Kind, id: Option[Json], method: String, tool: Option[String],
      body: Json, note: String = "", ms: Option[Long] = None
  ): Unit ! G = perform[Journal](Journal.Record(kind, id, method, tool, Mask(body), note, ms))

  /** Record something observed directly rather than relayed. */
  def report(kind: Entry.Kind, body: Json, note: String): Unit ! G = record(kind, None, kind.toString.toLowerCase, None, body, note)

  // ---- agent to server ---------------------------------------------------

  def fromAgent(line: String): Unit ! G = Rpc.decode(line) match
    // The id is registered before judging, so that a refusal from enforce can find it through
    // answered. A missing name becomes the empty string, and missing arguments become an empty
    // object.
    case Right(Rpc.Request(id, "tools/call", params)) =>
      // Held back until judged; enforce forwards or refuses it.
      val call = Action(id, str(params, "name").getOrElse(""),
                        field(params, "arguments").getOrElse(Json.Obj.empty), actor = actor)
      for
        at <- now
        _  <- delay { inFlight.update(id, InFlight("tools/call", Some(call.name), at)); unit }
        _  <- record(Entry.Kind.Agent, Some(id), "tools/call", Some(call.name), params)
        r  <- judge[G](call)
        _  <- enforce(call, line, r)
      yield ()
    case Right(Rpc.Request(id, method, params)) =>
      // A trimmed client name is taken only if it starts with a letter or digit and has at most 64
      // letters, digits, spaces, underscores, dots or hyphens. So " my-agent " becomes my-agent,
      // while an empty or 65-character name leaves actor as it was.
      if method == "initialize" then
        field(params, "clientInfo").flatMap(str(_, "name")).map(_.trim)
          .filter(_.matches("[A-Za-z0-9][A-Za-z0-9 _.-]{0,63}")).foreach(n => actor = n)
      now.flatMap(at => delay { inFlight.update(id, InFlight(method, None, at)); unit })
        .flatMap(_ => record(Entry.Kind.Agent, Some(id), method, None, params))
        .flatMap(_ => toServer(line))
    // Notifications carry no id, so they get no inFlight entry.
    case Right(Rpc.Notify(method, params)) =>
      record(Entry.Kind.Agent, None, method, None, params).flatMap(_ => toServer(line))
    case Right(Rpc.Answer(id, result)) =>
      record(Entry.Kind.Agent, Some(id), "answer", None, result).flatMap(_ => toServer(line))
    case Right(Rpc.Failed(id, code, message, _)) =>
      record(Entry.Kind.Agent, Some(id), "error", None, Json.Null, s"$code: $message").flatMap(_ => toServer(line))
    // Lines that fail to decode are still forwarded unchanged. Only their first 200 characters are
    // journaled, with the decoder's message as the note.
    case Left(problem) =>
      record(Entry.Kind.Agent, None, "?", None, Json.Str(line.take(200)), problem.message).flatMap(_ => toServer(line))

  // ---- server to agent ---------------------------------------------------

  def fromServer(line: String): Unit ! G = Rpc.decode(line) match
    case Right(Rpc.Answer(id, result)) =>
      // The method and tool recorded for an answer come from the matching request, not from the
      // answer.
      answered(id).flatMap { case (m, tool, ms) =>
        // An answer to tools/list refreshes the known tools.
        (if m == "tools/list" then delay { tools = listed(result); unit } else unit)
          .flatMap(_ => record(Entry.Kind.Server, Some(id), m, tool, result, "", ms))
      }.flatMap(_ => toAgent(line))
    case Right(Rpc.Failed(id, code, message, _)) =>
      answered(id).flatMap { case (m, tool, ms) =>
        record(Entry.Kind.Server, Some(id), m, tool, Json.Null, s"$code: $message", ms)
      }.flatMap(_ => toAgent(line))
    // Requests from the server are not registered, so the agent's answers to them are journaled
    // without method or timing.
    case Right(Rpc.Request(id, method, params)) =>
      record(Entry.Kind.Server, Some(id), method, None, params).flatMap(_ => toAgent(line))
    case Right(Rpc.Notify(method, params)) =>
      record(Entry.Kind.Server, None, method, None, params).flatMap(_ => toAgent(line))
    case Left(problem) =>
      record(Entry.Kind.Server, None, "?", None, Json.Str(line.take(200)), problem.message).flatMap(_ => toAgent(line))

  /** Forgets the request an answer belongs to: its method, tool and elapsed time. */
  private def answered(id: Json): (String, Option[String], Option[Long]) ! G =
    // The clock is read before the entry is removed, so a request registered at 1000 and answered
    // at 1250 gives Some(250). An unknown id yields ("answer", None, None).
    now.flatMap { at =>
      delay {
        val f = inFlight.remove(id)
        pure((f.fold("answer")(_.method), f.flatMap(_.tool), f.map(at - _.at)))
      }
    }

  // ---- judgement ----------------------------------------------------------

  /** The rules' decision for one action, with a person's verdict where the rules ask for one. */
  def judge[R[_]](a: Action)(using Journal In R, Decide In R, Human In R, Clock In R): Outcome ! R =
    def audit(kind: Entry.Kind, method: String, body: Json, note: String): Unit ! R =
      perform[Journal](Journal.Record(kind, Some(a.id), method, Some(a.operation), Mask(body), note, None))

    // Rules count from 1 in notes; a negative index names no rule.
    def rule(i: Int, reason: String): String =
      // rule(2, "x") gives "rule 3: x", rule(2, "") gives "rule 3", and rule(-1, "x") gives "x".
      if i < 0 then reason else if reason.isEmpty then s"rule ${i + 1}" else s"rule ${i + 1}: $reason"

    // Each decision is journaled with the rules' proof before anything else happens. Only Ask
    // involves a person.
    perform[Decide](Decide.On(a)).flatMap { d =>
      d.decision match
        case Decision.Pass(i) =>
          // A pass with no rule index leaves the note empty and keeps the original arguments.
          audit(Entry.Kind.Decided, "pass", d.proof, i.fold("")(rule(_, ""))).map(_ => Outcome.Go(a.arguments))
        case Decision.Block(i, reason) =>
          audit(Entry.Kind.Decided, "block", d.proof, rule(i, reason))
            .map(_ => Outcome.Stop(s"blocked by okay-guard: $reason"))
        case Decision.Ask(i, reason) =>
          for
            _ <- audit(Entry.Kind.Decided, "ask", d.proof, rule(i, reason))
            // The Waiting entry is written before the wait for a person begins, so the journal
            // shows the call as pending.
            _ <- audit(Entry.Kind.Waiting, "waiting", a.arguments, reason)
            v <- perform[Human](Human.Ask(a, reason))
            o <- v match
              // The person may change the arguments, and the changed ones are what go on. The note
              // says so when they differ.
              case Verdict.Approve(arguments) =>
                audit(Entry.Kind.Verdict, "approved", arguments,
                  if arguments != a.arguments then "with changed arguments" else "")
                  .flatMap(_ => perform[Decide](Decide.Approved(a))).map(_ => Outcome.Go(arguments))
              case Verdict.Refuse(why) =>
                audit(Entry.Kind.Verdict, "refused", Json.Null, why)
                  .map(_ => Outcome.Stop(s"refused by a person: $why"))
              case Verdict.TimedOut =>
                audit(Entry.Kind.Verdict, "timed out", Json.Null, "no verdict in time")
                  .map(_ => Outcome.Stop("awaiting a person's approval: not done; ask again later"))
          yield o
    }

  /** Judges an action the client reports and hands the outcome to `enforce`. */
  def decided(a: Action, enforce: Outcome => Unit): Unit ! G =
    // Bodies are not masked here; the caller masks where needed.
    def log(kind: Entry.Kind, method: String, body: Json, note: String): Unit ! G =
      perform[Journal](Journal.Record(kind, Some(a.id), method, Some(a.operation), body, note, None))

    // The action is journaled masked, then judged, then a Stop reason is logged as plain text.
    // Only after that is the callback given the outcome; other outcomes add no entry.
    for
      _ <- log(Entry.Kind.Agent, "action", Mask(Json.Obj(Vector(
             "service" -> Json.Str(a.service), "operation" -> Json.Str(a.operation),
             "actor" -> Json.Str(a.actor), "arguments" -> a.arguments, "context" -> a.context,
           ))), "")
      o <- judge[G](a)
      _ <- o match
        case Outcome.Stop(reason) => log(Entry.Kind.Guard, "action", Json.Null, reason)
        case _ => unit
      _ <- delay { enforce(o); unit }
    yield ()

  /** How an action turned out. Records only; nothing to enforce, nothing to forward. */
  def finished(a: Action, result: Either[String, Json], ms: Option[Long]): Unit ! G =
    // A Left becomes the note with a Null body; a Right is masked, with an empty note.
    perform[Journal](Journal.Record(Entry.Kind.Server, Some(a.id), "action", Some(a.operation),
      Mask(result.getOrElse(Json.Null)), result.left.getOrElse(""), ms))

  // ---- outcome to the wire ------------------------------------------------

  private def enforce(call: Action, line: String, outcome: Outcome): Unit ! G = outcome match
    case Outcome.Go(arguments) =>
      // Unchanged arguments forward the agent's exact line. Changed ones are re-encoded as a new
      // tools/call with the same id, so the server's answer still matches inFlight.
      if arguments == call.arguments then toServer(line)
      else toServer(Rpc.encode(Rpc.Request(call.id, "tools/call", Json.obj(
        "name" -> Json.Str(call.name), "arguments" -> arguments))))
    case Outcome.Stop(why) => refuse(call, why)
    // Pending is refused like Stop, with the permit appended to the reason.
    case Outcome.Pending(permit, why) => refuse(call, s"$why (permit $permit)")

  private def refuse(call: Action, why: String): Unit ! G =
    val result = Json.obj(
      "content" -> Json.Arr(Vector(Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(why)))),
      "isError" -> Json.Bool(true))
    // The refusal clears the inFlight entry itself, because no server answer will come for this
    // id. The agent gets a normal result with isError true, not a JSON-RPC error.
    answered(call.id).flatMap { case (_, _, ms) =>
      record(Entry.Kind.Guard, Some(call.id), "tools/call", Some(call.name), result, why, ms)
    }.flatMap(_ => toAgent(Rpc.encode(Rpc.Answer(call.id, result))))

  // ---- small ---------------------------------------------------------------

  private def listed(result: Json): Vector[Json] =
    // Anything other than an array under tools yields an empty vector.
    field(result, "tools").collect { case Json.Arr(ts) => ts }.getOrElse(Vector.empty)

  /**
   * Non-object JSON has no fields, so any lookup on it gives None.
   */
  private def field(j: Json, k: String): Option[Json] = j match
    case o: Json.Obj => o.get(k)
    case _ => None

  private def str(j: Json, k: String): Option[String] = field(j, k).collect { case Json.Str(s) => s }
