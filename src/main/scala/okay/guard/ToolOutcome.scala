package okay.guard

// ---------------------------------------------------------------------------------------------
// Effect 2: what the model may DO.
// ---------------------------------------------------------------------------------------------

/** A tool's answer: text for the model to read, and whether it should know it failed. */
final case class ToolOutcome(text: String, isError: Boolean)
