/*
 * Runs policy tests by splitting each test's givens into known facts and seeded states, deciding
 * its tool call under the compiled policy, and wrapping the result in an Outcome. Text input is
 * type-checked first, and its problems come back in place of outcomes.
 */
package okay.policy

import okay.scala3.*

/** What it turned out to do, set against what was wanted of it. **/
final case class Outcome(test: TTest, decision: Decision) {
  def passed: Boolean =
    // A test with no expected reason checks only the verdict; otherwise that reason must also be
    // among the decision's reasons.
    decision.verdict == test.expect &&
      test.because.forall(decision.reasons.contains)

  override def toString: String = {
    val ok = if (passed) "passed" else {
      "FAILED: expected " + test.expect.word + test.because.fold("")(" \"" + _ + "\"") + ", " +
        "decided " + decision
    }
    ok + " \u2014 " + test.name
  }
}

object Tests {

  def run(policy: Compiled, tests: List[TTest]): List[Outcome] =
    tests.map(one(policy, _))

  def run(policy: Compiled, text: String): Either[List[Problem], List[Outcome]] =
    Types.tests(policy.checked, text).map(run(policy, _))

  def one(policy: Compiled, t: TTest): Outcome = {
    val facts: Map[FactRef, Answer] =
      // Givens naming neither a fact nor a state of the checked policy are silently dropped.
      t.givens.filter(g => policy.checked.facts.contains(g.name))
        .map(g => FactRef(g.name, g.args) -> g.value.fold(Answer.Holds.apply, Answer.Is.apply)).toMap
    // the clock is pinned so that tests are repeatable
    val store = new States.Memory(policy.checked, () => 0L)
    t.givens.filter(g => policy.checked.states.contains(g.name)).foreach { g =>
      g.value.foreach(v => store.set(FactRef(g.name, g.args), v))
    }

    val call = Call(t.tool, t.caller, t.args)
    Outcome(t, okay.scala3.run(store.handler(Facts.known(facts)(Decide[Pure + States + Facts](policy, call)))))
  }
}
