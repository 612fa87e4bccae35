/*
 * Holds a named given with its argument values and a result that is either a Boolean or a Value.
 */
package okay
package policy

final case class TGiven(
  name: String,
  args: List[Value],
  value: Either[Boolean, Value])
