/*
 * Holds one named test: givens, caller, tool, named arguments, the expected verdict with an
 * optional reason, and its source Decl.Test.
 */
package okay
package policy

final case class TTest(
  name: String,
  givens: List[TGiven],
  caller: Value,
  tool: String,
  args: Map[String, Data],
  expect: Verdict,
  because: Option[String],
  source: Decl.Test)
