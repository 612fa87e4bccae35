package okay.policy

/**
  * What we know: an answer for every fact, a current value for every state, and the elements
  * of lists. Missing entries mean unknown, and unknown is not no.
  */
case class Known(facts: Map[FactRef, Answer],
                 states: Map[FactRef, Value],
                 lists: Map[FactRef, List[Value]] = Map.empty)
