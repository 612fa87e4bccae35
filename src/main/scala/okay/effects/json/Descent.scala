package okay.effects.json

import okay.effects.parsing.ParseError
import okay.effects.parsing.ParseError.at

/** JSON read by [[JsonText]], with its error turned into a [[ParseError]] at the failing offset. */
object Descent:

  /** The whole of a JSON text, or the first thing wrong with it. */
  def parse(text: String, maxDepth: Int = 1000): Either[ParseError, Json] =
    // Only the one expected item is passed on, and the offset indexes `text` itself.
    JsonText.parse(text, maxDepth).left.map(e => at(text, e.offset, List(e.expected)))
