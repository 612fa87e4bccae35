/*
 * Immutable record of a tool name, parameter names, named TExpr arguments and an at list of
 * strings.
 */
package okay.policy

final case class TFetch(tool : String,
                        params: List[String],
                        args  : List[(String, TExpr)],
                        at    : List[String])
