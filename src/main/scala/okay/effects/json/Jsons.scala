package okay.effects.json

import okay.effects.{Cell, Clauses, Effects, StatefulTailClauses, Sum, TailClauses, Void}
import okay.effects.parsing.{Expect, Input, ParseError, Parsing, StreamInput}
import okay.effects.stream.Streams

sealed trait JsonParser[X]
object JsonParser:
  final case class Parse[X](text: String, maxDepth: Int, answer: Either[ParseError, Json] => X) extends JsonParser[X]

sealed trait JsonWriter[X]
object JsonWriter:
  final case class Write[X](json: Json, answer: Unit => X) extends JsonWriter[X]

/** How to render a JSON value: with [[Json.print]], or indented with [[Json.pretty]]. `ascii` is passed on
  * to the rendering. */
sealed trait Format:
  def render(j: Json): String

object Format:
  final case class Compact(ascii: Boolean = false) extends Format:
    def render(j: Json): String = Json.print(j, ascii)

  final case class Indented(indent: Int = 2, ascii: Boolean = false) extends Format:
    def render(j: Json): String = Json.pretty(j, indent, ascii)

/** JSON effects over a chosen [[Streams]]: parsing JSON text, from a string or from a stream of chunks, and
  * rendering values back, as computations and streams over `streams.fx`. A parse is handled either by the
  * recursive [[Descent]] or by the [[value]] grammar run with the parsing library. */
class Jsons[I <: Effects & Singleton, S <: Streams[I]](val streams: S):

  import streams.fx.*
  /**
   * Used to lift chunk streams into richer effect rows, for `splitLines` and for the input of
   * `values`.
   */
  private val fromStreams: StreamInput[streams.type] = new StreamInput[streams.type](streams)

  /** The parsing combinators over the same effects, which the [[value]] grammar is written with. */
  val parsers: Parsing[streams.fx.type] = new Parsing[streams.fx.type](using streams.fx)

  import parsers.*

  /** Whether a character is JSON insignificant whitespace. */
  def isSpace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'

  private def isDigit(c: Char): Boolean = c >= '0' && c <= '9'
  private def isHex(c: Char): Boolean   = isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')

  /** The grammar of one JSON value and the whitespace around it; nesting deeper than `maxDepth` fails. */
  def value[R[_]](maxDepth: Int = 1000)(implicit i: streams.fx.In[Input, R], e: streams.fx.In[Expect, R],
      c: streams.fx.In[streams.fx.std.Choose, R]): Json ! R =
    def ws: Unit ! R = skipWhile(isSpace)

    def at(depth: Int): Json ! R =
      ws.flatMap(_ => byNext("a JSON value") {
        case '"'         => Some(text.map(Json.Str(_)))
        case '{'         => Some(obj(depth))
        case '['         => Some(arr(depth))
        case 't'         => Some(string("true").map(_ => Json.Bool(true)))
        case 'f'         => Some(string("false").map(_ => Json.Bool(false)))
        case 'n'         => Some(string("null").map(_ => Json.Null))
        case ch if ch == '-' || isDigit(ch) => Some(number)
        case _           => None
      }).flatMap { j =>
        // Trailing whitespace is consumed too, so the caller sees the next significant character.
        ws.map(_ => j)
      }

    def deeper(depth: Int): Unit ! R =
      // Containers call this with the depth they open at, and top-level is 0. With maxDepth 1000,
      // depths 0 to 999 open, so 1000 nested levels are accepted. With maxDepth 0, every array and
      // object fails, while scalars still parse.
      if depth >= maxDepth then fail(s"nesting of at most $maxDepth") else pure(())

    // `byNext` has only dispatched on '[' without reading it, so it is taken here. The empty case
    // is checked before `elements`, because `elements` demands a value. That same demand makes
    // "[1,]" fail.
    def arr(depth: Int): Json ! R = deeper(depth).flatMap(_ => take).flatMap(_ => ws).flatMap(_ => peek).flatMap {
      case Some(']') => take.map(_ => Json.Arr(Vector.empty))
      case _         => elements(depth, Vector.newBuilder[Json])
    }

    def elements(depth: Int, acc: scala.collection.mutable.Builder[Json, Vector[Json]]): Json ! R =
      at(depth + 1).flatMap { j =>
        acc += j
        // `at` has already skipped the whitespace after the element, so ',' or ']' is the next
        // character.
        byNext("',' or ']'") {
          case ','  => Some(take.flatMap(_ => elements(depth, acc)))
          case ']'  => Some(take.map(_ => Json.Arr(acc.result())))
          case _    => None
        }
      }

    def obj(depth: Int): Json ! R = deeper(depth).flatMap(_ => take).flatMap(_ => ws).flatMap(_ => peek).flatMap {
      case Some('}') => take.map(_ => Json.Obj.empty)
      case _         => members(depth, Vector.newBuilder[(String, Json)])
    }

    def members(depth: Int, acc: scala.collection.mutable.Builder[(String, Json), Vector[(String, Json)]]): Json ! R =
      // Whitespace is skipped here because after ',' nothing else skips it before the key. In
      // arrays, `at` skips it.
      ws.flatMap(_ => byNext("a field name in quotes") {
        case '"' => Some(text)
        case _   => None
      }).flatMap { k =>
        // `at` skips the whitespace after ':', so only the gap before ':' needs `ws` here.
        ws.flatMap(_ => char(':')).flatMap(_ => at(depth + 1)).flatMap { v =>
          acc += k -> v
          byNext("',' or '}'") {
            case ','  => Some(take.flatMap(_ => members(depth, acc)))
            case '}'  => Some(take.map(_ => Json.Obj(acc.result())))
            case _    => None
          }
        }
      }

    def text: String ! R =
      take.flatMap(_ => chars(new StringBuilder))

    def chars(sb: StringBuilder): String ! R =
      // Stops at '"', '\\' or any character below ' '. A raw control character then fails, as JSON
      // requires it to be escaped.
      takeWhile(ch => ch != '"' && ch != '\\' && ch >= ' ').flatMap { s =>
        sb.append(s)
        byNext("the closing '\"'") {
          case '"'  => Some(take.map(_ => sb.toString))
          case '\\' => Some(take.flatMap(_ => escape(sb)).flatMap(_ => chars(sb)))
          case ch if ch < ' ' => Some(fail("no control character in a string"))
          case _    => None
        }
      }

    def escape(sb: StringBuilder): Unit ! R =
      byNext("an escape: \\\" \\\\ \\/ \\b \\f \\n \\r \\t \\uXXXX") {
        case '"'  => Some(take.map(_ => sb.append('"')))
        case '\\' => Some(take.map(_ => sb.append('\\')))
        case '/'  => Some(take.map(_ => sb.append('/')))
        case 'b'  => Some(take.map(_ => sb.append('\b')))
        case 'f'  => Some(take.map(_ => sb.append('\f')))
        case 'n'  => Some(take.map(_ => sb.append('\n')))
        case 'r'  => Some(take.map(_ => sb.append('\r')))
        case 't'  => Some(take.map(_ => sb.append('\t')))
        case 'u'  => Some(take.flatMap(_ => hex4).map(sb.append(_)))
        case _    => None
      }

    def hex4: Char ! R = satisfy(isHex, "a hex digit")
      .flatMap(ch => satisfy(isHex, "a hex digit").flatMap(ch2 => satisfy(isHex, "a hex digit").flatMap(ch3 => satisfy(isHex, "a hex digit").map(ch4 => Integer.parseInt(s"$ch$ch2$ch3$ch4", 16).toChar))))

    def number: Json ! R =
      // A lone "0" may be followed by '.', 'e' or the end of the number, but not by a digit, so
      // "01" fails.
      def integer: String ! R = takeIf("0").flatMap {
        case true  => peek.flatMap {
          case Some(d) if isDigit(d) => fail("no leading zero")
          case _                     => pure("0")
        }
        case false => takeWhile1(isDigit, "a digit")
      }
      // After '-' an integer is required, so "-" alone or "-.5" fails.
      takeIf("-").flatMap { neg =>
        integer.flatMap { int =>
          takeIf(".").flatMap {
            case true  => takeWhile1(isDigit, "a digit after the point").map("." + _)
            case false => pure("")
          }.flatMap { frac =>
            peek.flatMap {
              case Some('e') | Some('E') =>
                // At most one sign is allowed: "1e+-2" collects "+-" and fails.
                take.flatMap(_ => takeWhile(ch => ch == '+' || ch == '-')).flatMap { sign =>
                  if sign.length > 1 then fail("a digit")
                  else takeWhile1(isDigit, "a digit of the exponent").map("e" + sign + _)
                }
              case _                     => pure("")
            // An exponent past the 32-bit range has no BigDecimal, so the number fails.
            }.flatMap(exp => scala.util.Try(BigDecimal((if neg then "-" else "") + int + frac + exp))
              .fold(_ => fail("a number whose exponent is in range"), n => pure(Json.Num(n))))
          }
        }
      }

    at(0)

  /** Asks the [[JsonParser]] effect to parse `text` as one JSON value, nested at most `maxDepth` deep. */
  def parseJson[R[_]](text: String, maxDepth: Int = 1000)(implicit in: streams.fx.In[JsonParser, R]): Either[ParseError, Json] ! R =
    // The answer is the identity, so the handler's result is the parse result itself.
    perform[JsonParser](JsonParser.Parse(text, maxDepth, e => e))

  /** Handles [[JsonParser]] with the recursive [[Descent]], answering each parse at once. */
  def descent: DescentHandler = DescentHandler()

  /** Handler of [[JsonParser]] by [[Descent]]; see [[descent]]. */
  final class DescentHandler:
    def apply[R[_], Rest[_], A](p: A ! R)(implicit sp: streams.fx.Split[JsonParser, R, Rest]): A ! Rest =
      handle(p, new TailClauses[JsonParser, A, A ! Rest] {
        def ret(a: A): A ! Rest = pure(a)
        def answer[X](op: JsonParser[X]): X = op match
          // `Descent` answers at once, so the tail clause returns the answer with no continuation.
          case JsonParser.Parse(text, maxDepth, answer) => answer(Descent.parse(text, maxDepth))
      })

  /** Handles [[JsonParser]] by running the [[value]] grammar with the parsing library; see [[parser]]. */
  def grammar: GrammarHandler = GrammarHandler()

  /** Handler of [[JsonParser]] by the grammar; see [[grammar]]. */
  final class GrammarHandler:
    def apply[R[_], Rest[_], A](p: A ! R)(implicit sp: streams.fx.Split[JsonParser, R, Rest]): A ! Rest =
      handle(p, new Clauses[JsonParser, A, A ! Rest] {
        def ret(a: A): A ! Rest = pure(a)
        def op[X](op: JsonParser[X], k: X => A ! Rest): A ! Rest = op match
          case JsonParser.Parse(text, maxDepth, answer) =>
            // The grammar run needs no effects, so its result is embedded into `Rest` and then
            // passed on.
            embed[Void, Rest, Either[ParseError, Json]](parser(text, maxDepth)).flatMap(e => k(answer(e)))
      })

  /** Asks the [[JsonWriter]] effect to write `j`. */
  def writeJson[R[_]](j: Json)(implicit in: streams.fx.In[JsonWriter, R]): Unit ! R =
    perform[JsonWriter](JsonWriter.Write(j, _ => ()))

  /** Runs writes by collecting: the accumulated text rendered in `format`, with `separator` between
    * successive values, paired with the computation's value. See [[streamed]] to stream them out instead. */
  def collected(format: Format = Format.Compact(), separator: String = "\n"): Collected =
    Collected(format, separator)

  /** Handler of [[JsonWriter]] by collecting; see [[collected]]. */
  final class Collected(format: Format, separator: String):
    def apply[R[_], Rest[_], A](p: A ! R)(implicit sp: streams.fx.Split[JsonWriter, R, Rest]): (String, A) ! Rest =
      handle(p, new java.lang.StringBuilder, new StatefulTailClauses[JsonWriter, java.lang.StringBuilder, A, (String, A) ! Rest] {
        def ret(b: java.lang.StringBuilder, a: A): (String, A) ! Rest = pure((b.toString, a))
        def answer[X](cell: Cell[java.lang.StringBuilder], op: JsonWriter[X]): X = op match
          case JsonWriter.Write(j, answer) =>
            val b = cell.get
            // The first write finds the buffer empty, so separators appear only between values.
            // With "\n", two writes give "1\n2" and no trailing newline.
            if b.length > 0 then b.append(separator)
            b.append(format.render(j))
            answer(())
      })

  /** Handler of [[JsonWriter]] by passing each rendered value to `sink`, before running the rest. */
  def writing[Rest[_]](sink: String => Unit ! Rest, format: Format = Format.Compact()): Writing[Rest] =
    Writing(sink, format)

  /** Handler of [[JsonWriter]] by passing each rendered value to `sink`, before running the rest. */
  final class Writing[Rest[_]](sink: String => Unit ! Rest, format: Format):
    def apply[R[_], A](p: A ! R)(implicit sp: streams.fx.Split[JsonWriter, R, Rest]): A ! Rest =
      handle(p, new Clauses[JsonWriter, A, A ! Rest] {
        def ret(a: A): A ! Rest = pure(a)
        def op[X](op: JsonWriter[X], k: X => A ! Rest): A ! Rest = op match
          case JsonWriter.Write(j, answer) =>
            // The sink runs before the continuation, so rendered values reach it in write order.
            sink(format.render(j)).flatMap(_ => k(answer(())))
      })

  /** Runs writes by streaming, lazily: a stream of the rendered values, drivable under the same
    * `Rest`. See [[collected]] to collect them instead. */
  def streamed[Rest[_]](format: Format = Format.Compact()): Streamed[Rest] = Streamed(format)

  /** Handler of [[JsonWriter]] by yielding; see [[streamed]]. */
  final class Streamed[Rest[_]](format: Format):
    type Y[Z]  = streams.fx.std.Yield[String, Z]
    type RY[X] = Sum[Rest, Y, X]
    def apply[R[_], A](p: A ! R)(implicit sub: streams.fx.Sub[R, [X] =>> Sum[R, Y, X]],
        sp: streams.fx.Split[JsonWriter, [X] =>> Sum[R, Y, X], RY]): streams.Stream[String, Rest] =
      // `p` is widened to also yield strings. Its writes then become emits, leaving `Rest` plus
      // yield for the generator.
      val emitting: A ! RY = handle(embed(p)(using sub), new Clauses[JsonWriter, A, A ! RY] {
        def ret(a: A): A ! RY = pure(a)
        def op[X](op: JsonWriter[X], k: X => A ! RY): A ! RY = op match
          case JsonWriter.Write(j, answer) =>
            streams.fx.std.emit[String, RY](format.render(j)).flatMap(_ => k(answer(())))
      })
      streams.fromGenerator[String](emitting)

  /** This value rendered as a stream of text chunks, produced as they are pulled: brackets, commas and
    * keys come as chunks of their own, the items of each non-empty array and object are walked in turn,
    * and every other value comes whole, in `ascii` form or not. */
  def chunks[Rest[_]](j: Json, ascii: Boolean = false): streams.Stream[String, Rest] =
    type G[X] = Sum[Rest, [Z] =>> streams.fx.std.Yield[String, Z], X]

    /** Emits one chunk. */
    def out(s: String): Unit ! G = streams.fx.std.emit[String, G](s)

    def walk(v: Json): Unit ! G = v match
      case Json.Arr(items) if items.nonEmpty =>
        // An empty array or object does not match these guards and falls to `other`, where it is
        // printed whole. A comma goes before every item except the first.
        items.iterator.zipWithIndex.foldLeft(out("[")) { case (acc, (x, i)) =>
          acc.flatMap(_ => if i > 0 then out(",").flatMap(_ => walk(x)) else walk(x))
        }.flatMap(_ => out("]"))
      case Json.Obj(fields) if fields.nonEmpty =>
        fields.iterator.zipWithIndex.foldLeft(out("{")) { case (acc, ((k, x), i)) =>
          // The comma and colon travel with the key. For example, {"a":1,"b":2} is emitted as "{",
          // "\"a\":", "1", ",\"b\":", "2", "}".
          acc.flatMap(_ => out(s"${if i > 0 then "," else ""}${quoted(k)}:")).flatMap(_ => walk(x))
        }.flatMap(_ => out("}"))
      case other => out(Json.print(other, ascii))

    def quoted(s: String): String = Json.print(Json.Str(s), ascii)

    streams.fromGenerator[String](walk(j))

  /** Renders each of `values` as one JSON line, parsed back by [[fromLines]]. */
  def toLines[Rest[_]](values: streams.Stream[Json, Rest], ascii: Boolean = false): streams.Stream[String, Rest] =
    values.map(j => Json.print(j, ascii) + "\n")

  /** Splits `chunks` into lines at each '\n', dropping a trailing '\r', carrying the incomplete tail
    * across chunks; a non-empty tail left at the end comes as the last line. The lines are pulled only
    * as demanded. */
  def splitLines[Rest[_]](chunks: streams.Stream[String, Rest]): streams.Stream[String, Rest] =
    type G[X] = Sum[Rest, [Z] =>> streams.fx.std.Yield[String, Z], X]

    // Only one '\r' is dropped, which turns "\r\n" endings into plain lines.
    def line(s: String): String = if s.endsWith("\r") then s.dropRight(1) else s

    def loop(s: streams.Stream[String, G], carry: String): Unit ! G = s.pull().flatMap { p =>
      // At the end of the input, a non-empty carry becomes the last line. An empty carry emits
      // nothing, so a trailing '\n' yields no extra blank line.
      p.fold(if carry.nonEmpty then streams.fx.std.emit[String, G](line(carry)) else pure[Unit, G](())) { (chunk, rest) =>
        // The limit of -1 keeps trailing empty parts, so `parts.last` is always the unfinished
        // tail. It is empty when the text ends in '\n'. Example: carry "ab" and chunk "c\nd" give
        // ["abc", "d"]; "abc" is emitted and "d" is carried.
        val parts = (carry + chunk).split("\n", -1)
        parts.init.foldLeft(pure[Unit, G](())) { (acc, l) =>
          acc.flatMap(_ => streams.fx.std.emit[String, G](line(l)))
        }.flatMap(_ => loop(rest, parts.last))
      }
    }
    streams.fromGenerator[String](loop(fromStreams.lift[Rest, G](chunks), ""))

  /** Where one line's parse failed: `line` is the 1-based number of the line on which `error` occurred,
    * and `error`'s own position is the offset within that line. */
  final case class LineError(line: Long, error: ParseError)

  /** Parses one JSON value per line from `chunks`, lazily, each line on its own with the recursive
    * [[Descent]]: a line that fails comes back as its [[LineError]] while the stream moves on; a blank
    * line is skipped, not read as a failure. `maxDepth` bounds nesting. */
  def fromLines[Rest[_]](chunks: streams.Stream[String, Rest], maxDepth: Int = 1000): streams.Stream[Either[LineError, Json], Rest] =
    // Lines are numbered before blank ones are filtered out. Reported numbers therefore count
    // blank lines too, shifted from 0-based to 1-based.
    splitLines(chunks).zipWithIndex
      .filter { case (l, _) => l.exists(c => !isSpace(c)) }
      .map { case (l, i) => Descent.parse(l, maxDepth).left.map(LineError(i + 1, _)) }

  /** The effects of [[parser]]'s grammar: input, expectations and choice, with nothing else. */
  type P[X] = Sum[[x] =>> Sum[[y] =>> Sum[Void, streams.fx.std.Choose, y], Expect, x], Input, X]

  /** Parses successive JSON values, separated by whitespace, from the text of `chunks`, pulled as needed:
    * each value comes as a `Right`; a failure ends the stream with a `Left` holding the offset where it
    * was found and what was expected there, its line and column left 0. */
  def values[Rest[_]](chunks: streams.Stream[String, Rest], maxDepth: Int = 1000): streams.Stream[Either[ParseError, Json], Rest] =
    type Out[X]    = Sum[Rest, [Z] =>> streams.fx.std.Yield[Either[ParseError, Json], Z], X]
    type Lifted[X] = Sum[[Y] =>> Sum[Out, Expect, Y], streams.fx.std.Choose, X]
    type Inner[X]  = Sum[Lifted, Input, X]

    def loop: Unit ! Inner =
      // After whitespace, end of input ends the loop cleanly. Otherwise a value must follow, and
      // `value` also consumes the whitespace after it.
      skipWhile[Inner](isSpace).flatMap(_ => peek[Inner]).flatMap {
        case None    => pure(())
        case Some(_) => value[Inner](maxDepth)
          .flatMap(j => streams.fx.std.emit[Either[ParseError, Json], Inner](Right(j)))
          .flatMap(_ => loop)
      }
    val lifted = fromStreams.lift[Rest, Lifted](chunks)
    val parsed = parsers.expectations(streams.fx.std.first(fromStreams.inputFrom(lifted)(loop)))
      .map(_.left.map { case (o, ws) => ParseError(o, 0, 0, ws, None) })
    streams.fromGenerator[Either[ParseError, Json]](parsed.flatMap {
      // A failure is emitted after every value parsed before it, and it is the stream's last
      // element.
      case Left(err) => streams.fx.std.emit[Either[ParseError, Json], Out](Left(err))
      case Right(()) => pure(())
    })

  /** Parses `text` as one JSON value with the [[value]] grammar, run to completion by the parsing
    * library. */
  def parser(text: String, maxDepth: Int = 1000): Either[ParseError, Json] ! Void =
    parsers.parse(text)(value[P](maxDepth))

object Jsons:
  /** Jsons over the given effects, with their own [[Streams]]. */
  def apply()(implicit fx: Effects): Jsons[fx.type, Streams[fx.type]] =
    new Jsons[fx.type, Streams[fx.type]](new Streams[fx.type](using fx))
