package okay.guard.policy

import okay.effects.json.Json
import okay.guard.{Ledger, Paths}
import okay.policy.{Answer, FactRef, Source, Value}

/** What the ledger knows, stated so that the solver may be asked about it.
  *
  * Three `past` facts, and only these:
  *
  *   - `failed_in_row` — how many of the most recent acts failed consecutively
  *   - `wrote` — whether a file of this name was
  *     edited
  *   - `passed_since_edit` — whether a command containing this string succeeded after the last edit
  */
object HistoryFacts:

  /** The tools whose job is to change files, as opposed to running them. */
  val edits: Set[String] = Set("Write", "Edit", "MultiEdit", "NotebookEdit")

  /** Whether the act is an edit that succeeded. */
  private def edited(a: Act): Boolean = edits.contains(a.tool) && a.outcome == Outcome.Ok

  /** The number of consecutive failures, counting back from the most recent act. `past` is earliest-first, so the most
    * recent is last: count from the end.
    *
    * A `Refused` act stops the count like a success does: a blocked run interrupts the failure streak.
    */
  def failedInRow(h: History[Act]): Int =
    // Outcomes Ok, Failed, Failed give 2; a trailing Pending or Refused gives 0.
    h.past.reverseIterator.takeWhile(_.outcome == Outcome.Failed).size

  /** Whether a command containing `command` succeeded at some point after the last edit of a file.
    *
    * A history with no edit in it counts as passed.
    */
  def passedSinceEdit(command: String, h: History[Act]): Boolean =
    // These are the acts after the last successful edit, newest first. A failed or refused edit
    // does not reset the check.
    val after = h.past.reverse.takeWhile(a => !edited(a))
    // Equal sizes mean no successful edit anywhere, so this passes; an empty history passes too.
    after.size == h.past.size ||
      after.exists: a =>
        // This is a substring match, so "test" also matches "sbt testOnly".
        a.tool == "Bash" && a.outcome == Outcome.Ok && a.text("command").exists(_.contains(command))

  /** Whether a file of this name was edited and the edit landed. */
  def wrote(path: String, h: History[Act]): Boolean =
    h
      .past
      .exists: a =>
        // The path must be exactly equal under either key, so relative and absolute forms of one
        // file differ.
        edited(a) && (a.text("file_path").contains(path) || a.text("notebook_path").contains(path))

  /** The state of a history, as the solver may ask about it.
    *
    * Asked about anything else, or without a history, it does not know.
    */
  def source(history: Option[History[Act]]): Source =
    Source.of: r =>
      history.flatMap: h =>
        r match
          case FactRef("failed_in_row", Nil) => Some(Answer.Is(Value.I(failedInRow(h)))): Option[Answer]
          case FactRef("passed_since_edit", List(Value.T(c))) =>
            Some(Answer.Holds(passedSinceEdit(c, h))): Option[Answer]
          case FactRef("wrote", List(Value.T(p))) => Some(Answer.Holds(wrote(p, h))): Option[Answer]
          // Wrong arity or a non-text argument also lands here and leaves the fact unknown.
          case _ => None

  /** Decode one ledger record into an act: which tool, and on what.
    *
    * "Would have failed" is not "failed": an act is `Failed` only when it ran and came back an error. `block`, or a
    * person's verdict of refused or timed out, is a refusal, not a failed attempt.
    */
  def act(record: Json): Act =
    def at(path: String*): Option[String] =
      Paths.at(record, path.toList).collect { case Json.Str(s) => s }
    val decision = at("decision").getOrElse("")
    val outcome =
      // Refusal is checked first, so a blocked record carrying an error status is Refused, not
      // Failed.
      if decision == "block" || at("person", "verdict").exists(v => v == "refused" || v == "timed out") then
        Outcome.Refused
      else
        at("outcome", "status") match
          // Any status other than error, including unknown ones, counts as Ok.
          case Some(v) => if v == "error" then Outcome.Failed else Outcome.Ok
          case None    => Outcome.Pending
    // Missing arguments become an empty object, so every text lookup on them gives None.
    Act(Ledger.actionText(record, "operation"), Ledger.action(record, "arguments").getOrElse(Json.Obj.empty), outcome)
