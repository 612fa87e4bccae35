/*
 * End-to-end tests of the guard command, run through TestOs in a fresh temporary directory. They
 * check JSON policies against their cases, graduate a policy into the rule language with a tests
 * file, and reject bad options. They also place the guard in front of a server fed a scripted
 * JSON-RPC session, then list, filter, export, verify, audit and replay the journal it writes, and
 * build an HTML docs site from markdown.
 */
package okay.guard

import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.json.Json

class LocalTest:
  /**
   * Under JUnit's default lifecycle, each test method gets a new instance and so a new directory.
   */
  val dir: Path = Files.createTempDirectory("okay-guard")
  /**
   * Writes the file and returns its path as a string.
   */
  def file(name: String, text: String): String =
    Files.writeString(dir.resolve(name), text); dir.resolve(name).toString
  /**
   * Returns the exit code together with what TestOs captured on standard output and standard
   * error.
   */
  def run(args: String*): (Int, String, String) =
    val os = TestOs()
    val code = TestOs.run(os, args*)
    (code, os.output.toString, os.errors.toString)

  /**
   * The cases show that the first matching rule decides: 500 also exceeds 20 but is blocked.
   */
  val shop = """{"name": "shop", "rules": [
    {"tool": "refund", "when": {"path": "amount", "op": ">", "value": 100}, "action": "block", "reason": "too large"},
    {"tool": "refund", "when": {"path": "amount", "op": ">", "value": 20}, "action": "ask", "reason": "check it"},
    {"tool": "refund", "action": "pass"}],
   "cases": [
    {"tool": "refund", "arguments": {"amount": 500}, "expect": "block"},
    {"tool": "refund", "arguments": {"amount": 50}, "expect": "ask"},
    {"tool": "refund", "arguments": {"amount": 5}, "expect": "pass"}]}"""

  @Test def checkJsonPolicies(): Unit =
    // Exit 0 means every case behaved as expected.
    val (ok, out, _) = run("check", file("shop.json", shop))
    assertEquals(0, ok)
    assertTrue(out.contains("✓ refund {\"amount\":50} — expected ask") && out.contains("3 of 3 as expected"), out)
    // The last case now expects block where the rules give pass, so the check exits with 1 and
    // prints the mismatch.
    val (bad, badOut, _) = run("check", file("bad.json", shop.replace("\"amount\": 5}, \"expect\": \"pass\"", "\"amount\": 5}, \"expect\": \"block\"")))
    assertEquals(1, bad)
    assertTrue(badOut.contains("✗ refund {\"amount\":5} — expected block, got pass"), badOut)
    // A missing file and an unparseable file both exit with 2.
    assertEquals(2, run("check", dir.resolve("none.json").toString)._1)
    assertEquals(2, run("check", file("broken.json", "{\"rules\": ["))._1)

  @Test def graduateThenCheckTheLanguage(): Unit =
    // Graduating writes shop.policy and shop.tests beside the JSON file, and later steps read
    // both.
    assertEquals(0, run("graduate", file("shop.json", shop))._1)
    val policy = dir.resolve("shop.policy").toString
    val (code, out, _) = run("check", policy)
    assertEquals(0, code, out)
    assertTrue(out.contains("3 of 3 passed"), out)
    // A changed expectation makes the check exit with 1, and once the tests file is deleted it
    // exits with 2.
    Files.writeString(dir.resolve("shop.tests"), Files.readString(dir.resolve("shop.tests")).replace("expect ask", "expect allow"))
    assertEquals(1, run("check", policy)._1)
    Files.delete(dir.resolve("shop.tests"))
    assertEquals(2, run("check", policy)._1)

  @Test def optionErrors(): Unit =
    // An unknown flag and a non-numeric port both exit with 2 and print the usage text to standard
    // error.
    for args <- List(List("--bogus"), List("--port", "x")) do
      val (code, _, err) = run(args*)
      assertEquals(2, code)
      assertTrue(err.contains("usage:"), err)

  /**
   * Builds one JSON-RPC request line with the given id, method and params.
   */
  def line(id: Int, method: String, params: String) = s"""{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}"""
  def refund(id: Int, amount: Int) = line(id, "tools/call", s"""{"name":"refund","arguments":{"order":"A1","amount":$amount}}""")
  /**
   * The session is initialize, a tool list, and refunds of 5, 500 and 50, which the shop rules
   * pass, block and ask about in turn.
   */
  val session = List(line(1, "initialize", """{"clientInfo":{"name":"tester"}}"""), line(2, "tools/list", "{}"),
    refund(3, 5), refund(4, 500), refund(5, 50))
  val server = List("--", "python3", "stubs/mcp_server.py")

  /** The guard in front of the stand-in server, fed the session; the exit code and what came out. */
  def guard(home: String, rules: String): (Int, String) =
    val os = TestOs(session)
    // Everything after "--" is the command that starts the server.
    val code = TestOs.run(os, (List("--home", home, "--rules", rules, "--wait", "1") ++ server)*)
    (code, os.output.toString)

  @Test def guardInFrontOfAServer(): Unit =
    val home = dir.resolve("home").toString
    val (code, out) = guard(home, file("shop.json", shop))
    assertEquals(0, code)
    val answers = out.linesIterator.toList
    // The answers for ids 2 and 3 come back from the server with its spacing. Ids 4 and 5 are
    // answered compactly with the guard's own messages.
    assertTrue(answers.exists(l => l.contains("\"id\": 2") && l.contains("read_file")), out)
    assertTrue(answers.exists(l => l.contains("\"id\": 3") && l.contains("refunded 5 on A1")), out)
    assertTrue(answers.exists(l => l.contains("\"id\":4") && l.contains("blocked by okay-guard: too large")), out)
    assertTrue(answers.exists(l => l.contains("\"id\":5") && l.contains("not done")), out)
    assertTrue(Files.readString(dir.resolve("home/latest.url")).startsWith("http://127.0.0.1:"))
    val (_, listed, _) = run("journal", "--home", home)
    // Only the three refunds are journaled.
    assertEquals(3, listed.linesIterator.size, listed)
    // What the journal keeps of a secret: a key's prefix at most, never a short password whole.
    val masked = Mask(Json.obj("password" -> Json.Str("hunter2"), "key" -> Json.Str("sk_live_abc")))
    assertEquals("""{"password":"•••","key":"sk_•••"}""", Json.print(masked))

  @Test def guardWithARulesFileThatDoesNotReadEnds(): Unit =
    // An unreadable rules file makes the guard exit with 2.
    assertEquals(2, guard(dir.resolve("home").toString, dir.resolve("missing.json").toString)._1)

  @Test def journalListedFilteredVerifiedAuditedAndReplayed(): Unit =
    val home = dir.resolve("home").toString
    // The session is run once under the JSON rules and once under the graduated policy, so the
    // journal holds six calls, two of them blocked.
    guard(home, file("shop.json", shop))
    assertEquals(0, run("graduate", dir.resolve("shop.json").toString)._1)
    guard(home, dir.resolve("shop.policy").toString)
    val blocks = run("journal", "--home", home, "--decision", "block", "--since", "1d")._2
    assertEquals(2, blocks.linesIterator.size, blocks)
    assertTrue(blocks.linesIterator.forall(_.contains("too large")), blocks)
    // A start date far in the future, and a tool that was never called, both list nothing.
    assertEquals(0, run("journal", "--home", home, "--since", "2999-01-01")._2.linesIterator.size)
    assertEquals(0, run("journal", "--home", home, "--tool", "read_file")._2.linesIterator.size)
    val csv = run("journal", "--home", home, "--csv")._2.linesIterator.toList
    // One header line plus six rows.
    assertTrue(csv.head.startsWith("seq,time,agent") && csv.size == 7, csv.toString)
    assertTrue(run("journal", "--home", home, "--json")._2.linesIterator.forall(_.startsWith("{\"seq\":")))
    assertEquals(0, run("journal", "--home", home, "--verify")._1)
    val audit = run("journal", "audit", "--policy", dir.resolve("shop.policy").toString, "--home", home)
    assertEquals((0, true), (audit._1, audit._2.startsWith("6 calls audited")), audit._2)
    assertEquals(0, run("journal", "replay", "--policy", dir.resolve("shop.policy").toString, "--home", home)._1)
    val loose = file("loose.policy", Files.readString(dir.resolve("shop.policy")).replace("amount > 100", "amount > 1000"))
    val replayed = run("journal", "replay", "--policy", loose, "--home", home)
    assertEquals(1, replayed._1)
    // Raising the limit to 1000 turns both blocked 500s into asks. Any changed decision makes
    // replay exit with 1.
    assertTrue(replayed._2.startsWith("6 calls decided again: 2 block → ask"), replayed._2)
    val journal = Files.list(dir.resolve("home/journal")).filter(_.toString.endsWith(".jsonl")).findFirst.get
    // Editing one journaled amount from 5 to 6 makes verification exit with 1 and explain why.
    Files.writeString(journal, Files.readString(journal).replaceFirst("\"amount\":5}", "\"amount\":6}"))
    val (tampered, _, why) = run("journal", "--home", home, "--verify")
    assertEquals(1, tampered)
    assertTrue(why.contains("changed after it was written"), why)

  @Test def docsSite(): Unit =
    Files.createDirectories(dir.resolve("docs")); Files.createDirectories(dir.resolve("examples"))
    file("docs/policy.md", "# The policy\n\nA **rule** a line.\n")
    file("docs/start.md", "# Getting started\n\n```json file=shop.json\n```\n")
    file("examples/shop.json", "{\"rules\": []}")
    val template = file("page.html", "<title>{{title}}</title><nav>{{nav}}</nav>{{body}}")
    // The template's title, nav and body placeholders are filled from each page. The json block
    // marked file=shop.json is replaced by that example file, HTML-escaped.
    okay.guard.jvm.DocsSite.main(Array(dir.resolve("docs").toString, dir.resolve("examples").toString, template, dir.resolve("site").toString))
    val start = Files.readString(dir.resolve("site/start.html"))
    // The nav marks the current page with class "here".
    assertTrue(start.startsWith("<title>Getting started</title><nav><a href=\"start.html\" class=\"here\">Getting started</a><a href=\"policy.html\">"), start)
    assertTrue(start.contains("{&quot;rules&quot;: []}"), start)
    // Markdown bold becomes <b>.
    assertTrue(Files.readString(dir.resolve("site/policy.html")).contains("<b>rule</b>"))
