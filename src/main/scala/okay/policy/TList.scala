package okay.policy

/** An ordered list of values.
  *
  * @param name
  *   Name of the list.
  * @param base
  *   A Datalog-defined sub-list to base the list on.
  * @param elem
  *   The sort of the values in the list.
  */
case class TList(name: String, base: TExpr, elem: Sort)
