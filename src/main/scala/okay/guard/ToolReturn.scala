package okay.guard

/** A tool returns text and a flag, not a structure. If a tool needs to hand the model
  * something structured, it serialises it into the text, which is what the model reads anyway. */
final case class ToolReturn(useId: String, text: String, isError: Boolean)
