package okay.policy

// Toolcall declarations

final case class CallSig(tool: String, params: List[Field], reads: Boolean = false)
