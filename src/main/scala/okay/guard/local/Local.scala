package okay.guard.local

import okay.effects.json.{Descent, Json}
import okay.guard.*
import okay.guard.policy.*

/** okay-guard on the local machine: the arguments, the exit codes, the files and
  * the browser. What does not depend on the place goes through {@link Os}. */
class Local(os: Os, run: String):
  /**
   * This counts failed tests and, in headless mode, agents that were named but not found. The
   * headless exit code depends on it.
   */
  private var failed = 0

  /** Messages go to standard error, so they do not mix with the output. */
  def log(s: String): Unit = os.err(s"okay-guard: $s\n")

  /** The entry point: picks the mode from the options. */
  def main(args: List[String]): Unit =
    Options.parse(args) match
      // Option errors exit 2, like unreadable files. Exit 1 is kept for failed checks.
      case Left(problem) => log(problem); log(Options.usage(run)); os.exit(2)
      case Right(options) =>
        // A .policy file also sets check, so this test must come before the plain check below, or
        // .policy files would be read as JSON.
        if options.check.exists(_.endsWith(".policy")) then checkLanguage(options.check.get)
        else if options.check.nonEmpty then check(options.check.get)
        else if options.graduate.nonEmpty then graduate(options.graduate.get)
        else if options.journal.nonEmpty then journal(options)
        else if options.headless then headless(options)
        else start(options)

  /** Prints a test result on standard output and counts the failures. */
  def printResult(agent: String, r: TestResult): Unit =
    // Failures counted here set the headless exit code.
    if !r.passed then failed += 1
    val out = StringBuilder(s"${if r.passed then "PASS" else "FAIL"}  $agent / ${r.test}  (${r.how})\n")
    for c <- r.checked do
      out ++= s"   ${if c.passed then "✓" else "✗"} ${c.check.words} — ${c.why}\n"
    os.out(out.toString)

  private def readText(f: String): Either[String, String] = os.read(f).toRight(s"no file $f")

  /** Checks a JSON policy against its own cases; exits 1 if any case differs. */
  def check(file: String): Unit =
    val either =
      for text <- readText(file)
          json <- Descent.parse(text).left.map(_.message)
          policy <- Policy.read(json)
      yield policy
    either match
      case Left(e) => log(s"$file: $e"); os.exit(2)
      case Right(p) =>
        val checked = p.check
        val out = StringBuilder(s"policy ${p.name}: ${p.rules.size} rules, ${checked.size} cases\n")
        for (c, got) <- checked do
          out ++= s"${if got == c.expect then "✓" else "✗"} ${c.tool} ${Json.print(c.arguments)} " +
            s"— expected ${c.expect.word}${if got == c.expect then "" else s", got ${got.word}"}\n"
        val bad = checked.count((c, got) => c.expect != got)
        out ++= s"${checked.size - bad} of ${checked.size} as expected\n"
        os.out(out.toString)
        os.exit(if bad > 0 then 1 else 0)

  /** Checks a .policy file against the .tests file beside it; exits 1 if any test fails. */
  def checkLanguage(file: String): Unit =
    val tests = file.stripSuffix(".policy") + ".tests"
    (for policy <- readText(file); text <- readText(tests); outcomes <- PolicyFiles.check(policy, text) yield outcomes) match
      case Left(e) => log(s"$file:\n$e"); os.exit(2)
      case Right(outcomes) =>
        val out = StringBuilder(s"policy $file: ${outcomes.size} tests in $tests\n")
        for x <- outcomes do out ++= s"${if x.passed then "✓" else "✗"} $x\n"
        val bad = outcomes.count(o => !o.passed)
        out ++= s"${outcomes.size - bad} of ${outcomes.size} passed\n"
        os.out(out.toString)
        os.exit(if bad > 0 then 1 else 0)

  /** Turns a JSON policy into a .policy file and a .tests file beside it. */
  def graduate(file: String): Unit =
    val either =
      for text <- readText(file)
          json <- Descent.parse(text).left.map(_.message)
          policy <- Policy.read(json)
      yield policy
    either match
      case Left(e) => log(s"$file: $e"); os.exit(2)
      case Right(p) =>
        val (policy, tests) = Graduate(p)
        // Both suffixes are stripped, so x.json and x.policy.json both give x.
        val base = file.stripSuffix(".json").stripSuffix(".policy")
        os.write(base + ".policy", policy, false)
        os.write(base + ".tests", tests, false)
        log(s"written: $base.policy, $base.tests — run it: $run --rules $base.policy -- <server>; " +
          s"check it: $run check $base.policy")
        os.exit(0)

  /** Verifies, lists, audits or replays the journal, filtered by the flags;
    * --since takes a day or a number of days such as 7d. */
  def journal(o: Options): Unit =
    val files = JournalFiles(os, o.home.getOrElse(os.join(os.userHome, ".okay-guard")))
    val args = o.journal.getOrElse(Nil)
    if args.contains("--verify") then
      files.verify match
        case Right(said) => os.out(said + "\n"); os.exit(0)
        case Left(e) => log(s"the journal in ${files.dir}: $e"); os.exit(1)
    else
      // A value that is exactly digits and "d" becomes a day that many days back: 7d means now
      // minus 7 × 86400000 ms (604800000). Anything else, such as "7days", is passed through
      // unchanged as a day.
      val since = flag(args, "--since").map: v =>
        """(\d+)d""".r.findFirstMatchIn(v)
          .filter(_.matched == v)
          .fold(v): m =>
            okay.guard.Days.day(os.now - m.group(1).toLong * 86400000L)
      val records =
        files.records(since)
          .filter(r => flag(args, "--agent").forall(_ == str(r, "agent")))
          .filter(r => flag(args, "--decision").forall(_ == str(r, "decision")))
          .filter(r => flag(args, "--tool").forall(_ == Ledger.actionText(r, "operation")))
      if args.contains("audit") then
        flag(args, "--policy") match
          case None => log("journal audit: --policy x.policy"); os.exit(2)
          case Some(f) =>
            (for policy <- readText(f); p <- PolicyFiles.load(policy) yield p) match
              case Left(e) => log(s"$f:\n$e"); os.exit(2)
              case Right(p) =>
                os.out(Replay.auditReport(Replay.history(p, records)) + "\n"); os.exit(0)
      else if args.contains("replay") then
        flag(args, "--policy") match
          case None => log("journal replay: --policy x.policy"); os.exit(2)
          case Some(f) =>
            (for policy <- readText(f); p <- PolicyFiles.load(policy) yield p) match
              case Left(e) => log(s"$f:\n$e"); os.exit(2)
              case Right(p) =>
                // Only records that carry a decision are replayed.
                val changes = Replay(p, records.filter(r => Paths.at(r, List("decision")).nonEmpty))
                os.out(Replay.report(changes) + "\n")
                // Exits 1 if the policy would decide any replayed record differently.
                os.exit(if changes.exists(_.changed) then 1 else 0)
      else if args.contains("--csv") then os.out(Csv(records))
      else if args.contains("--json") then os.out(records.map(r => Json.print(r) + "\n").mkString)
      else
        records.foreach(r => os.out(Ledger.line(r) + "\n"))
        log(s"${records.size} records in ${files.dir}")
      os.exit(0)

  /** Runs the agents' tests without the page; a call that waits for an answer
    * times out. Exits 1 if any test failed. */
  def headless(o: Options): Unit =
    val host = LocalHost(os, o, log)
    host.printed = (agent, r) => printResult(agent, r)
    val studio = StudioCore(host, new Face:
      def tell(event: String, data: Json): Unit = ()
      def entry(e: Entry): Unit = if e.kind == Entry.Kind.Error then log(s"  ${e.note}")
      def waiting(call: Action, reason: String, answer: Verdict => Unit): Unit =
        answer(Verdict.TimedOut)
    , host.outsideRules)
    // With no agents named, all of them run, in name order.
    val names = if o.agents.isEmpty then studio.agents.keys.toList.sorted else o.agents
    for n <- names.filterNot(studio.agents.contains) do
      log(s"no agent $n in ${host.home}")
      failed += 1
    val queued = names.filter(studio.agents.contains)
      .flatMap(n => studio.test(n, Nil).toOption.map(n -> _))
    if queued.isEmpty then
      log(s"no tests in ${host.home}")
      // With nothing queued there is nothing to wait for, so it exits now. Only missing agents can
      // have failed by this point.
      os.exit(if failed > 0 then 1 else 0)
    else studio.whenIdle: () =>
      val total = queued.map(_._2).sum
      // The agents that were not found count in failed but are not tests.
      log(s"${total - failed + names.count(!studio.agents.contains(_))} of $total passed")
      os.exit(if failed > 0 then 1 else 0)

  /** Starts the page server. A command given on the line runs as the outside
    * server, or in the studio as the server of an agent. */
  def start(o: Options): Unit =
    val token = os.randomHex(16)
    val page = StudioPage(os, token, o)
    val host = LocalHost(os, o, log)
    val studio = StudioCore(host, page, host.outsideRules)
    page.studio = studio
    page.host = host
    if o.command.nonEmpty && !o.studio then
      // without the studio the command is the outside server, fed from standard input
      val server = ProcessServer(os, "server", o.command, studio, true,
        () => host.language(), host.keeping)
      studio.outside = Some(server)
      studio.selected = studio.outsideName
      os.stdinLines(server.stdin, () => server.endInput())
    else if o.command.nonEmpty then
      // in the studio: the agent that already runs this command, else a new one
      // named "main", "main-2", ...
      val main = ServerDef("main", o.command)
      // This reuses an agent already running this command, so repeated starts do not add more
      // agents.
      val agent = studio.agents.values.find(_.servers.exists(_.command == o.command)).getOrElse:
        // The rules file as the guard reads it (Policy.read); one that does not read was told in
        // the log, and leaves the new agent with no rules.
        val rules = host.outsideRules
        // The first keyed provider is used, else "anthropic".
        val p = host.keyed.headOption.getOrElse("anthropic")
        val a = AgentDef(
          Iterator.from(1).map(i => if i == 1 then "main" else s"main-$i")
            .find(n => !studio.agents.contains(n)).get,
          AgentSpec(p, okay.guard.Providers.models(p)), List(main), rules)
        studio.save(a)
        a
      studio.selected = agent.name
      studio.serversOf(agent)
    // With no command, an agent is created if none exist, so there is always one to select.
    if studio.selected.isEmpty then
      if studio.agents.isEmpty then
        val p = host.keyed.headOption.getOrElse("anthropic")
        studio.save(AgentDef("first", AgentSpec(p, okay.guard.Providers.models(p))))
      studio.selected = studio.agents.keys.toList.sorted.head
      studio.agents.get(studio.selected).foreach(studio.serversOf)

    page.listen(
      o.port
    , (url, lanUrls) =>
        log(s"the page: $url")
        log(s"the workspace: ${host.home}")
        for u <- lanUrls do
          log(s"the page in the local network (plain HTTP: a trusted network only): $u")
        os.write(os.join(host.home, "latest.url"), (url :: lanUrls).mkString("", "\n", "\n"))
        if o.open then os.open(url)
    )

  // ─── helpers ─────────────────────────────────────────────────────────

  private def flag(args: List[String], f: String): Option[String] =
    // The first occurrence wins. A flag given as the last argument has no value and gives None.
    args.sliding(2).collectFirst { case List(`f`, v) => v }

  private def str(r: Json, path: String*): String =
    // A missing or non-string field gives "", so the --agent and --decision filters then match
    // only an empty value.
    Paths.at(r, path.toList).collect { case Json.Str(x) => x }.getOrElse("")
