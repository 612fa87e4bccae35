/*
 * Models JSON values as a sealed tree of Null, Bool, Num, Str, Arr and Obj, with accessors that
 * look up fields or cast a node to a Scala type and throw IllegalArgumentException naming the
 * expected and found kinds when the cast does not fit. Text output goes through print (one line)
 * or pretty (indented), and both drive one private writer that walks the tree with an explicit
 * work list rather than recursion. Parsing is handed to JsonText.parse, and fromText turns its
 * error into an exception.
 */
package okay.effects.json

/** A JSON value */
sealed trait Json:

  /** Get a field's value (Null if the field isn't present) */
  def apply(key: String): Json = this match
    // On a record this returns the first field with that key, even if its value is Null, and any
    // other node gives Null, so chains like j("a")("b") never throw.
    case o: Json.Obj => o.get(key).getOrElse(Json.Null)
    case _           => Json.Null

  /** Get a field's value, only if the value isn't Null
    */
  def field(key: String): Option[Json] = this match
    // Unlike apply, a field that is present but holds Null gives None, so an absent field and an
    // explicit null look the same here.
    case o: Json.Obj => o.get(key).filter(_ != Json.Null)
    case _           => None

  // casting and conversion

  def string: String                  = this match
    case Json.Str(s) => s
    case _           => Json.wrong("text", this)
  def int: Int                        = this match
    // BigDecimal.toInt drops any fraction (1.9 gives 1) and does not check range.
    case Json.Num(n) => n.toInt
    case _           => Json.wrong("a number", this)
  def long: Long                      = this match
    case Json.Num(n) => n.toLong
    case _           => Json.wrong("a number", this)
  def double: Double                  = this match
    case Json.Num(n) => n.toDouble
    case _           => Json.wrong("a number", this)
  def boolean: Boolean                = this match
    case Json.Bool(b) => b
    case _            => Json.wrong("a boolean", this)
  def list: Vector[Json]              = this match
    case Json.Arr(xs) => xs
    case _            => Json.wrong("a list", this)
  def record: Vector[(String, Json)]  = this match
    case Json.Obj(f) => f
    case _           => Json.wrong("a record", this)

  /** Textual JSON, all on one line
    */
  def render =
    Json.print(this)

object Json:

  /** Value for null */
  case object Null extends Json

  /** Value for booleans */
  final case class Bool(b: Boolean) extends Json

  /** Value for numbers */
  final case class Num(n: BigDecimal) extends Json

  /** Value for text */
  final case class Str(s: String) extends Json

  /** Value for lists */
  final case class Arr(items: Vector[Json]) extends Json

  /** Value for records. Map like, but you know, the keys have an order, equals is very specific
    */
  final case class Obj(fields: Vector[(String, Json)]) extends Json:

    /** The first field with this name, Nulls included */
    def get(name: String): Option[Json] =
      // Duplicate names are kept in fields, and only the earliest one is seen here.
      fields.collectFirst { case (n, v) if n == name => v }

    def has(name: String): Boolean =
      fields.exists(_._1 == name)

    /** This record without any `name` field */
    def without(name: String): Obj =
      // Removes every field with that name, duplicates included.
      Obj(fields.filterNot(_._1 == name))

    /** This record with a field put in front */
    def +:(field: (String, Json)): Obj =
      Obj(field +: fields)

  object Obj:
    val empty                                 = Obj(Vector.empty)
    def of(fields: (String, Json)*): Json.Obj = Obj(fields.toVector)

  // a few constructor shorthands

  def num(v: Int): Json       = Num(BigDecimal(v))
  def num(v: Long): Json      = Num(BigDecimal(v))
  def num(v: BigInt): Json    = Num(BigDecimal(v))
  /**
   * Scala builds this from the double's shortest decimal text, so 0.1 stays 0.1, while NaN or
   * infinity throw NumberFormatException.
   */
  def num(v: Double): Json    = Num(BigDecimal(v))
  def str(v: String): Json    = Str(v)
  def bool(v: Boolean): Json  = Bool(v)
  def arr(v: Json*): Json     = Arr(v.toVector)
  def obj(v: (String, Json)*): Obj =
    Obj(v.toVector)

  /**
   * These wordings are the ones the casting errors use for the found kind.
   */
  def kind(v: Json): String = v match
    case Null      => "null"
    case Bool(v)   => "a boolean"
    case Num(v)    => "a number"
    case Str(v)    => "text"
    case Arr(_)    => "a list"
    case Obj(_)    => "a record"

  def fromText(text: String): Json =
    JsonText.parse(text) match
      case Right(v) => v
      case Left(e)  => throw new IllegalArgumentException(s"JSON at ${e.offset}: ${e.expected} expected")

  private def wrong(what: String, v: Json): Nothing =
    throw new java.lang.IllegalArgumentException(s"${what} expected, ${kind(v)} found")

  /** Compact text, all on one line */
  def print(v: Json, ascii: Boolean = false): String =
    val b = new StringBuilder
    // With a negative indent, Newline items write nothing, so the output stays on one line.
    write(v, b, -1, ascii = ascii) // -1 = all on one line
    b.toString

  /** Newlines and indents (2 spaces by default) */
  def pretty(v: Json, indent: Int = 2, ascii: Boolean = false): String =
    val b = new StringBuilder
    write(v, b, indent, ascii = ascii)
    b.toString

  private sealed trait Todo
  private final case class Value(v: Json, depth: Int) extends Todo
  private final case class Raw(s: String)             extends Todo
  private final case class Newline(depth: Int)        extends Todo

  // Handroll that writer! Have a stack.
  private def write(root: Json, b: StringBuilder, indent: Int, ascii: Boolean): Unit =
    // The work list is a stack with its head taken first, and containers push their children ahead
    // of the rest, so output comes out depth first and deep nesting does not deepen the call
    // stack.
    var todo = List[Todo](Value(root, 0))
    while todo.nonEmpty do
      val head = todo.head; todo = todo.tail
      head match
        case Raw(s)         => b.append(s)
        case Newline(depth) => if indent >= 0 then { b.append('\n'); for _ <- 0 until (indent * depth) do b.append(' ') }
        case Value(v, d)    =>
          v match
            case Json.Null      => b.append("null")
            case Json.Bool(v)   => b.append(if v then "true" else "false")
            // toPlainString avoids exponent notation, so a value stored as 1E+3 prints as 1000.
            case Json.Num(v)    => b.append(v.bigDecimal.toPlainString) // damned scientifc notation
            case Json.Str(v)    => quote(v, b, ascii)
            // Empty arrays skip the Newline items, so pretty output keeps them as [] on one line.
            case Json.Arr(Seq()) => b.append("[]")
            case Json.Arr(vs)   =>
              b.append('[')
              // For Arr(1, 2) at depth 0 this gives Newline(1), Value(1), Raw(","), Newline(1),
              // Value(2), and the closing Newline(0) and Raw("]") follow; with indent 2 that
              // prints "[", "  1,", "  2", "]" on four lines.
              val inner: List[Todo] = vs.iterator.zipWithIndex
                .flatMap((x, i) => (if i > 0 then List(Raw(",")) else Nil) ++ List(Newline(d + 1), Value(x, d + 1)))
                .toList
              todo = inner ++ List(Newline(d), Raw("]")) ++ todo
            case Json.Obj(Seq()) => b.append("{}")
            case Json.Obj(kvs)  =>
              b.append('{')
              // The space after the colon appears only in pretty output.
              val sep               = if indent >= 0 then ": " else ":"
              val inner: List[Todo] = kvs.iterator.zipWithIndex
                .flatMap { case ((k, v), i) =>
                  // The key is quoted right away because it is plain text and needs no further
                  // stack items.
                  val key = new StringBuilder
                  quote(k, key, ascii)
                  (if i > 0 then List(Raw(",")) else Nil) ++ List(
                    Newline(d + 1),
                    Raw(key.toString + sep),
                    Value(v, d + 1)
                  )
                }
                .toList
              todo = inner ++ List(Newline(d), Raw("}")) ++ todo

  private def quote(s: String, b: StringBuilder, ascii: Boolean): Unit =
    b.append('"')
    s.foreach {
      case '\b'                        => b.append("\\b")
      case '\t'                        => b.append("\\t")
      case '\n'                        => b.append("\\n")
      case '\f'                        => b.append("\\f")
      case '\r'                        => b.append("\\r")
      case '"'                         => b.append("\\\"")
      case '\\'                        => b.append("\\\\")
      case c if c >= ' ' && !ascii     => b.append(c)
      case c if c >= ' ' && c <= '~'   => b.append(c)
      // Control characters below space without a short escape always end up here.
      case c                           => b.append("\\u%04x".format(c.toInt))
    }
    b.append('"')

  /**
   * Quotes without the ascii option, so non-ASCII text is copied unescaped.
   */
  def quote(s: String): String =
    val b = new StringBuilder()
    quote(s, b, false)
    b.toString

end Json
