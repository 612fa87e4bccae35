package okay.guard

/** What came back: text, and/or a request to use tools.
  *
  * A reply with tool uses is not the end of the turn; it is the model asking to be answered.
  */
final case class ModelReply(text: String,
                            uses: List[ToolUse],
                            inputTokens: Int,
                            outputTokens: Int,
                            stop: String)
