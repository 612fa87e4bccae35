package okay.guard.policy

/** What happened when the action was attempted — the `past` the engine sees. `Ok` and `Failed` are the recorded result
  * of an act that ran; `Refused` means it was blocked or a person refused it; `Pending` means there is as yet no
  * recorded result.
  */
enum Outcome:
  /**
   * Only Failed extends a failure streak; Pending breaks it, as Refused does.
   */
  case Ok, Failed, Refused, Pending
