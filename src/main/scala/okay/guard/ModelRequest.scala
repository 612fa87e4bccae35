package okay.guard

/** Everything a model needs to be asked a question.
  *
  * This is what it is shown, so this is the whole disclosure surface of the agent: whatever is in
  * here and in the messages the provider transforms it into.
  */
final case class ModelRequest(spec: AgentSpec, tools: List[ToolDef], messages: Vector[Msg])
