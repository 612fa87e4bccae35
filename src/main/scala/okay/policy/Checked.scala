package okay.policy

// The checked form of a policy.
final case class Checked(policy: Policy, types: Set[String], records: Map[String, List[Field]],
                   facts: Map[String, FactSig],
                   states: Map[String, StateSig],
                   calls: Map[String, CallSig], rules: List[TRule],
                   counts: List[TCount],
                   default: Verdict = Verdict.Deny,
                   // webhooks by name
                   webhooks: Map[String, Hook] = Map.empty,
                   notices: List[TNotice] = Nil) {
  // Memoised index: for each declared tool, the rules/counts whose `tools` list
  // contains it. Values keep declaration order (filter preserves it).
  lazy val rulesOf: Map[String, List[TRule]] = calls.keys
    .map(t => t -> rules.filter(_.tools.contains(t))).toMap
  /**
   * Keyed only by tools declared in `calls`, like `rulesOf`.
   */
  lazy val countsOf: Map[String, List[TCount]] = calls.keys
    .map(t => t -> counts.filter(_.tools.contains(t))).toMap
  def covers(target: Target, tool: String): Boolean = target match {
    case Target.Any => true
    // The dot keeps Server("fs") covering "fs.read" but not "fsx.read".
    case Target.Server(s) => tool.startsWith(s + ".")
    case Target.Tool(t) => t == tool
  }
  // Any target other than a single tool is open.
  def open(target: Target): Boolean = target match {
    case _: Target.Tool => false
    case _ => true
  }
  // rules/counts bearing on a tool (precomputed index; for a tool not in the
  // index, scan the rules/counts with an open target).
  def rulesFor(tool: String): List[TRule] =
    // Only tools missing from `calls` reach this scan, which skips single-tool targets and is
    // rerun on every call rather than cached.
    rulesOf.getOrElse(tool, rules.filter(r => open(r.source.target) && covers(r.source.target, tool)))
  def countsFor(tool: String): List[TCount] =
    countsOf.getOrElse(tool, counts.filter(c => open(c.source.target) && covers(c.source.target, tool)))
}
