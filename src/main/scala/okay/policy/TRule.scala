/*
 * Holds an indexed rule's verdict, tool names, optional condition, updates and optional reason,
 * alongside its source Decl.Rule.
 */
package okay
package policy

final case class TRule(
  index: Int,
  verdict: Verdict,
  tools: List[String],
  when: Option[TCond],
  updates: List[TUpdate],
  because: Option[String],
  source: Decl.Rule)
