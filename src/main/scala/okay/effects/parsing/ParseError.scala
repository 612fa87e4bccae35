package okay.effects
package parsing

// A parse failure located in the source, carrying what would have let the parse continue.
final case class ParseError(offset: Long, line: Int, column: Int, expected: List[String], found: Option[String]):
  def message: String =
    val where = if line > 0 then s"line $line, column $column" else s"offset $offset"
    val what  =
      if expected.isEmpty then "no parse"
      else s"expected ${expected.mkString(" or ")}"
    s"at $where: $what${found.fold("")(f => s", found $f")}"

object ParseError:
  // Build an error at a raw offset, computing the line and column from the source text.
  def at(text: String, offset: Long, expected: List[String]): ParseError =
    // Clamped into [0, text length], so an offset of -1 or one past the end still locates.
    val o = math.max(0L, math.min(offset, text.length.toLong)).toInt
    var line = 1
    var col = 1
    var i = 0
    while i < o do
      if text.charAt(i) == '\n' then
        line += 1
        col = 1
      else col += 1
      i += 1
    val found =
      if o < text.length then Some(s"'${text.charAt(o)}'")
      else Some("end of input")
    ParseError(o, line, col, expected, found)
