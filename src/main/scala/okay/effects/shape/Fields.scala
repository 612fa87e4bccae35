/*
 * Describes requests about the value at a path of string keys. Each request holds an answer
 * callback that turns the reply into X, so whoever handles a Fields value supplies that reply.
 */
package okay.effects.shape

import okay.effects.json.Json
import okay.effects.shape.Schema.Field

sealed trait Fields[X]

object Fields {

  final case class Get[X](path: List[String], field: Field, answer: Option[Json] => X) extends Fields[X]
  /**
   * Takes the same reply as Get but also carries a Problems value.
   */
  final case class Retry[X](path: List[String], field: Field, problems: Problems, answer: Option[Json] => X) extends Fields[X]
  final case class Has[X](path: List[String], field: Field, answer: Presence => X) extends Fields[X]
  final case class Size[X](path: List[String], field: Field, answer: Option[Int] => X) extends Fields[X]
  final case class Which[X](path: List[String], cases: List[String], answer: Option[String] => X) extends Fields[X]

  /**
   * Has replies with one of three cases, and Other carries a kind string.
   */
  sealed trait Presence
  object Presence {
    case object Absent extends Presence
    case object Present extends Presence
    final case class Other(kind: String) extends Presence
  }
}
