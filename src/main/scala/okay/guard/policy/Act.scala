package okay.guard.policy

import okay.effects.json.Json

/** An act: an attempt, what it was, and what came of it. */
final case class Act(tool: String, args: Json, outcome: Outcome):

  /** the string-valued argument `k`, if there is one */
  def text(k: String): Option[String] = args match
    // A key whose value is not a string gives None, the same as a missing key.
    case o: Json.Obj => o.get(k).collect { case Json.Str(s) => s }
    case _           => None
