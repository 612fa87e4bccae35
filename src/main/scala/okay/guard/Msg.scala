package okay.guard

/** The conversation, as the provider will be shown it. */
enum Msg:
  case User(text: String)
  /**
   * An Assistant with uses is always followed by Results answering each use, in order.
   */
  case Assistant(text: String, uses: List[ToolUse])
  case Results(returns: List[ToolReturn])
