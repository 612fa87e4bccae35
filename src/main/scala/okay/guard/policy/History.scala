package okay.guard.policy

/** The history a rule is judged against: the acts so far, as recorded by the ledger, in order. The `History` is the one
  * from the scala3 std.
  */
export okay.scala3.std.History
