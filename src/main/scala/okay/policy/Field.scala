/*
 * Immutable record pairing a name with a Sort and a flag marking it optional.
 */
package okay.policy

final case class Field(name: String, sort: Sort, optional: Boolean)
