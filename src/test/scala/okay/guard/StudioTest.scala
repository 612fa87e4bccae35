/*
 * Tests the studio end to end over HTTP, with three local Python processes behind it: a model
 * provider, an MCP server and a REST API with an OpenAPI description. Each test starts a Studio
 * from Local on port 0 and reads its address and token from latest.url in its home. It then drives
 * the studio through /act and watches a daemon thread copy every line of /events into a shared
 * buffer. The helpers `await`, `run` and `waiting` poll that buffer, and `journal` reads the
 * .jsonl files the studio writes. Some tests also run the program headless through TestOs.run and
 * check its exit code and output.
 */
package okay.guard

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions.*
import okay.effects.json.{Descent, Json}
import okay.guard.jvm.JvmOs
import okay.guard.local.Local
import scala.jdk.CollectionConverters.*

/** The studio as its page uses it: over HTTP, with the stand-in provider behind its agents. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StudioTest:
  /**
   * Binds a ServerSocket to port 0 so the system picks an unused port, then closes it and returns
   * the number. The port is only known to be free at that moment.
   */
  def free() = { val s = java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
  /**
   * The provider process listens here, and every provider's base URL in these tests points at it.
   */
  val port = free()
  /**
   * mcpPort serves the MCP script in --http mode. restPort serves the REST API whose /openapi.json
   * the OpenAPI servers read.
   */
  val (mcpPort, restPort) = (free(), free())
  /**
   * In each list, the head names a script under stubs/ and the tail holds its arguments. Each is
   * started with python3 relative to the working directory. With the PER_CLASS lifecycle this runs
   * once, for the one test instance.
   */
  val stubs = List(List("llm_provider.py", port.toString), List("mcp_server.py", "--http", mcpPort.toString),
    List("rest_api.py", restPort.toString)).map(c => ProcessBuilder(("python3" :: s"stubs/${c.head}" :: c.tail).asJava).start())
  // The stand-ins are listening before any studio starts.
  for p <- List(port, mcpPort, restPort) do
    // Each failed connect sleeps 100 ms and yields false, and find(identity) stops at the first
    // success. take(100) caps the wait per port at about 10 s. If a port never answers, the loop
    // just ends and later requests fail instead.
    Iterator.continually(scala.util.Try(java.net.Socket("127.0.0.1", p).close()).isSuccess || { Thread.sleep(100); false })
      .take(100).find(identity)
  /**
   * The variables a Studio gets by default: the anthropic provider's base URL is the local
   * provider port, with a nonempty key.
   */
  val keys = Map("ANTHROPIC_BASE_URL" -> s"http://127.0.0.1:$port", "ANTHROPIC_API_KEY" -> "any")
  /**
   * Runs once after all tests, because the class has one instance, and ends each Python process.
   */
  @AfterAll def stopStubs(): Unit = stubs.foreach(_.destroy())

  /**
   * One client, shared by every studio and test.
   */
  val http = HttpClient.newHttpClient()

  /** A studio started from Local on a free port, with its address read from latest.url. */
  final class Studio(val home: Path, more: String*)(vars: Map[String, String] = keys):
    /**
     * Each studio has its own TestOs, so tests can give it other variables and read what it wrote.
     * For example, the page address and the workspace go to `errors`.
     */
    val os = TestOs(vars = vars)
    // --port 0 lets the studio pick its port. --wait 2 bounds how long a call awaiting a person
    // waits before it fails, which several tests rely on. `more` appends further arguments such as
    // --lan or a server command.
    JvmOs.loop.execute(() => Local(os, "okay-guard").main(List("--studio", "--home", home.toString, "--port", "0", "--wait", "2") ++ more))
    /**
     * Polls every 100 ms, for about 10 s, until latest.url exists, and takes its first line. If it
     * never appears, .get throws and the constructor fails.
     */
    val url = Iterator.continually { Thread.sleep(100); home.resolve("latest.url") }.take(100).find(Files.exists(_))
      .map(Files.readString(_).linesIterator.next()).get
    val base = url.takeWhile(_ != '?').stripSuffix("/")
    /**
     * The token is everything after the first '=', trimmed, so abc in that example; this assumes t
     * is the only query parameter.
     */
    val token = url.dropWhile(_ != '=').drop(1).trim
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    val events = new StringBuffer
    locally {
      // Holds /events open and appends each line with a newline, so the buffer keeps "event:" and
      // "data:" lines in order. It starts before any act, so the first snapshot is caught. As a
      // daemon thread it never keeps the JVM alive.
      val t = Thread(() => http.send(HttpRequest.newBuilder(URI.create(s"$base/events?t=$token")).build(),
        HttpResponse.BodyHandlers.ofLines()).body.forEach(l => events.append(l + "\n")))
      t.setDaemon(true); t.start()
    }
    /**
     * A plain GET on base plus path; callers add the token themselves when they want it.
     */
    def get(path: String): (Int, String) =
      val r = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString())
      (r.statusCode, r.body)
    /**
     * POSTs JSON to /act with the token, an origin header equal to the page's base and a 30 s
     * timeout. The reply must parse as JSON or .get throws. Tests treat an empty object as success
     * and read "error" otherwise.
     */
    def act(body: String): Json =
      val r = http.send(HttpRequest.newBuilder(URI.create(s"$base/act?t=$token")).timeout(java.time.Duration.ofSeconds(30)).header("origin", base)
        .header("content-type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString())
      Descent.parse(r.body).toOption.get
    /** Waits until the events hold `text`, and gives the data of the last event that does. */
    def await(text: String): String =
      // Polls every 100 ms, up to 200 times (about 20 s), and returns the last line holding
      // `text`. It matches anything received so far, including earlier events, so awaiting text
      // that was already seen returns at once. On timeout it fails with the buffer's last 2000
      // characters.
      Iterator.continually { Thread.sleep(100); events.toString }.take(200).find(_.contains(text))
        .flatMap(_.linesIterator.filter(_.contains(text)).toList.lastOption).getOrElse(fail(s"no $text in ${events.toString.takeRight(2000)}"))
    /** Starts a run and waits for it to end. */
    def run(task: String, during: => Unit = ()): Unit =
      // Every line gets a trailing newline, so split never drops a trailing piece and the count is
      // the number of finished runs plus one. With one run already over it is 2, and the loop
      // below waits for 3.
      val ended = events.toString.split("event: running\ndata: false").length
      // The task goes through Json.print, so quotes in it are escaped. The studio must answer {}
      // for the run to count as started.
      assertEquals(Json.Obj.empty, act(s"""{"type":"run","task":${Json.print(Json.Str(task))}}"""))
      // Runs after the run starts, for example to answer a call waiting for approval.
      during
      // Waits up to about 20 s for one more end-of-run marker than before.
      Iterator.continually { Thread.sleep(100); events.toString.split("event: running\ndata: false").length }
        .take(200).find(_ > ended).getOrElse(fail("the run did not end"))
    /** The key of the call waiting last. */
    def waiting: String =
      // Waits for a data line holding a list whose first object begins with "key". drop(6) removes
      // "data: ", and the first element's key is printed back as JSON, quotes included, so it can
      // be spliced straight into a verdict body.
      await("data: [{\"key\"")
      Json.print(Descent.parse(events.toString.linesIterator.filter(_.startsWith("data: [{\"key\"")).toList.last.drop(6)).toOption.get.list.head("key"))
    /**
     * Reads every line of every .jsonl file under home/journal; lines follow the order Files.list
     * gives the files.
     */
    def journal: List[String] = Files.list(home.resolve("journal")).iterator.asScala.filter(_.toString.endsWith(".jsonl"))
      .flatMap(f => Files.readAllLines(f).asScala).toList

  /**
   * A new temporary home per studio, so agents, journals and latest.url are never shared unless a
   * test passes the same path.
   */
  def fresh(): Path = Files.createTempDirectory("okay-studio")

  /**
   * A JSON fragment without braces, spliced into agent bodies, with one server of the simulated
   * payments kind.
   */
  val payments = """"servers":[{"name":"payments","command":["simulated:payments"]}]"""
  /**
   * Asks a person about create_refund only when amount exceeds 20000, so refund(30000) waits for a
   * verdict and refund(5) passes.
   */
  val askBig = """{"tool":"create_refund","when":{"path":"amount","op":">","value":20000},"action":"ask","reason":"you decide"}"""
  /**
   * The rules are spliced in as they are, so callers pass comma-separated JSON objects.
   */
  def agent(rules: String) = s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,$payments,"rules":[$rules]}}"""
  /**
   * For example, refund(5) gives: create a refund of 5 for charge "ch_3".
   */
  def refund(amount: Int) = s"create a refund of $amount for charge \"ch_3\""

  @Test def studioStartsAndServesItsPage(): Unit =
    val s = Studio(fresh())()
    // The studio prints its page address and workspace on its error output, not on standard
    // output.
    assertTrue(s.os.errors.toString.contains(s"the page: ${s.url}"), s.os.errors.toString)
    assertTrue(s.os.errors.toString.contains("the workspace: "))
    // A wrong token is refused with 403. The right token and the script page.js both get 200, and
    // page.js needs no token.
    assertEquals(403, s.get("/?t=wrong")._1)
    assertEquals(200, s.get(s"/?t=${s.token}")._1)
    assertEquals(200, s.get("/page.js")._1)
    assertTrue(s.await("event: snapshot").nonEmpty)
    // A page that goes away, among others, leaves the studio answering the next act.
    val List(gone, alive) = List.fill(2) {
      val page = java.net.Socket("127.0.0.1", java.net.URI(s.base).getPort)
      page.getOutputStream.write(s"GET /events?t=${s.token} HTTP/1.1\r\nHost: ${s.base.drop(7)}\r\n\r\n".getBytes)
      page.getInputStream.read(new Array[Byte](100))
      page
    }
    gone.close()
    // Each act after the closed connection must still answer {}.
    for n <- 1 to 3 do assertEquals(Json.Obj.empty, s.act(s"""{"type":"new","name":"a$n"}"""))

  /**
   * One agent goes through an approval with changed arguments, a refusal, an unanswered ask that
   * times out after --wait 2, and a blocked delete.
   */
  @Test def agentRunsDecidedAskedApprovedRefusedAndTimedOut(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"pay"}""")
    s.act(agent(askBig + """,{"tool":"delete_*","action":"block","reason":"no deletes"}"""))
    // The first run waits until the agent's servers are ready.
    s.await("\"state\":\"ready\"")
    // The verdict is sent during the run, once `waiting` yields the pending call's key. Its
    // arguments replace the asked ones, which is why the refund reads 100, not 30000.
    s.run(refund(30000), s.act(s"""{"type":"verdict","key":${s.waiting},"approve":true,"arguments":{"charge":"ch_3","amount":100}}"""))
    assertTrue(s.await("refund re_").contains("of 100 for ch_3"))
    s.run(refund(30000), s.act(s"""{"type":"verdict","key":${s.waiting},"approve":false,"reason":"not today"}"""))
    s.await("refused by a person: not today")
    // No verdict is sent, so the call waits out --wait 2 and the run ends on its own.
    s.run(refund(30000))
    s.await("awaiting a person's approval")
    s.run("delete customer \"cus_9\"")
    s.await("blocked by okay-guard: no deletes")
    // Approved, refused and unanswered asks are all journaled as ask; the delete is journaled as
    // block, matched by the delete_* rule.
    val decisions = s.journal.map(l => Descent.parse(l).toOption.get("decision").string)
    assertEquals(List("ask", "ask", "ask", "block"), decisions)

  @Test def agentsMadeSelectedEditedDeletedAndTheirRulesDecide(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"pay"}""")
    s.act(agent(askBig))
    // "from" copies pay into a new agent that becomes selected, and the snapshot shows it with
    // pay's server.
    assertEquals(Json.Obj.empty, s.act("""{"type":"new","name":"copy","from":"pay"}"""))
    assertTrue(s.await("\"selected\":\"copy\"").contains("simulated:payments"))
    // A rules act changes the selected agent, copy, so the refund of 5 is blocked there. pay keeps
    // only askBig and lets the same refund through.
    s.act("""{"type":"rules","rules":[{"tool":"create_refund","action":"block","reason":"no refunds"}]}""")
    s.run(refund(5))
    s.await("blocked by okay-guard: no refunds")
    // Selecting an unknown agent gives an error that names it.
    assertTrue(s.act("""{"type":"select","agent":"nobody"}""")("error").string.contains("nobody"))
    s.act("""{"type":"select","agent":"pay"}""")
    s.run(refund(5))
    assertTrue(s.await("refund re_").contains("of 5 for ch_3"))
    s.act("""{"type":"delete","agent":"copy"}""")
    // A fresh home already has an agent named first. Deleting copy also removes its file under
    // agents/.
    assertTrue(s.await("\"agents\":[").contains("\"agents\":[\"first\",\"pay\"]"))
    assertFalse(Files.exists(s.home.resolve("agents/copy.json")))

  @Test def aPolicyAgentKeepsItsStates(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"pay"}""")
    // In this plain triple-quoted string, \n stays a backslash and an n, and becomes a newline
    // only when the act body is read as JSON. The state is kept per caller per day, and 0 + 600 <=
    // 1000 lets the first refund through.
    val policy = """policy pay\n\ntype User\n\ncall create_refund(charge: Text, amount: Int)\n\nstate refunded(u: User): Int per day = 0\n\nallow create_refund\n  when refunded(caller) + amount <= 1000\n  then refunded(caller) += amount\n\ndefault deny\n"""
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,$payments,"language":{"policy":"$policy","tests":""}}}""")
    s.run(refund(600))
    // The state shows refunded(pay) at 600, with the caller being the agent's name.
    assertTrue(s.act("""{"type":"state"}""")("text").string.contains("\"value\":{\"i\":\"600\"}"))
    s.run(refund(500))
    // 600 + 500 is 1100, above 1000, so the second refund is blocked, and the reason shows both
    // values.
    s.await("refunded(pay) (600) + amount (500) <= 1000 is false")
    assertEquals(List("pass", "block"), s.journal.map(l => Descent.parse(l).toOption.get("decision").string))
    // state-reset empties the states, and reading them afterwards gives [] as well.
    assertEquals("[]", s.act("""{"type":"state-reset"}""")("text").string)
    assertEquals("[]", s.act("""{"type":"state"}""")("text").string)

  @Test def testsMadeKeptRunInTheStudioAndHeadless(): Unit =
    val home = fresh()
    val s = Studio(home)()
    s.act("""{"type":"new","name":"pay"}""")
    s.act(agent(askBig))
    s.run(refund(5))
    // test-make builds a test from the last run and names it "test 1".
    assertEquals("test 1", s.act("""{"type":"test-make"}""")("test").string)
    s.act("""{"type":"test-run","tests":["test 1"]}""")
    assertTrue(s.await("\"test\":\"test 1\",\"passed\"").contains("\"passed\":true"))
    assertEquals(Json.Obj.empty, s.act("""{"type":"test-keep","test":"test 1"}"""))
    // test-keep marks the test to replay its recorded replies, which the backup shows as replay
    // true.
    val kept = s.act("""{"type":"backup"}""")("agents")("pay")("tests").list.head
    assertEquals(Json.Bool(true), kept("replay"))
    // Copies the kept test field by field, renaming it, turning replay off and checking that
    // create_refund is never called, which the recorded run does call.
    val never = Json.Obj(kept.record.map((k, v) => k -> (k match
      case "name" => Json.Str("never"); case "replay" => Json.Bool(false)
      case "checks" => Descent.parse("""[{"check":"not-called","tool":"create_refund"}]""").toOption.get
      case _ => v)))
    assertEquals(Json.Obj.empty, s.act(s"""{"type":"test-save","test":${Json.print(never)}}"""))
    // Runs "test" headless on the same home as the running studio and returns the exit code and
    // standard output.
    def headless(vars: Map[String, String], agents: String*): (Int, String) =
      val os = TestOs(vars = vars)
      (TestOs.run(os, (List("test", "--home", home.toString) ++ agents)*), os.output.toString)
    // Without a provider's key the kept test replays its replies; the live one cannot run.
    val (code, out) = headless(Map("ANTHROPIC_API_KEY" -> "", "ANTHROPIC_BASE_URL" -> "http://127.0.0.1:9"), "pay")
    // One failing test makes the exit code 1.
    assertEquals(1, code)
    assertTrue(out.contains("PASS  pay / test 1") && out.contains("FAIL  pay / never"), out)
    // An agent name that does not exist also exits with 1.
    assertEquals(1, headless(keys, "nobody")._1)
    s.act("""{"type":"test-delete","test":"never"}""")
    // With the live test deleted and the provider reachable, the kept test passes and the exit
    // code is 0.
    assertEquals(0, headless(keys, "pay")._1)

  @Test def aHeadlessTestWaitsForAnOpenApiDescription(): Unit =
    val home = fresh()
    // The agent file is written by hand, with no studio running. In this interpolated string \\\"
    // becomes \", so the task holds the order id in quotes.
    Files.writeString(Files.createDirectories(home.resolve("agents")).resolve("shop.json"), s"""{"name":"shop","provider":"anthropic","maxSteps":4,
      "servers":[{"name":"shop","command":["openapi","http://127.0.0.1:$restPort/openapi.json"]}],
      "tests":[{"name":"order","task":"get the order \\"A1\\"","checks":[{"check":"called","tool":"get_order"}]}]}""")
    val os = TestOs(vars = keys)
    // Exit code 0 requires the OpenAPI description to be read before the test runs; the message
    // includes both outputs.
    assertEquals(0, TestOs.run(os, "test", "--home", home.toString), os.output.toString + os.errors)
    assertTrue(os.output.toString.contains("PASS  shop / order"), os.output.toString)

  @Test def journalFromThePageAndBackupRestored(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"pay"}""")
    s.act(agent(askBig))
    s.run(refund(5))
    // The jsonl export returns a file name and text, and the text names the tool the run called.
    val jsonl = s.act("""{"type":"journal","format":"jsonl"}""")
    assertTrue(jsonl("name").string.endsWith(".jsonl") && jsonl("text").string.contains("create_refund"))
    // The CSV export starts with a header line, and verify reports on the journal's chain.
    assertTrue(s.act("""{"type":"journal","format":"csv"}""")("text").string.startsWith("seq,time,agent"))
    assertTrue(s.act("""{"type":"journal","format":"verify"}""")("said").string.contains("the chain whole"))
    val backup = s.act("""{"type":"backup"}""")
    val t = Studio(fresh())()
    // Restoring the backup into a fresh home reports two agents, pay and the first agent that home
    // starts with.
    assertEquals("2 agents", t.act(s"""{"type":"restore","copy":${Json.print(backup)}}""")("said").string)
    assertTrue(Files.exists(t.home.resolve("agents/pay.json")))
    // A copy with an empty agents map is refused as not a backup.
    assertTrue(t.act("""{"type":"restore","copy":{"agents":{}}}""")("error").string.contains("not a backup"))

  @Test def studioWithAServerCommandMakesMainOnce(): Unit =
    val home = fresh()
    // The rules file lives in the home itself and blocks the tool refund.
    val rules = Files.writeString(home.resolve("shop.json"), """{"name": "shop", "rules": [{"tool": "refund", "action": "block", "reason": "no refunds"}]}""")
    // Everything after -- is the MCP server's command line, and --rules gives its rules.
    val command = List("--rules", rules.toString, "--", "python3", "stubs/mcp_server.py")
    Studio(home, command*)().await("\"state\":\"ready\"")
    // The first start turns the server command and rules into an agent named main.
    assertTrue(Files.readString(home.resolve("agents/main.json")).contains("no refunds"))
    // A second studio in the same home with the same command must reuse main.
    val again = Studio(home, command*)()
    assertTrue(again.await("\"agents\":[").contains("\"agents\":[\"main\"]"))
    // Only main.json exists, so no agent named first is made beside it and main is not made twice.
    assertEquals(List("main.json"), Files.list(home.resolve("agents")).iterator.asScala.map(_.getFileName.toString).toList)

  /**
   * Four servers, one of each kind: a local process, a remote MCP address, an OpenAPI description
   * and the simulated payments. A "tools" list limits what a server offers, while shop has none
   * and offers all its tools. `extra` goes inside the array, so it must begin with a comma.
   */
  def servers(extra: String = "") =
    s""""servers":[{"name":"local","command":["python3","stubs/mcp_server.py"],"tools":["add"]},
      {"name":"remote","command":["http://127.0.0.1:$mcpPort/mcp"],"tools":["refund"]},
      {"name":"shop","command":["openapi","http://127.0.0.1:$restPort/openapi.json"]},
      {"name":"payments","command":["simulated:payments"],"tools":["list_charges"]}$extra]"""
  /**
   * Parses the last data line that starts with {"agents", after dropping "data: ".
   */
  def snapshotOf(s: Studio): Json = Descent.parse(s.await("data: {\"agents\"").drop(6)).toOption.get
  /**
   * Each journal line becomes its action.operation paired with its decision, for example "add" ->
   * "pass".
   */
  def decisions(s: Studio) = s.journal.map(l => Descent.parse(l).toOption.get).map(r => r("action")("operation").string -> r("decision").string)

  @Test def everyKindOfServerListsAndAnswers(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"kinds"}""")
    // broken names a program that does not exist. gone reads its description from a fresh free
    // port where nothing listens.
    val gone = s""",{"name":"broken","command":["no-such-program-here"]},{"name":"gone","command":["openapi","http://127.0.0.1:${free()}/openapi.json"]}"""
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,${servers(gone)}}}""")
    // Waits up to about 20 s for the four good servers to be ready. It does not fail on timeout;
    // the checks below do.
    Iterator.continually { Thread.sleep(200); snapshotOf(s)("servers").list }.take(100).find(_.count(_("state").string == "ready") == 4)
    val states = snapshotOf(s)("servers").list.map(x => x("name").string -> x("state").string).toMap
    assertTrue(states("broken").startsWith("could not start"), states.toString)
    assertTrue(states("gone").startsWith("could not read its OpenAPI"), states.toString)
    s.run("add 2 and 3")
    s.await("gone: could not read its OpenAPI")
    // Only the ready servers' tools are listed, in server order and filtered by their tools lists:
    // refund from remote, shop's three, and list_charges.
    assertEquals(List("add", "refund", "get_order", "list_orders", "refund_order", "list_charges"), snapshotOf(s)("tools").list.map(_("name").string))
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,${servers()}}}""")
    s.await("\"refund_order\"")
    // With the broken servers gone, each task calls one tool on a different kind of server, and
    // all four pass.
    for task <- List("add 2 and 3", "refund 7 on order \"B7\"", "get order \"A1\"", "list the charges") do s.run(task)
    assertEquals(List("add", "refund", "get_order", "list_charges").map(_ -> "pass"), decisions(s))
    val told = s.events.toString
    // The escaped quotes match "total": 120 as it appears inside JSON event data.
    assertTrue(told.contains("The tool said: 5") && told.contains("refunded 7 on B7") && told.contains("\\\"total\\\": 120"), told.takeRight(3000))

  @Test def policyFactsFromEachKindOfServer(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"facts"}""")
    // Three facts call tools on the local, remote and shop servers and read the named field of
    // each answer. add is allowed only when both sums are below 100, and get_order only when the
    // order's total is above 100.
    val policy = """policy facts\n\ntype User\n\ncall add(a: Int, b: Int)\ncall get_order(id: Text)\n\nfact sum(a: Int, b: Int): Int from mcp local.add(a: a, b: b) at \"sum\"\nfact sum2(a: Int, b: Int): Int from mcp remote.add(a: a, b: b) at \"sum\"\nfact total(o: Text): Int from mcp shop.get_order(id: o) at \"total\"\n\nallow add\n  when sum(a, b) < 100 and sum2(a, b) < 100\n\nallow get_order\n  when total(id) > 100\n\ndefault deny\n"""
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,${servers()},"language":{"policy":"$policy","tests":""}}}""")
    s.await("\"refund_order\"")
    for task <- List("add 2 and 3", "add 200 and 3", "get order \"A1\"", "get order \"A2\"") do s.run(task)
    // 2 + 3 passes, 200 + 3 = 203 is blocked, order A1 passes and order A2 is blocked.
    assertEquals(List("add" -> "pass", "add" -> "block", "get_order" -> "pass", "get_order" -> "block"), decisions(s))
    s.await("sum(200, 3) (203) < 100 is false; sum2(200, 3) (203) < 100 is false")
    s.await("total(\\\"A2\\\") (40) > 100 is false")

  @Test def anOutsideAgentAtItsOwnAddress(): Unit =
    val s = Studio(fresh())()
    s.act("""{"type":"new","name":"out"}""")
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,${servers()},"rules":[{"tool":"list_charges","action":"block","reason":"not from outside"},{"tool":"get_order","action":"ask","reason":"look first"}]}}""")
    s.await("\"refund_order\"")
    // The snapshot gives the address where an outside MCP client can reach this agent.
    val address = snapshotOf(s)("meet")("url").string
    def post(body: String, origin: Option[String] = None) =
      // The origin header is sent only when one is given.
      val r = origin.fold(HttpRequest.newBuilder(URI.create(address)))(o => HttpRequest.newBuilder(URI.create(address)).header("origin", o))
      val got = http.send(r.header("content-type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
      (got.statusCode, got.body)
    assertTrue(post("""{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"clientInfo":{"name":"claude"}}}""")._2.contains("protocolVersion"))
    assertTrue(post("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""")._2.contains("get_order"))
    // Each outside call goes through the agent's rules: add is allowed, list_charges is blocked
    // and get_order is asked.
    assertTrue(post("""{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"add","arguments":{"a":1,"b":2}}}""")._2.contains("\"sum\":3"))
    assertTrue(post("""{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"list_charges","arguments":{}}}""")._2.contains("blocked by okay-guard: not from outside"))
    // Nobody answers on the page: after --wait the call fails.
    assertTrue(post("""{"jsonrpc":"2.0","id":6,"method":"tools/call","params":{"name":"get_order","arguments":{"id":"A1"}}}""")._2.contains("awaiting a person's approval"))
    // A request from a foreign origin is refused with 403.
    assertEquals(403, post("""{"jsonrpc":"2.0","id":5,"method":"tools/list"}""", Some("http://example.test"))._1)
    assertEquals(204, http.send(HttpRequest.newBuilder(URI.create(address)).DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode)
    // Only tool calls are journaled, not initialize or tools/list.
    assertEquals(List("add" -> "pass", "list_charges" -> "block", "get_order" -> "ask"), decisions(s))
    // A description that does not read: the server answers with what it can, and queues nothing.
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,"servers":[{"name":"shop","command":["openapi","http://127.0.0.1:$restPort/orders"]}]}}""")
    s.await("its OpenAPI does not read")
    assertTrue(post("""{"jsonrpc":"2.0","id":7,"method":"initialize","params":{}}""")._2.contains("protocolVersion"))

  @Test def webhooksDeliveredRetriedAndMissing(): Unit =
    // The receiver records each request as its path, a space and its body. /direct answers 500
    // once, while `failing` is above zero, and every other request gets 200; -1 sends no body.
    val got = java.util.concurrent.LinkedBlockingQueue[String]()
    var failing = 1
    val receiver = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 8)
    receiver.createContext("/", x => {
      got.add(x.getRequestURI.getPath + " " + new String(x.getRequestBody.readAllBytes()))
      x.sendResponseHeaders(if failing > 0 && x.getRequestURI.getPath == "/direct" then { failing -= 1; 500 } else 200, -1); x.close() })
    receiver.start()
    val at = s"http://127.0.0.1:${receiver.getAddress.getPort}"
    // OKAY_HOOK reaches the studio only through its TestOs variables, and OKAY_NOT_SET is set
    // nowhere.
    val s = Studio(fresh())(keys + ("OKAY_HOOK" -> s"$at/viaenv"))
    s.act("""{"type":"new","name":"hooks"}""")
    // The policy names three webhooks for allowed add calls: a fixed address, one read from
    // OKAY_HOOK, and one whose variable is not set.
    val policy = s"""policy hooks\\n\\ntype User\\n\\ncall add(a: Int, b: Int)\\n\\nwebhook direct = \\"$at/direct\\"\\nwebhook viaenv = env \\"OKAY_HOOK\\"\\nwebhook unset = env \\"OKAY_NOT_SET\\"\\n\\nallow add\\n  notify direct, viaenv, unset\\n\\ndefault deny\\n"""
    s.act(s"""{"type":"agent","agent":{"provider":"anthropic","maxSteps":4,${servers()},"language":{"policy":"$policy","tests":""}}}""")
    s.await("\"refund_order\"")
    s.run("add 2 and 3")
    // The first two deliveries may come in either order, so their paths are sorted.
    val first = List(got.poll(10, java.util.concurrent.TimeUnit.SECONDS), got.poll(10, java.util.concurrent.TimeUnit.SECONDS)).map(_.takeWhile(_ != ' ')).sorted
    assertEquals(List("/direct", "/viaenv"), first)
    val started = System.nanoTime
    // The failed /direct delivery arrives again and carries the call to local.add.
    val retried = got.poll(15, java.util.concurrent.TimeUnit.SECONDS)
    assertTrue(retried.startsWith("/direct ") && retried.contains("local.add"), retried)
    // The time is measured from after the first two deliveries, so the check asks for more than
    // 3000 ms, not the full wait.
    assertTrue((System.nanoTime - started) / 1000000 > 3000, "the retry waits about 5 s")
    // The webhook with no variable is reported on the error output.
    assertTrue(s.os.errors.toString.contains("the webhook unset: OKAY_NOT_SET is not set"), s.os.errors.toString)
    receiver.stop(0)

  @Test def providerDialectsAndTheirFailures(): Unit =
    val base = s"http://127.0.0.1:$port"
    // All three dialects point at the same provider process; rozum needs no key here.
    val s = Studio(fresh())(Map("OPENAI_BASE_URL" -> base, "OPENAI_API_KEY" -> "any", "OPENROUTER_BASE_URL" -> base,
      "OPENROUTER_API_KEY" -> "any", "ROZUM_BASE_URL" -> base))
    s.act("""{"type":"new","name":"d"}""")
    for provider <- List("openai", "openrouter", "rozum") do
      s.act(s"""{"type":"agent","agent":{"provider":"$provider","maxSteps":4,${servers()}}}""")
      s.await("\"refund_order\"")
      s.run("add 20 and 22")
    // Splitting on the answer and subtracting one counts its occurrences: one run per provider.
    assertEquals(3, s.events.toString.split("\"answer\":\"The tool said: 42").length - 1)
    // Addresses that answer with something other than a provider's JSON: an error, and no JSON.
    for (at, said) <- List(restPort -> "rozum answered 404: ", mcpPort -> "rozum answered 400, not JSON: no session") do
      // vars is a var in TestOs, so a new base URL takes effect for the next run without a
      // restart. The REST port answers 404, and the MCP port answers 400 with a body that is not
      // JSON.
      s.os.vars += "ROZUM_BASE_URL" -> s"http://127.0.0.1:$at"
      s.run("add 20 and 22")
      s.await(said)

  @Test def onTheLocalNetwork(): Unit =
    // --lan makes the studio also print an address for the local network, and the page still
    // answers with the token.
    val s = Studio(fresh(), "--lan")()
    assertTrue(s.os.errors.toString.contains("the page in the local network"), s.os.errors.toString)
    assertEquals(200, s.get(s"/?t=${s.token}")._1)
