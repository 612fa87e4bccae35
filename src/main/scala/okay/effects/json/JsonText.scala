package okay.effects.json

/** A JSON reader by recursive descent over a string. Its errors point at a real offset in the input. */
object JsonText:

  /** The first thing wrong with a JSON text: where it is, and what was expected there. */
  final case class Error(offset: Int, expected: String)

  /** A whole JSON document, or the first thing wrong with it. `maxDepth` bounds how deep arrays and objects may nest.
   */
  def parse(text: String, maxDepth: Int = 1000): Either[Error, Json] =
    val p = new Parser(text, maxDepth)
    try
      p.ws()
      val v = p.value(0)
      p.ws()
      // Anything but space after the value fails, pointing at its first character.
      if p.i < text.length then p.fail("end of input")
      Right(v)
    catch case Failed(at, what) => Left(Error(at, what))

  /**
   * No suppression and no stack trace, so a failure stays cheap to throw on every parse error.
   */
  private final case class Failed(at: Int, what: String) extends RuntimeException(what, null, false, false)

  private final class Parser(s: String, maxDepth: Int):
    var i = 0

    def fail(what: String): Nothing = throw Failed(i, what)

    def isSpace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'
    def isDigit(c: Char): Boolean = c >= '0' && c <= '9'
    def isHex(c: Char): Boolean   = isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')

    def ws(): Unit = while i < s.length && isSpace(s.charAt(i)) do i += 1

    /** The next character, or −1 at the end. */
    def peek: Int = if i < s.length then s.charAt(i).toInt else -1

    def word(w: String, v: Json): Json =
      if s.startsWith(w, i) then
        i += w.length
        v
      else fail(s"'$w'")

    def value(depth: Int): Json =
      ws()
      val v = peek match
        case '{'   => obj(depth)
        case '['   => arr(depth)
        case '"'   => Json.Str(text())
        case 't'   => word("true", Json.Bool(true))
        case 'f'   => word("false", Json.Bool(false))
        case 'n'   => word("null", Json.Null)
        case '-'                         => number()
        case c if c >= '0' && c <= '9'   => number()
        case _                           => fail("a JSON value")
      // Space after the value is skipped here so that callers can peek straight at ',', ']' or
      // '}'.
      ws()
      v

    /**
     * The top value is at depth 0, so maxDepth 1000 admits 1000 nested brackets, and maxDepth 0
     * rejects any array or object.
     */
    def deeper(depth: Int): Unit = if depth >= maxDepth then fail(s"nesting of at most $maxDepth")

    def arr(depth: Int): Json =
      deeper(depth)
      i += 1
      ws()
      if peek == ']' then
        i += 1
        return Json.Arr(Vector.empty)
      val items = Vector.newBuilder[Json]
      while
        items += value(depth + 1)
        peek == ','
      do i += 1
      // A trailing comma, as in "[1,]", fails inside value with "a JSON value".
      if peek == ']' then i += 1 else fail("',' or ']'")
      Json.Arr(items.result())

    def obj(depth: Int): Json =
      deeper(depth)
      i += 1
      ws()
      if peek == '}' then
        i += 1
        return Json.Obj.empty
      val fields = Vector.newBuilder[(String, Json)]
      while
        // Space after a comma must be skipped here, since the key is not read through value.
        ws()
        if peek != '"' then fail("a field name in quotes")
        val k = text()
        ws()
        if peek != ':' then fail("':'")
        i += 1
        val v = value(depth + 1)
        fields += (k -> v)
        peek == ','
      do i += 1
      if peek == '}' then i += 1 else fail("',' or '}'")
      Json.Obj(fields.result())

    /** `i` is at the opening quote. */
    def text(): String =
      i += 1
      val b = new StringBuilder
      while
        // a run of plain characters is copied whole
        val start = i
        // Characters below 0x20 end the run and are rejected below.
        while i < s.length && { val c = s.charAt(i); c != '"' && c != '\\' && c >= 0x20 } do i += 1
        b.append(s.substring(start, i))
        peek match
          case '"' =>
            i += 1
            return b.toString
          case '\\' =>
            i += 1
            escape(b)
            true
          case c if c >= 0 && c < 0x20 => fail("no control character in a string")
          // This is reached only at the end of input, where peek is −1.
          case _                        => fail("the closing '\"'")
      do ()
      b.toString

    def escape(b: StringBuilder): Unit = peek match
      case '"' =>
        i += 1
        b.append('"')
      case '\\' =>
        i += 1
        b.append('\\')
      case '/' =>
        i += 1
        b.append('/')
      case 'b' =>
        i += 1
        b.append('\b')
      case 'f' =>
        i += 1
        b.append('\f')
      case 'n' =>
        i += 1
        b.append('\n')
      case 'r' =>
        i += 1
        b.append('\r')
      case 't' =>
        i += 1
        b.append('\t')
      case 'u' =>
        i += 1
        var code = 0
        var k    = 0
        while k < 4 do
          val c = peek
          if c < 0 || !isHex(c.toChar) then fail("a hex digit")
          // Example: "00e9" gives 14*16 + 9 = 233.
          code = code * 16 + Character.digit(c.toChar, 16)
          i += 1
          k += 1
        // One escape gives one UTF-16 unit, so a surrogate pair arrives as two escapes.
        b.append(code.toChar)
      case _ =>
        fail("an escape: \\\" \\\\ \\/ \\b \\f \\n \\r \\t \\uXXXX")

    def digits(what: String): Unit =
      val start = i
      while i < s.length && isDigit(s.charAt(i)) do i += 1
      if i == start then fail(what)

    def number(): Json =
      val start = i
      if peek == '-' then i += 1
      if peek == '0' then
        i += 1
        // "0" stands alone: "01" fails, while "0.5" and "0e3" pass.
        if peek >= 0 && isDigit(peek.toChar) then fail("no leading zero")
      else digits("a digit")
      if peek == '.' then
        i += 1
        digits("a digit after the point")
      if peek == 'e' || peek == 'E' then
        i += 1
        if peek == '+' || peek == '-' then i += 1
        digits("a digit of the exponent")
      // The number is built from the matched text itself, never through a Double. An exponent
      // past the 32-bit range has no BigDecimal, so it fails at the number's first character.
      try Json.Num(BigDecimal(s.substring(start, i)))
      catch case _: NumberFormatException =>
        i = start
        fail("a number whose exponent is in range")
