/*
 * Mixes into Effects and offers the instance itself as an implicit value.
 */
package okay.effects

trait Self:
  this: Effects =>

  implicit val self: this.type = this
