package okay.policy

/** a change to a state fact's value */
final case class StateChange(ref: FactRef, change: Change, value: Value)
