package okay.guard

import okay.effects.json.Json

/** One request to use a tool, as the model made it. `id` is the model's id for this use, and
  * is what the result must be returned against. */
final case class ToolUse(id: String, name: String, arguments: Json)
