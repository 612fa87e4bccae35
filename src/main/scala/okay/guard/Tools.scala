package okay.guard

/**
 * One Call per tool use; failure comes back as isError, not as a missing outcome.
 */
enum Tools[X]:
  /** Run one tool the model asked for. Resolution is the runner's business. */
  case Call(use: ToolUse) extends Tools[ToolOutcome]
