package okay
package effects
package parsing
import okay.effects.machine.Machine

/** Parsing support. */
// format: off
val onMachine: Parsing[Machine.type] =
  // Typed on Machine.type, so only the shared Machine value fits here.
  Parsing()(using Machine)
// format: on

/** Parsers and combinators of [[onMachine]], usable without a prefix. */
export onMachine.{
  Expectations,
  expected,
  eof,
  string,
  skipWhile,
  parse,
  InputHandler,
  expectations,
  fx,
  char,
  satisfy,
  manyCommitted,
  spaces,
  byNext,
  takeWhile,
  take,
  peek,
  offset,
  orElse,
  input,
  optional,
  fail,
  Parse,
  takeWhile1,
  sepBy,
  takeIf,
  orCommitted,
  item,
  sepBy1,
  many1,
  whileNext,
  many
}

/** Parsing over streams of text chunks. */
val fromStreams: StreamInput[okay.effects.stream.onMachine.type] =
  // Uses the same stream module as the json onMachine instance.
  new StreamInput(okay.effects.stream.onMachine)

export fromStreams.{inputFrom, parseStream}
