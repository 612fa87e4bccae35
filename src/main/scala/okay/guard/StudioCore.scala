package okay.guard

import scala.collection.mutable.{ArrayBuffer, Queue, LinkedHashMap}

import okay.effects.json.Json
import okay.effects.machine.Machine
import okay.guard.Entry.Kind
import okay.mcp.Rpc

/** A server the studio owns: its state and tools, and a way to call and feed it. */
trait ServerLink extends Adapter:
  def name: String
  def state: String
  def tools: Vector[Json]
  def ready: Boolean
  def handlers: Handlers[Machine.type]
  def stdin(line: String): Unit
  /** Calls a tool of the server; a link that cannot do it answers so. */
  def call(tool: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    // By default a link cannot call its tools, and says so instead of failing.
    answer(Left(s"$name: the guard cannot call its tools itself here"))

  /** The operations are the server's tools. */
  def operations: Vector[Json] = tools

  /**
   * The service is ignored, since a link has only its own tools.
   */
  def invoke(service: String, operation: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    call(operation, arguments)(answer)

  /** The client connected to this server, when it says who it is. */
  def client: Option[String] = None
  def json: Json = Json.obj(
    "name" -> Json.Str(name),
    "state" -> Json.Str(state),
    // each tool with its name, description, input schema and annotations only
    "tools" -> Json.Arr(tools.map {
      // Only these four fields of each tool go to the page. A tool that is not an object passes as
      // it is.
      case Json.Obj(fs) => Json.Obj(fs.filter(f =>
        Set("name", "description", "inputSchema", "annotations").contains(f._1)))
      case t => t
    })
  )

/** A webhook a policy declares: its url, or the environment variable named for it. */
final case class Webhook(url: Option[String], env: Option[String]):
  /**
   * A url wins over the environment variable's name. With neither, this is empty.
   */
  def words: String = url.getOrElse(env.fold("")(v => s"env $v"))

trait Router:
  /** Takes a server's answer to a call of a run; false when the line is not one. */
  def toAgent(server: ServerLink, line: String): Boolean
  /** The test's stubbed answer to the call in the line, when there is one. */
  def stubbed(line: String): Option[String]
  /** Witnesses an entry read from a server. */
  def recorded(e: Entry): Unit
  /** The rules a call answers to. */
  def rules(call: Call): List[Rule]
  /** The rules' verdict, or the decider's. */
  def decide(call: Call, answer: Judged => Unit): Unit = answer(Why.rules(rules(call), call))
  /** Told of a call that was approved. */
  def approved(call: Call): Unit = ()
  /** Asks for a verdict on a call. */
  def ask(call: Call, reason: String, answer: Verdict => Unit): Unit
  /** Pushes a server's change of state to the face. */
  def changed(server: ServerLink): Unit

/** Decides an agent's calls in place of its rules. */
trait Decider:
  def decide(call: Call, answer: Judged => Unit): Unit
  def approved(call: Call): Unit
  def later(id: Json, outcome: String): List[String] = Nil
  def webhooks: Map[String, Webhook] = Map.empty

/** What the core needs from the machine it runs on. */
trait Host:
  /** the agents kept on this machine */
  def agents: List[AgentDef]
  /** the kept test results, per agent and test */
  def results: Map[String, Map[String, Json]]
  /** keeps an agent's definition, tests and all */
  def saveAgent(a: AgentDef): Unit
  def deleteAgent(name: String): Unit
  def saveResults(agent: String, results: Map[String, Json]): Unit
  /** keeps the rules of the server outside any agent */
  def saveOutsideRules(rules: List[Rule]): Unit = ()
  /** a link to the server a definition names */
  def server(d: ServerDef, router: Router): ServerLink
  /** asks a model one turn */
  def model(request: ModelRequest, answer: Either[String, ModelReply] => Unit): Unit
  /** the providers that have a key on this machine */
  def keyed: List[String]
  /** runs the thunk after a pause */
  def later(ms: Int)(f: => Unit): Unit
  /** the time now */
  def now: Long
  def log(s: String): Unit
  /** whether servers' commands may be changed from here */
  def mayChangeCommands: Boolean = true
  /** whether calls from outside any run answer to the selected agent */
  def outsideIsChosen: Boolean = false
  /** what decides an agent's calls instead of its rules, when it has one */
  def decider(a: AgentDef, invoke: Invoke, caller: Call => String): Option[Decider] = None
  /** told of a test's result */
  def result(agent: String, r: TestResult): Unit = ()
  /** a ledger record, to keep */
  def journal(record: Json): Unit = ()
  /** a policy's text, by its hash */
  def keepPolicy(hash: String, text: String): Unit = ()
  /** the policy of the server outside any agent, when it has one */
  def outsideLanguage: Option[String] = None
  /** where agents' state is kept, when this host keeps it */
  def keeping: Option[Keeping] = None
  /** forgets an agent's state */
  def resetState(agent: String): Unit = keeping.foreach(_.write(agent, "[]"))
  /** the webhooks the outside server's policy declares */
  def outsideWebhooks: Map[String, Webhook] = Map.empty
  /** posts a payload to a webhook */
  def deliver(name: String, hook: Webhook, payload: Json): Unit = ()

/** Reads and writes an agent's state for the studio. */
trait Keeping:
  def read(key: String): Option[String]
  def write(key: String, text: String): Unit

/** What the core tells the page that shows it. */
trait Face:
  def tell(event: String, data: Json): Unit
  def entry(e: Entry): Unit
  def waiting(call: Call, reason: String, answer: Verdict => Unit): Unit

type Invoke = (String, Json, Either[String, Json] => Unit) => Unit

/** The studio: agents, their servers, runs and tests, and the decisions on the calls they make. */
final class StudioCore(
  host: Host,
  face: Face,
  /** the rules of the server outside any agent */
  outsideRules0: List[Rule] = Nil,
) extends Router:
  /** The agents on this machine. */
  var agents: Map[String, AgentDef] = host.agents.map(a => a.name -> a.unified).toMap

  /** The last results kept, per agent. */
  var results: Map[String, Map[String, Json]] = host.results

  /** The name of the server outside any agent; no agent may take it. */
  val outsideName = "outside"

  /** The rules the outside server answers to. */
  private var outsideRules = outsideRules0

  /** The server outside any agent, when there is one. */
  var outside: Option[ServerLink] = None

  /** The agent the studio is showing. */
  var selected = ""

  /** The servers linked so far, by name, command and header names. */
  private val servers = LinkedHashMap.empty[String, ServerLink]
  /**
   * Links are shared by server name, command and header names only, so two definitions that differ
   * just in a header's value get one link. For example, name fs, command npx x and header Auth
   * give the key "fs npx x Auth".
   */
  private def key(s: ServerDef) = s"${s.name} ${s.command.mkString(" ")} ${s.headers.map(_._1).mkString(",")}"
  def serversOf(a: AgentDef): List[(ServerDef, ServerLink)] =
    // A link is made once per key and never dropped here, so an edited command gets a new link
    // while the old one stays in the map.
    a.servers.map(d => d -> servers.getOrElseUpdate(key(d), host.server(d, this)))

  /** the tools one agent is given: the servers' lists, less what they do not see, the first of a name */
  def toolsOf(a: AgentDef): List[(Json, ServerLink)] =
    val all = serversOf(a).flatMap: (d, s) =>
      s.tools.toList.filter(t => name(t).exists(d.sees)).map(_ -> s)
    all.foldLeft(List.empty[(Json, ServerLink)]): (r, t) =>
      if r.exists(x => name(x._1) == name(t._1)) then r else r :+ t
  private def name(t: Json) = AgentDef.str(t, "name")

  /** One run: the agent, its test if any, and the tools it can reach. */
  final class Run(val agent: AgentDef, val test: Option[TestCase], val task: String):
    /**
     * Ids look like okay-agent-<now>-<n>. A run started in another millisecond gets a new prefix,
     * so a late answer to an earlier run is not taken as this run's.
     */
    val prefix = s"okay-agent-${host.now}-"
    var n = 0
    var stopped = false
    var tools: List[(Json, ServerLink)] = Nil
    val entries = ArrayBuffer.empty[Entry]
    var replies = Vector.empty[ModelReply]
    var replay = test.filter(_.replay).map(_.replies).getOrElse(Nil)
    val pending = scala.collection.mutable.Map.empty[String, ToolOutcome => Unit]
    def ours(id: Json) = id match
      case Json.Str(s) => s.startsWith(prefix)
      case _ => false
  var run = Option.empty[Run]
  /** The last run that was not a test's, so it can become one. */
  private var lastLive = Option.empty[Run]
  private val queue = Queue.empty[(String, String)]
  private var onIdle = () => ()
  private var lastReplies = Map.empty[(String, String), Vector[ModelReply]]

  def running = run.nonEmpty

  /** Saves an agent, unified. */
  def save(a0: AgentDef): Unit =
    val a = a0.unified
    agents = agents + (a.name -> a)
    host.saveAgent(a)

  def delete(name: String): Unit =
    agents = agents - name
    results = results - name
    host.deleteAgent(name)
    // The first agent by name is selected next, and the outside one when none is left.
    if selected == name then selected = agents.keys.toList.sorted.headOption.getOrElse(outsideName)

  /** Starts a run of `a`, unless one is going. */
  def start(a: AgentDef, task: String, test: Option[TestCase]): Either[String, Unit] =
    if running then Left("a run is going: stop it first")
    else if task.trim.isEmpty then Left("no task")
    else if a.servers.isEmpty then Left(s"${a.name} has no server: add one in Agent")
    else if !test.exists(_.replay) && !host.keyed.contains(a.spec.provider) then
      Left(s"no key for ${a.spec.provider} here: " +
        Providers.keys.get(a.spec.provider).fold("its gateway is away")(k => s"give its key ($k)"))
    else
      val r = Run(a, test, task.trim)
      run = Some(r)
      face.tell("running", Json.Bool(true))
      // The tools are read only once every server is ready, since a server's tool list may still
      // be empty while it starts.
      whenReady(r, 0) {
        case Some(p) => notStarted(r, p)
        case None =>
          r.tools = toolsOf(a)
          val defs = r.tools.map: (t, _) =>
            ToolDef(name(t).getOrElse(""), AgentDef.str(t, "description").getOrElse(""),
              AgentDef.field(t, "inputSchema").getOrElse(Json.obj("type" -> Json.Str("object"))))
          AgentHandlers(Agent[Machine.type](using Machine), platform(r)).run(r.task, a.spec, defs, () => r.stopped)
      }
      Right(())

  /** Waits for the run's servers to be ready, giving up on a broken one, a stop, or two minutes. */
  private def whenReady(r: Run, waited: Int)(k: Option[String] => Unit): Unit =
    val ss = serversOf(r.agent).map(_._2)
    // Any state other than starting, reading its OpenAPI or ready counts as broken, and that ends
    // the wait at once instead of at the timeout.
    val broken = ss.filter(s => !Set("starting", "reading its OpenAPI", "ready")(s.state))
    if r.stopped then k(Some("stopped before it started"))
    else if broken.nonEmpty then k(Some(broken.map(s => s"${s.name}: ${s.state}").mkString("; ")))
    else if ss.forall(_.ready) then k(None)
    else if waited > 120000 then k(Some("the servers did not start in two minutes"))
    else host.later(250)(whenReady(r, waited + 250)(k))

  /** Logs a run that could not start, with its problem, and ends it. */
  private def notStarted(r: Run, problem: String): Unit =
    // Everything about a run that did not start goes through the first server's handlers.
    serversOf(r.agent).headOption.map(_._2).foreach: s =>
      s.handlers.report(Kind.Task, Json.obj("task" -> Json.Str(r.task),
        "agent" -> r.agent.spec.json, "agentName" -> Json.Str(r.agent.name),
        "test" -> r.test.fold[Json](Json.Null)(t => Json.Str(t.name))), "")
      s.handlers.report(Kind.Error, Json.Null, problem)
      s.handlers.report(Kind.End, Json.obj("answer" -> Json.Str(""), "steps" -> Json.num(0),
        "inputTokens" -> Json.num(0), "outputTokens" -> Json.num(0)), "not started")
    ended(r)

  def stop(): Unit =
    // Clearing the queue means no further test starts once the current run ends.
    run.foreach(_.stopped = true)
    queue.clear()

  /**
   * The run is cleared before next(), so the next queued test's start does not see a run going.
   */
  private def ended(r: Run): Unit =
    run = None
    face.tell("running", Json.Bool(false))
    r.test match
      case None => lastLive = Some(r)
      case Some(t) =>
        val result = TestResult(t.name, Checks.run(t.checks, Trace.of(r.entries.toSeq)),
          Trace.of(r.entries.toSeq).how, host.now)
        keepResult(r.agent.name, result)
        lastReplies = lastReplies + ((r.agent.name, t.name) -> r.replies)
    next()

  /** Keeps a test's result, and tells the face and the host. */
  private def keepResult(agent: String, result: TestResult): Unit =
    results = results + (agent -> (results.getOrElse(agent, Map.empty) + (result.test -> result.json)))
    host.saveResults(agent, results(agent))
    face.tell("result", Json.obj("agent" -> Json.Str(agent), "result" -> result.json))
    host.result(agent, result)

  /** Queues `names` of an agent's tests, or all of them, and starts them unless a run is going. */
  def test(agent: String, names: List[String]): Either[String, Int] =
    agents.get(agent) match
      case None => Left(s"no agent $agent")
      case Some(a) =>
        val ts = if names.isEmpty then a.tests else a.tests.filter(t => names.contains(t.name))
        if ts.isEmpty then Left("no test to run")
        else
          for t <- ts do queue.enqueue(agent -> t.name)
          if !running then next()
          Right(ts.size)

  /** Runs `k` once every test put in the queue has ended. */
  def whenIdle(k: () => Unit): Unit =
    // Only the latest thunk is kept, and it is not cleared. next() runs it each time the queue
    // drains, including after a live run ends.
    onIdle = k
    if !running && queue.isEmpty then k()

  /**
   * A queued test that cannot start gets a failing result marked "not run", and one deleted
   * meanwhile is skipped without a result. Either way the queue moves on.
   */
  private def next(): Unit =
    if queue.isEmpty then
      face.tell("studio", snapshot)
      onIdle()
    else
      val (agent, test) = queue.dequeue()
      (for a <- agents.get(agent); t <- a.tests.find(_.name == test) yield (a, t)) match
        case Some((a, t)) =>
          start(a, t.task, Some(t)) match
            case Right(_) =>
            case Left(e) =>
              keepResult(a.name,
                TestResult(t.name, List(Checked(Check.Ends("done"), false, e)), "not run", host.now))
              next()
        case None => next()

  /** Makes a test replay the model's replies of its last run. */
  def keep(agent: String, test: String): Either[String, Unit] =
    (agents.get(agent), lastReplies.get((agent, test))) match
      // A run whose model gave no reply is not kept, since an empty replay would end at once.
      case (Some(a), Some(rs)) if rs.nonEmpty =>
        val ts = a.tests.map: t =>
          if t.name == test then
            t.copy(replay = true, replies = rs.toList)
          else t
        save(a.copy(tests = ts))
        Right(())
      case _ => Left("no run of this test to keep: run it live first")

  /** Makes a test of the last live run, with the checks its trace suggests. */
  def makeTest(): Either[String, TestCase] = lastLive match
    case None => Left("no run yet")
    case Some(r) =>
      agents.get(r.agent.name).toRight("the agent is gone").map: a =>
        // This takes the first free "test i" from the count + 1. With tests "test 1" and "test 3",
        // it tries "test 3", which is taken, then takes "test 4". get cannot fail, since only
        // finitely many names are taken.
        val name = Iterator.from(a.tests.size + 1).map(i => s"test $i")
          .find(n => !a.tests.exists(_.name == n)).get
        val t = TestCase(name, r.task, "approve", Nil, Checks.suggested(Trace.of(r.entries.toSeq)),
          replay = false, replies = r.replies.toList)
        save(a.copy(tests = a.tests :+ t))
        t

  /** the platform a run's agent runs on: a replaying test's recorded replies or the host's
    * model, and the tools of the agent's servers */
  private def platform(r: Run): AgentPlatform = new AgentPlatform:
    def model(request: ModelRequest, answer: Either[String, ModelReply] => Unit): Unit =
      def got(x: Either[String, ModelReply]) =
        // Every reply that arrives, whether replayed or live, is kept, so keep can later turn this
        // run into a replay.
        x.foreach(rep => r.replies = r.replies :+ rep)
        answer(x)
      if r.test.exists(_.replay) then
        val next: Either[String, ModelReply] = r.replay match
          case x :: rest => r.replay = rest; Right(x)
          // A replay with fewer replies than the model is asked for ends the run with this error.
          case Nil => Left("the recording ended: the model's replies run out")
        // A replayed reply is answered on a later turn, after the call returns, as a live model's
        // would be.
        host.later(0)(got(next))
      else host.model(request, got)
    def tool(use: ToolUse, answer: ToolOutcome => Unit): Unit =
      r.tools.find(t => name(t._1).contains(use.name)) match
        case None => host.later(0)(answer(ToolOutcome(s"no such tool: ${use.name}", true)))
        case Some((_, s)) =>
          // The count goes up before use, so the first call of a run has id prefix + 1.
          r.n += 1
          val id = r.prefix + r.n
          // The waiter is stored before the request is written, so an answer that comes back at
          // once still finds it.
          r.pending(id) = answer
          s.stdin(Rpc.encode(Rpc.Request(Json.Str(id), "tools/call",
            Json.obj("name" -> Json.Str(use.name), "arguments" -> use.arguments))))
    def report(kind: Kind, body: Json, note: String): Unit =
      // Only Task entries get the agent's name and, for a test, the test's name added.
      val b = if kind != Kind.Task then body else body match
        case Json.Obj(fs) => Json.Obj(fs ++ Vector(
          "agentName" -> Json.Str(r.agent.name)) ++ r.test.map(t => "test" -> Json.Str(t.name)))
        case other => other
      // start refuses an agent without servers, so head always has a server to report through.
      serversOf(r.agent).head._2.handlers.report(kind, b, note)
      // An End entry is what ends the run and starts the next queued test.
      if kind == Kind.End then ended(r)

  /** A server's answer to a tool call of a run; false when the line is not one. */
  def toAgent(server: ServerLink, line: String): Boolean =
    Rpc.decode(line) match
      // Only answers with string ids can be a run's. Any other line is left to the caller.
      case Right(Rpc.Answer(Json.Str(id), result)) => answered(id, StudioCore.outcome(result))
      case Right(Rpc.Failed(Json.Str(id), code, message, _)) =>
        answered(id, ToolOutcome(s"$code: $message", true))
      case _ => false

  private def answered(id: String, out: ToolOutcome): Boolean =
    // Removing the waiter means a second answer with the same id finds nobody and is swallowed,
    // not delivered twice.
    run.flatMap(_.pending.remove(id)) match
      case Some(k) => host.later(0)(k(out)); true
      // an id of ours nobody waits for any more is still taken
      case None => id.startsWith("okay-agent-") || id.startsWith("okay-guard-")

  /** Answers the line from the test when it stubs the tool it calls. */
  def stubbed(line: String): Option[String] =
    Rpc.decode(line) match
      // Stubs apply only to the run's own calls, and the first stub whose tool matches answers.
      case Right(Rpc.Request(id, "tools/call", params)) if run.exists(_.ours(id)) =>
        val tool = AgentDef.str(params, "name").getOrElse("")
        run.flatMap(_.test).flatMap(_.stubs.find(s => Names.matches(s.tool, tool))).map: s =>
          Rpc.encode(Rpc.Answer(id, Json.obj("content" ->
            Json.Arr(Vector(Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(s.text)))),
            "isError" -> Json.Bool(s.isError))))
      case _ => None

  /** Witnesses an entry read from a server. */
  def recorded(e: Entry): Unit =
    run.foreach: r =>
      // A run keeps its own calls' entries, plus every Task, Model, Error and End entry.
      if e.id.exists(r.ours) || Set(Kind.Task, Kind.Model, Kind.Error, Kind.End).contains(e.kind) then
        r.entries += e
    ledger(e)
    face.entry(e)
    // a verdict may set off the notifications the decider holds for it
    if e.kind == Kind.Verdict then
      e.id.foreach: id =>
        val names = agentOf(Call(id, e.tool.getOrElse(""), Json.Null))
          .flatMap(deciderOf).fold(List.empty[String])(_.later(id, e.method))
        // The Notify entry goes through recorded too, but its kind is not Verdict, so it sets off
        // nothing further.
        if names.nonEmpty then recorded(Entry(0, e.at, Kind.Notify, e.id,
          "notify", e.tool, Json.Arr(names.toVector.map(Json.Str(_))), names.mkString(", "), None, e.server))

  /** The hashes of the policies already kept. */
  private val kept = scala.collection.mutable.Set.empty[String]
  /** Writes a record per entry, in the context of the call: its agent, source, client and policy. */
  private val ledger = Ledger(call => {
      val a = agentOf(call)
      // A call is "test" or "studio" only when its id carries the current run's prefix. Everything
      // else counts as outside.
      val source = run.filter(_.ours(call.id)).fold("outside")(r => if r.test.nonEmpty then "test" else "studio")
      // a call from outside names the client its servers report
      val client = if source != "outside" then None else
        a.fold(outside.flatMap(_.client))(x => serversOf(x).flatMap(_._2.client).headOption)
      // An agent's own policy is used only when it has a decider or no language; otherwise the
      // outside policy, if any, applies.
      val (policy, text) = Ledger.policy(
        a.filter(x => deciderOf(x).nonEmpty || x.language.isEmpty)
          .orElse(host.outsideLanguage.map(l => AgentDef(outsideName, language = Some(Language(l))))),
        rules(call))
      // each policy's text is kept once, by its hash
      val h = policy match
        case p: Json.Obj => p.get("hash").collect { case Json.Str(s) => s }.getOrElse("")
        case _ => ""
      if !kept(h) then
        kept += h
        host.keepPolicy(h, text)
      Context(a.fold(outsideName)(_.name), source, client, policy)
    }, r => journaled(r))

  /** Journals a ledger record, and posts it to the webhooks it names. */
  private def journaled(r: Json): Unit =
    host.journal(r)
    val names = Paths.at(r, List("webhooks")).collect { case Json.Arr(xs) => xs.collect { case Json.Str(s) => s } }
      .getOrElse(Vector.empty)
    if names.nonEmpty then
      val agent = Paths.at(r, List("agent")).collect { case Json.Str(s) => s }.getOrElse("")
      // Names resolve against the agent's decider's webhooks. Without a decider they resolve
      // against the outside policy's, even for an agent.
      val hooks = agents.get(agent).flatMap(deciderOf).fold(host.outsideWebhooks)(_.webhooks)
      val payload = r match
        // The payload is the record with a text line put first.
        case Json.Obj(fs) => Json.Obj(("text" -> Json.Str(s"okay-guard: ${Ledger.line(r)}")) +: fs)
        case _ => r
      for n <- names do hooks.get(n) match
        case Some(h) => host.deliver(n, h, payload)
        case None => host.log(s"the webhook $n: not declared by the policy")

  // The rules -----------------------------------------------------------------

  /** The rules a call answers to: its run's agent's, else the outside's. */
  def rules(call: Call): List[Rule] = run.filter(_.ours(call.id))
    .fold(if host.outsideIsChosen then agents.get(selected).fold(outsideRules)(_.rules) else outsideRules)(_.agent.rules)

  private def agentOf(call: Call): Option[AgentDef] =
    run.filter(_.ours(call.id)).map(_.agent)
      .orElse(if host.outsideIsChosen then agents.get(selected) else None)

  /** Calls a tool of the agent's servers; `server.tool` names the server, else the first one. */
  private def invoke(a: AgentDef): Invoke = (tool, args, answer) =>
    val ss = serversOf(a)
    // The name is split at the first dot only. With a server a, "a.b.c" calls tool b.c on a. When
    // no server is named that way, the whole name goes to the first server.
    val (server, svc) = tool.split("\\.", 2) match
      case Array(s, t) if ss.exists(_._1.name == s) => (ss.find(_._1.name == s), t)
      case _ => (ss.headOption, tool)
    server match
      case Some((_, s)) => s.call(svc, args)(answer)
      case None => answer(Left(s"no server for $tool"))

  /** The name of who made a call, for the policies that ask. */
  private def caller(a: AgentDef)(call: Call): String =
    // A run's own call names the agent. Any other call names the client its servers report, or
    // "agent".
    if run.exists(_.ours(call.id)) then a.name
    else serversOf(a).flatMap(_._2.client).headOption.getOrElse("agent")

  private def deciderOf(a: AgentDef): Option[Decider] =
    host.decider(a, invoke(a), caller(a))

  override def decide(call: Call, answer: Judged => Unit): Unit =
    agentOf(call).flatMap(deciderOf) match
      case Some(d) => d.decide(call, answer)
      case None => answer(Why.rules(rules(call), call))

  override def approved(call: Call): Unit =
    agentOf(call).flatMap(deciderOf).foreach(_.approved(call))

  /** A test answers an ask with its verdicts; anything else waits on the face. */
  def ask(call: Call, reason: String, answer: Verdict => Unit): Unit =
    run.filter(_.ours(call.id)).flatMap(_.test) match
      case Some(t) =>
        // A test answers every ask the same way: "approve" passes the arguments unchanged,
        // "refuse" refuses, and anything else times out.
        val v = t.verdicts match
          case "approve" => Verdict.Approve(call.arguments)
          case "refuse" => Verdict.Refuse("refused by the test")
          case _ => Verdict.TimedOut
        host.later(0)(answer(v))
      case None => face.waiting(call, reason, answer)

  def changed(server: ServerLink): Unit = face.tell("studio", snapshot)

  /** The rules of the agent the studio is showing, the outside's own when it shows that. */
  def rulesNow: List[Rule] = agents.get(selected).fold(outsideRules)(_.rules)

  /** Everything the studio shows for the agent it is showing, in one object. */
  def snapshot: Json =
    val a = agents.get(selected)
    val ss = a.fold[List[(Json, ServerLink)]](
      outside.toList.map(s => (Json.obj("name" -> Json.Str(s.name)), s)))(x =>
      serversOf(x).map((d, s) => d.json -> s))
    Json.obj(
      "agents" -> Json.Arr((outside.map(_ => outsideName).toList ++ agents.keys.toList.sorted).toVector.map(Json.Str(_))),
      "selected" -> Json.Str(selected),
      "outside" -> Json.Bool(a.isEmpty),
      "agent" -> a.fold[Json](Json.Null)(_.json),
      "rules" -> Rules.json(rulesNow),
      "servers" -> Json.Arr(ss.toVector.map: (d, s) =>
        s.json match
          case Json.Obj(fs) => Json.Obj(fs ++
            AgentDef.field(d, "command").map("command" -> _) ++
            AgentDef.field(d, "tools").map("sees" -> _))
          case t => t),
      "tools" -> Json.Arr(a.fold(outside.toVector.flatMap(_.tools))(x => toolsOf(x).map(_._1).toVector)),
      "results" -> Json.Obj(results.getOrElse(selected, Map.empty).toVector),
      "keys" -> Json.Arr(host.keyed.toVector.map(Json.Str(_))),
      "running" -> Json.Bool(running))

  /** Applies an action from the studio and says how it ended; a change then goes out too. */
  def act(kind: String, o: Json.Obj): Either[String, Json] =
    def a0 = agents.get(selected).toRight("choose an agent: the one outside has nothing to run")
    def text(k: String) = o.get(k).collect { case Json.Str(s) => s }.getOrElse("")
    val done: Either[String, Json] = kind match
      case "new" =>
        val name = text("name").trim
        if !AgentDef.named(name) then
          Left("a name: letters, digits, - _ . (64 at most)")
        else if agents.contains(name) || name == outsideName then Left(s"$name is taken")
        else
          val from = agents.get(text("from"))
          // the first provider with a key, anthropic when none has one
          val p = host.keyed.headOption.getOrElse("anthropic")
          save(from.fold(AgentDef(name, spec = AgentSpec(p, Providers.models(p))))(_.copy(name = name)))
          selected = name
          Right(Json.Obj.empty)
      case "delete" =>
        if agents.contains(text("agent")) then
          delete(text("agent"))
          Right(Json.Obj.empty)
        else Left("no such agent")
      case "select" =>
        // The outside name is accepted only while an outside server exists.
        if !agents.contains(text("agent")) && (text("agent") != outsideName || !outside.nonEmpty) then
          Left(s"no agent ${text("agent")}")
        else
          selected = text("agent")
          // Selecting links the agent's servers, so their state and tools show before any run.
          agents.get(selected).foreach(serversOf) // links the chosen agent's servers
          Right(Json.Obj.empty)
      case "agent" =>
        a0.flatMap: a =>
          // the agent keeps its name
          val j = o.get("agent").getOrElse(Json.Null) match
            case x: Json.Obj => Json.Obj(x.fields.filterNot(_._1 == "name") :+ ("name" -> Json.Str(a.name)))
            case other => other
          AgentDef.read(j).flatMap: n =>
            // Commands are compared in server order, so reordering servers counts as a change.
            val commandsMoved = n.servers.map(_.command) != a.servers.map(_.command)
            if !host.mayChangeCommands && commandsMoved then
              Left("servers' commands are changed on this machine only, not over --lan")
            else
              // the page does not carry tests, but the file has them
              save(n.copy(tests = a.tests))
              // Linking now lets the snapshot show the new server's state at once.
              serversOf(n) // a new command is linked now, not with the first run of it
              Right(Json.Obj.empty)
      case "run" =>
        a0.flatMap(start(_, text("task"), None)).map(_ => Json.Obj.empty)
      case "stop" =>
        stop()
        Right(Json.Obj.empty)
      case "rules" =>
        Rules.read(o.get("rules").getOrElse(Json.Null)).map: rs =>
          agents.get(selected) match
            case Some(a) =>
              // the rules are written as the policy's text, keeping its default and its tests
              save(a.copy(language = Some(Language(
                PolicyText.of(a.name, rs, a.language.fold("allow")(l => PolicyText.defaultOf(l.policy))),
                a.language.fold("")(_.tests)))))
            case None => outsideRules = rs; host.saveOutsideRules(rs)
          Json.Obj.empty
      case "state" =>
        Right(Json.obj("text" -> Json.Str(host.keeping.flatMap(_.read(selected)).getOrElse("[]"))))
      case "state-reset" =>
        host.resetState(selected)
        Right(Json.obj("text" -> Json.Str("[]")))
      case "test-run" =>
        a0.flatMap(a => test(a.name, o.get("tests").collect {
          case Json.Arr(xs) => xs.toList.collect { case Json.Str(s) => s }
        }.getOrElse(Nil))).map(n => Json.obj("queued" -> Json.num(n)))
      case "test-keep" => a0.flatMap(a => keep(a.name, text("test"))).map(_ => Json.Obj.empty)
      case "test-make" => makeTest().map(t => Json.obj("test" -> Json.Str(t.name)))
      case "test-save" =>
        a0.flatMap: a =>
          AgentDef.test(o.get("test").getOrElse(Json.Null)).flatMap: t =>
            // A missing or empty "was" means a save under the test's own name. A different name
            // renames the test, unless another test has that name.
            val was = Option(text("was")).filter(_.nonEmpty).getOrElse(t.name)
            if t.name != was && a.tests.exists(_.name == t.name) then
              Left(s"a test ${t.name} is there already")
            else
              val tests = if a.tests.exists(_.name == was) then
                a.tests.map(x => if x.name == was then t else x)
              else a.tests :+ t
              save(a.copy(tests = tests))
              Right(Json.Obj.empty)
      case "test-delete" =>
        a0.map: a =>
          save(a.copy(tests = a.tests.filterNot(_.name == text("test"))))
          Json.Obj.empty
      case x => Left(s"no act $x")
    // Only a change that worked sends the new snapshot.
    if done.isRight then face.tell("studio", snapshot)
    done

object StudioCore:
  /** a tool's result as text: its content's texts, or the result printed */
  def outcome(result: Json): ToolOutcome =
    // A content item without text is printed whole. A result with no content is printed whole too.
    val texts = AgentDef.arr(result, "content").map(c => AgentDef.str(c, "text").getOrElse(Json.print(c)))
    ToolOutcome(if texts.isEmpty then Json.print(result) else texts.mkString("\n"),
      AgentDef.field(result, "isError").contains(Json.Bool(true)))

  /** the data lines of each blank-line-separated event */
  def events(text: String): List[String] =
    // Each blank-line-separated block keeps its lines starting with data:, minus that word and one
    // space, joined by newlines. "data: a\ndata: b\n\n" gives "a\nb", and blocks without data are
    // dropped.
    text.replace("\r\n", "\n").split("\n\n").toList
      .map(_.split("\n").toList.filter(_.startsWith("data:")).map(_.drop(5).stripPrefix(" ")).mkString("\n"))
      .filter(_.trim.nonEmpty)
