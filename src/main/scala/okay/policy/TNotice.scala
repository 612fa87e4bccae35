package okay.policy

// A checked notice rule: `target` resolved to the explicit `tools` list it covers.
// `source` keeps the declaration for the report; the typed condition is kept
// alongside for the same purpose.
final case class TNotice(
  names: List[String],             // what to call it
  on: NoticeOn,                    // when it fires
  tools: List[String],             // the firing sites this covers
  when: Option[TCond],             // for the formatter to show; None when absent
  source: Decl.Notify              // where it stood; for the report
)
