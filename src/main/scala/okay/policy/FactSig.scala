/*
 * Immutable record of a fact's name, parameter sorts, optional result sort, source and fetch;
 * fetch defaults to None.
 */
package okay.policy

final case class FactSig(name: String, params: List[Sort], result: Option[Sort], source: Option[String], fetch: Option[TFetch] = None)
