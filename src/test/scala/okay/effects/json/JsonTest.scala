/*
 * JUnit tests for the JSON package. They check the `Descent` parser's results and error positions,
 * compact, ASCII-only and pretty printing, and JSON parsing and writing as effects under two
 * parser handlers and several writers. They also cover streaming: printing a value as chunks,
 * writing one value per line, reading lines that arrive split across chunks, and reading a run of
 * concatenated values.
 */
package okay.effects.json

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.{!, +, Pure, into, run, std}
import okay.effects.Std.Writer
import okay.effects.stream.{emits, toLazyList}

class JsonTest:
  @Test def parseReadPrintAndPretty(): Unit =
    val j = Descent.parse("""{"name": "Zoë", "tags": [1, 2.5, true, null], "a\"b": {}}""").toOption.get
    assertEquals("Zoë", j("name").string)
    assertEquals(2.5, j("tags").list(1).double)
    assertEquals(Some(Json.Obj.empty), j.field("a\"b"))
    assertEquals("""{"name":"Zoë","tags":[1,2.5,true,null],"a\"b":{}}""", Json.print(j))
    assertEquals("{\"name\":\"Zo\\u00eb\"}", Json.print(Json.obj("name" -> Json.str("Zoë")), ascii = true))
    // Each nesting level is indented by two spaces.
    assertEquals("{\n  \"n\": [\n    1\n  ]\n}", Json.pretty(Json.obj("n" -> Json.arr(Json.num(1)))))
    val bad = Descent.parse("{\"a\": [1,\n 2,]}").swap.toOption.get
    // Line and column count from 1 and point at the ']' that follows the trailing comma.
    assertEquals((2, 4), (bad.line, bad.column))
    assertTrue(bad.message.contains("found ']'"), bad.message)
    assertTrue(Descent.parse("01").isLeft)
    // A leading zero is rejected, and maxDepth = 1 rejects an array nested inside another.
    assertTrue(Descent.parse("[[1]]", maxDepth = 1).isLeft)
    // An exponent past the 32-bit range is an error at the number, by either parser.
    assertEquals(1L, Descent.parse("[1e99999999999]").swap.toOption.get.offset)
    assertTrue(run(parser("1e99999999999")).isLeft)

  type P[X] = (Pure + JsonParser)[X]
  type W[X] = (Pure + JsonWriter)[X]

  @Test def jsonAsEffects(): Unit =
    val both: (Either[?, Json], Either[?, Json]) ! P =
      for a <- parseJson[P]("[1, {\"k\": \"v\"}]"); b <- parseJson[P]("[1,") yield (a, b)
    // The same program runs under both parser handlers, and both must agree.
    for (ok, bad) <- List(run(descent(both)), run(grammar(both))) do
      assertEquals(Right(Json.arr(Json.num(1), Json.obj("k" -> Json.str("v")))), ok)
      assertTrue(bad.isLeft)
    val writes: Int ! W = for _ <- writeJson[W](Json.num(1)); _ <- writeJson[W](Json.arr()) yield 7
    // `collected` joins the written values with newlines and also returns the program's own
    // result.
    assertEquals(("1\n[]", 7), run(collected()(writes)))
    type T[X] = (Pure + ([x] =>> Writer[String, x]))[X]
    // Each written value is handed to the sink program as text. Here the sink tells it to a
    // writer, and the values are small enough that indenting does not change them.
    val sunk: Int ! T = writing[T](s => std.tell[String, T](s), Format.Indented())(writes.into[T + JsonWriter])
    assertEquals((List("1", "[]"), 7), run(std.writer[String](sunk)))
    assertEquals(List("1", "[]"), toLazyList(streamed[Pure]()(writes)).toList)

  @Test def chunksLinesAndIncrementalValues(): Unit =
    val j = Json.obj("a" -> Json.arr(Json.num(1), Json.num(2)), "b" -> Json.obj())
    // Joining the chunks gives exactly the compact print of j.
    assertEquals(List("{", "\"a\":", "[", "1", ",", "2", "]", ",\"b\":", "{}", "}"), toLazyList(chunks[Pure](j)).toList)
    val lines = toLazyList(toLines[Pure](emits(List(Json.num(1), Json.str("x"))))).toList
    assertEquals(List("1\n", "\"x\"\n"), lines)
    // Lines split across chunks; a blank line is skipped but counted; a bad line is reported and passed.
    val read = toLazyList(fromLines[Pure](emits(List("1\n\n{\"a", "\":2}\r\n[x\n", "3")))).toList
    assertEquals(Right(Json.num(1)), read(0))
    assertEquals(Right(Json.obj("a" -> Json.num(2))), read(1))
    assertEquals(4L, read(2).swap.toOption.get.line)
    // The last line has no newline and is still read when the stream ends.
    assertEquals(Right(Json.num(3)), read(3))
    val vs = toLazyList(values[Pure](emits(List(" [1, 2", "] {\"k\"", ": tr", "ue} 4", "5 ]")))).toList
    // The values are separated by whitespace and may cross chunk boundaries. "4" and "5" in
    // neighbouring chunks join into 45.
    assertEquals(List(Right(Json.arr(Json.num(1), Json.num(2))), Right(Json.obj("k" -> Json.Bool(true))), Right(Json.num(45))), vs.take(3))
    assertEquals(1, vs.drop(3).size)
    // The concatenated text is " [1, 2] {"k": true} 45 ]". Counting from 0, the stray ']' is at
    // offset 23, and it becomes the only error.
    assertEquals(23L, vs(3).swap.toOption.get.offset)
