/*
 * Holds a count declaration's tool names, optional condition and updates, alongside the Decl.Count
 * it came from.
 */
package okay
package policy

final case class TCount(
  tools: List[String],
  when: Option[TCond],
  updates: List[TUpdate],
  source: Decl.Count)
