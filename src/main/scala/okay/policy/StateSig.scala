/*
 * Immutable record of a name, parameter sorts, value sort, optional Window and initial Value.
 */
package okay.policy

final case class StateSig(name: String, params: List[Sort], sort: Sort, window: Option[Window], init: Value)
