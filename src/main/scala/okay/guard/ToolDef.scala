package okay.guard

import okay.effects.json.Json

// ---------------------------------------------------------------------------------------------
// What the agent talks to the model with, and what the model hands back.
// ---------------------------------------------------------------------------------------------

/** A tool as described to the model. Providers spell this differently on the wire;
  * that spelling is theirs, not ours. */
final case class ToolDef(name: String, description: String, schema: Json)
