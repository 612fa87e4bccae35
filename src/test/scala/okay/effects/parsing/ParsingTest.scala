/*
 * Tests a parser library whose parsers are effect programs over choice, expectations and input. A
 * small grammar for bracketed number lists, with "none" as the alternative, checks results, the
 * error offset, the expected set and the token found. The tests also cover committed choice and
 * parsing input that arrives as chunks.
 */
package okay.effects.parsing

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.{!, +, Pure, run}
import okay.effects.Std.Choose
import okay.effects.stream.emits

class ParsingTest:
  type P[X] = (Pure + Choose + Expect + Input)[X]

  // a list of numbers like "[1, 22, -3]", or "none"
  def number: Int ! P =
    for
      sign   <- optional[Char, P](char[P]('-'))
      digits <- takeWhile1[P](_.isDigit, "a digit")
    yield sign.fold(1)(_ => -1) * digits.toInt
  def numbers: List[Int] ! P =
    // If the list alternative fails, "none" is tried and yields Nil. The spaces allowed before ']'
    // are what accept "-3 ]".
    orElse[List[Int], P](
      for
        _  <- char[P]('[')
        ns <- sepBy[Int, P](number, char[P](',').flatMap(_ => spaces[P]))
        _  <- many[Char, P](char[P](' '))
        _  <- char[P](']')
      yield ns,
      string[P]("none").map(_ => Nil))

  @Test def parserFromOperations(): Unit =
    assertEquals(Right(List(1, 22, -3)), run(parse("[1, 22, -3 ]")(numbers)))
    assertEquals(Right(Nil), run(parse("none")(numbers)))
    val err = run(parse("[1, x]")(numbers)).swap.toOption.get
    // Offset 4, counting from 0, is the 'x'.
    assertEquals(4L, err.offset)
    assertTrue(err.expected.contains("a digit"), err.expected.toString)
    assertEquals(Some("'x'"), err.found)
    // Extra text after the closing ']' makes the whole parse fail.
    assertTrue(run(parse("[1]x")(numbers)).isLeft)

  @Test def committedChoiceReportsTheCommittedBranch(): Unit =
    val keyword: String ! P = orCommitted[String, P](string[P]("let").flatMap(_ => string[P](" x")), string[P]("lemma"))
    assertEquals(Right("lemma"), run(parse("lemma")(keyword)))
    val err = run(parse("let y")(keyword)).swap.toOption.get
    // "lemma" still parses because "let" fails before the first branch commits. On "let y" the
    // first branch has committed, so no fallback is tried, and the error stays at offset 3, where
    // " x" was expected.
    assertEquals(3L, err.offset)

  @Test def parseFromStreamOfChunks(): Unit =
    // Digits split across chunks still join, so "1" and "2" read as 12.
    assertEquals(Right(List(12, 3)), run(parseStream[Pure](emits(List("[1", "2,", " 3", "]")))(numbers)))
    val err = run(parseStream[Pure](emits(List("[1,", "]")))(numbers)).swap.toOption.get
    // The ']' at offset 3 appears where a digit was expected.
    assertEquals(3L, err.offset)
