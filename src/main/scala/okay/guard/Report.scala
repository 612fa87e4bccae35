/*
 * Defines the effect that records one journal entry, made of a kind, a Json body and a note, and
 * yields Unit.
 */
package okay.guard

import okay.effects.json.Json

// ---------------------------------------------------------------------------------------------
// The report: tell the story.
// ---------------------------------------------------------------------------------------------

enum Report[X]:
  case Step(kind: Entry.Kind, body: Json, note: String) extends Report[Unit]
