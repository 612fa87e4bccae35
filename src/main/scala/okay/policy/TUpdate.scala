package okay.policy

/** The update of a state, declared by a [[StateSig]].
	*
	* @param state
	*   Name of state to update; `S` in the grammar.
	* @param key
	*   Key of the state entry to update; `e` in the grammar.
	* @param change
	*   What to change on the state entry, and how; `c` in the grammar.
	* @param value
	*   Argument to change; `e` in the grammar.
	*/
case class TUpdate(state: String, key: List[TExpr], change: Change, value: TExpr)
