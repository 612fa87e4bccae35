package okay
package effects
package json
import okay.effects.machine.Machine
import okay.effects.parsing.ParseError

import scala.util.Either

/** Parse and generate JSON.
  *
  * @see [[Jsons]]
  */
// format: off
val onMachine: Jsons[Machine.type, okay.effects.stream.onMachine.type] =
  // The type arguments are singleton types, so this instance combines only with the shared Machine
  // and the stream module's onMachine value.
  new Jsons(okay.effects.stream.onMachine)
// format: on

/** Parsing and writing operations of [[onMachine]], usable without a prefix.
  *
  * @see [[Jsons]]
  */
export onMachine.{
  parseJson,
  descent,
  grammar,
  value,
  parser,
  values,
  isSpace,
  writeJson,
  collected,
  writing,
  streamed,
  chunks,
  toLines,
  fromLines,
  splitLines
}

/** Parse text into a json AST.
  *
  * @param text JSON text
  * @param maxDepth maximum allowed nesting depth
  * @return json on the right, or an error on the left
  */
def parse(text: String, maxDepth: Int = 1000): Either[ParseError, Json] =
  // Calls Descent directly rather than going through onMachine.
  Descent.parse(text, maxDepth)
