package okay.guard

// ---------------------------------------------------------------------------------------------
// What the model may do.
// ---------------------------------------------------------------------------------------------

/** A tool's answer: text for the model to read, and whether it should know it failed. */
final case class ToolOutcome(text: String, isError: Boolean)
