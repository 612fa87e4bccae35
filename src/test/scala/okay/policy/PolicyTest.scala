/*
 * Checks the policy language on the resources pay.policy and pay.tests. It covers parse and type
 * errors with their positions, running policy tests, and deciding calls with facts from sources or
 * from fixed maps. It also covers states kept in memory, printing that parses back, and Eval.holds
 * giving None, not false, when a needed fact is unknown. The last test guards a custom Bank effect
 * with the policy, answers asks through an approver and combines decisions from several layers.
 * The compiled policy is shared by the tests, and each test builds its own States.Memory.
 */
package okay.policy

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.scala3.*
import okay.scala3.std.*
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.*

class PolicyTest:
  /**
   * Reads a resource from the classpath under policy/.
   */
  def resource(name: String): String = scala.io.Source.fromResource(s"policy/$name").mkString
  val text = resource("pay.policy")
  /**
   * Compiled once per test instance; .get throws if the text does not compile.
   */
  val policy = Compiled(text).toOption.get
  /**
   * Value.E pairs a type name with an entity name.
   */
  val ann = Value.E("User", "ann")
  val acme = Value.E("Account", "acme")
  /**
   * A call of pay by `who`, always to acme, with the amount as an integer value.
   */
  def pay(who: Value, amount: Int) = Call.flat("pay", who, Map("to" -> acme, "amount" -> Value.I(amount)))

  @Test def parseAndTypeCheck(): Unit =
    assertTrue(Parser.parse(text).isRight)
    val bad = Parser.parse("policy p\n\nallow pay\n  when amount > > 3\n").swap.toOption.get
    assertEquals(4, bad.pos.line)
    val wrong = Types(text.replace("amount <= 500", "amount <= \"lots\"")).swap.toOption.get
    assertTrue(wrong.exists(_.pos.line == 25), wrong.toString)

  @Test def compiledPolicyRunsItsTests(): Unit =
    val outcomes = Tests.run(policy, resource("pay.tests")).toOption.get
    assertEquals(List.fill(5)(true), outcomes.map(_.passed))
    // Replacing every "expect ask" with "expect allow" makes only the test named short fail.
    val failing = Tests.run(policy, resource("pay.tests").replace("expect ask", "expect allow")).toOption.get
    assertEquals(List("short"), failing.filterNot(_.passed).map(_.test.name))
    // A test whose argument has the wrong type is rejected as a whole, as is a test calling a tool
    // with no call declared.
    assertTrue(Tests.run(policy, "tests for pay\n\ntest \"t\"\n  when ann calls pay(to: acme, amount: \"x\")\n  expect allow\n").isLeft)
    // A tool with no call declared takes no arguments in a test.
    assertTrue(Tests.run(policy, "tests for pay\n\ntest \"t\"\n  when ann calls wipe(all: 1)\n  expect deny\n").isLeft)

  type R[X] = (Async + States + Facts)[X]

  @Test def decideWithFactsAndStates(): Unit =
    given ExecutionContext = Async.defaultContext
    val store = new States.Memory(policy.checked)
    // crm answers vip, true only for ann. bank answers balance as 900 for any arguments, and each
    // returns None for other facts.
    val crm = Source.of(r => Option.when(r.name == "vip")(Answer.Holds(r.args == List(ann))))
    val bank = Source.of(r => Option.when(r.name == "balance")(Answer.Is(Value.I(900))))
    def decide(call: Call): Decision =
      // Facts.from resolves facts through the named sources and leaves Async and States. The
      // store's handler then keeps the states, and the result is awaited for up to 10 s.
      val p = Facts.from[R, Async + States, Decision](policy.checked, Map("crm" -> crm, "bank" -> bank))(Decide.enforce[R](policy, call))
      Await.result(Async.toFuture(store.handler(p)), 10.seconds)
    // The first payment of 300 is allowed, notifies audit, sets spent(ann) to 300 and carries a
    // certificate that checks against the policy's kernel.
    val first = decide(pay(ann, 300))
    assertEquals(Verdict.Allow, first.verdict)
    assertEquals(List("audit"), first.webhooks)
    assertEquals(Value.I(300), store.get(FactRef("spent", List(ann))))
    assertTrue(first.certificate.exists(c => okay.proof.Certificate.check(c, policy.kernel).isRight))
    // The day's budget is spent: no rule allows, and the reasons say why.
    val second = decide(pay(ann, 300))
    assertEquals(Verdict.Deny, second.verdict)
    assertTrue(second.reasons.exists(_.contains("spent(ann)")), second.reasons.toString)
    // The denied call leaves spent(ann) at 300.
    assertEquals(Value.I(300), store.get(FactRef("spent", List(ann))))
    assertEquals(Verdict.Deny, decide(pay(ann, 6000)).verdict)
    // Notices on Deny still include audit for a payment of 6000.
    assertEquals(List("audit"), Decide.notices(policy, pay(ann, 6000), decide(pay(ann, 6000)), NoticeOn.Deny))
    // With no sources given, both named sources are missing.
    assertEquals(Set("crm", "bank"), Facts.missing(policy.checked, Set.empty))
    // Known facts only, nothing asked: the balance is unknown, so ask cannot be proved, and the budget is spent.
    val known = Map(FactRef("vip", List(ann)) -> Answer.Holds(true))
    // Only vip is known, so balance is unknown, ask cannot be proved, and the spent budget leaves
    // Deny.
    val unknownBalance = run(store.handler(Facts.known(known)(Decide[Pure + States + Facts](policy, pay(ann, 300)))))
    assertEquals(Verdict.Deny, unknownBalance.verdict)
    // With the balance known to be 10, a payment of 100 is asked about.
    val short = run(store.handler(Facts.known(known + (FactRef("balance", List(acme)) -> Answer.Is(Value.I(10))))(Decide[Pure + States + Facts](policy, pay(ann, 100)))))
    assertEquals(Verdict.Ask, short.verdict)
    run(store.handler(Decide.approve[Pure + States](short)))
    assertEquals(Value.I(300), store.get(FactRef("spent", List(ann))), "the ask rule updates nothing")
    // A decimal argument given as text that is no decimal is a malformed call, not a crash.
    val refund = Compiled("policy r\n\ntype User\n\ncall refund(amount: Dec)\n\nallow refund\n").toOption.get
    // "NaN" given as text for a Dec argument yields a call that decides to one malformed-call
    // reason.
    val nan = Call.fromJson(refund.checked, "refund", ann, okay.proof.Json.Obj(List("amount" -> okay.proof.Json.Str("NaN"))))
    assertEquals(List("a malformed call: refund.amount is not a Dec"), run(store.handler(Facts.known(Map.empty)(Decide[Pure + States + Facts](refund, nan)))).reasons)

  @Test def printedPolicyParsesBackAndUnknownIsNeverNo(): Unit =
    val parsed = Parser.parse(text).toOption.get
    // Printing, parsing and printing again gives the same text, for the policy and for its tests.
    assertEquals(Printer(parsed), Printer(Parser.parse(Printer(parsed)).toOption.get))
    val tests = Parser.parseTests(resource("pay.tests")).toOption.get
    assertEquals(Printer(tests), Printer(Parser.parseTests(Printer(tests)).toOption.get))
    // The allow rule that has updates; its when condition is checked below with different
    // knowledge.
    val allowPay = policy.checked.rules.find(r => r.verdict == Verdict.Allow && r.updates.nonEmpty).get.when.get
    val env = pay(ann, 100).env
    val spent = FactRef("spent", List(ann)) -> Value.I(0)
    // Known takes facts first and states second. Knowing only spent leaves the result unknown
    // (None). vip false alone gives Some(false), because one false part decides. vip true with the
    // arguments but no spent is still None, and all of them give Some(true).
    assertEquals(None, Eval.holds(allowPay, env, Known(Map.empty, Map(spent))))
    assertEquals(Some(false), Eval.holds(allowPay, env, Known(Map(FactRef("vip", List(ann)) -> Answer.Holds(false)), Map.empty)))
    // The facts that the call's arguments supply.
    val args = Call.facts(policy.checked, pay(ann, 100)).facts
    assertEquals(None, Eval.holds(allowPay, env, Known(args + (FactRef("vip", List(ann)) -> Answer.Holds(true)), Map.empty)))
    assertEquals(Some(true), Eval.holds(allowPay, env, Known(args + (FactRef("vip", List(ann)) -> Answer.Holds(true)), Map(spent))))

  /**
   * An effect with one operation, a payment that returns a receipt text.
   */
  enum Bank[X]:
    case Pay(to: String, amount: Int) extends Bank[String]

  @Test def guardedEffectsAndLayers(): Unit =
    // Describes Bank.Pay as the policy's pay call: to becomes an Account entity and amount an
    // integer.
    given Describe[Bank] with
      def apply[X](op: Bank[X]) = op match
        case Bank.Pay(to, amount) => Described("pay", Map("to" -> Data.Leaf(Value.E("Account", to)), "amount" -> Data.Leaf(Value.I(amount))))
    type G[X] = (Pure + Fail % String + States + Facts + Approval + Bank)[X]
    val store = new States.Memory(policy.checked)
    // vip holds for ann and acme's balance is 50, so both are known.
    val known = Map(FactRef("vip", List(ann)) -> Answer.Holds(true), FactRef("balance", List(acme)) -> Answer.Is(Value.I(50)))
    var seen = List.empty[Verdict]
    def attempt(amount: Int, yes: Boolean) =
      // Guarded checks each Bank operation against the policy before it runs and reports each
      // decision, prepended to seen. The Bank handler pays, approving answers asks with `yes`, and
      // Fail.run turns a failure into Left.
      val p: String ! G = Guarded[Bank, G, String](policy, ann, perform[Bank][G, String](Bank.Pay("acme", amount)), (_, d) => seen ::= d.verdict)
      val paid = handle(p, Handler.tail[Bank, Pure + Fail % String + States + Facts + Approval, String, String](pure)(
        [X] => (op: Bank[X]) => op match { case Bank.Pay(to, n) => s"paid $n to $to" }))
      run(Fail.run(store.handler(Facts.known(known)(Guarded.approving(_ => yes)(paid)))))
    // The store is shared, so spent grows across attempts. 40 is allowed, 100 is asked and then
    // refused or approved, and 2000 is denied with "too much".
    assertEquals(Right("paid 40 to acme"), attempt(40, yes = true))
    assertTrue(attempt(100, yes = false).left.exists(_.startsWith("refused by a person")))
    assertEquals(Right("paid 100 to acme"), attempt(100, yes = true))
    assertEquals(Left("too much"), attempt(2000, yes = true))
    // seen is built by prepending, so it is reversed to read in call order.
    assertEquals(List(Verdict.Allow, Verdict.Ask, Verdict.Ask, Verdict.Deny), seen.reverse)
    val allow = Decision(Verdict.Allow, Nil, None, Nil, Nil)
    val quiet = Decision(Verdict.Deny, Nil, None, Nil, Nil, byDefault = true)
    val ask = Decision(Verdict.Ask, Nil, None, List("check"), Nil)
    // A decision denied by default gives way to the others. Among allow, ask and a default deny
    // the result is Ask, with the asking decision kept, and an allow beats a default deny.
    assertEquals((Verdict.Ask, List(ask)), Layers.combine(List(allow, ask, quiet)))
    assertEquals(Verdict.Allow, Layers.combine(List(quiet, allow))._1)
    // On its own, a default deny is the result.
    assertEquals((Verdict.Deny, List(quiet)), Layers.combine(List(quiet)))
    // A default deny says nothing.
    assertEquals(Said.Nothing, Layers.said(quiet))
