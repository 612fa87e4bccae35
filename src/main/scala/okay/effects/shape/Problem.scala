package okay.effects.shape

/** What went wrong reading a `Shape`, and where. `path` leads to the thing that was wrong,
 * e.g. `["person", "email"]`, and is empty when the problem is the value as a whole.
 */
final case class Problem (path: List [String], message: String):
  def render: String = if path.isEmpty then message else s"${ path.mkString (".") }: $message"

object Problem:
  /**
   * Joins rendered problems with "; ", e.g. "person.email: missing; too old".
   */
  def render (ps: Problems): String = ps.map (_.render).mkString ("; ")
