package okay.guard.policy

import okay.proof.Json

/** The two vocabularies, meeting.
  *
  * [[okay.effects.json]] and [[okay.proof]] each define a `Json`; this converts between them.
  *
  * The conversion is a laying out, not an interpretation: a number keeps its plain decimal text, a tool's argument
  * keeps its shape.
  */
object Bridge:

  /** Into the policy's `Json`. */
  def toPolicy(j: okay.effects.json.Json): Json = j match
    case okay.effects.json.Json.Null     => Json.Null
    case okay.effects.json.Json.Bool(b)  => Json.Bool(b)
    // toPlainString avoids exponent notation: 1E+3 is laid out as 1000.
    case okay.effects.json.Json.Num(n)   => Json.Num(n.bigDecimal.toPlainString)
    case okay.effects.json.Json.Str(s)   => Json.Str(s)
    case okay.effects.json.Json.Arr(xs)  => Json.Arr(xs.toList.map(toPolicy))
    // Field order is kept, and so are any repeated keys.
    case okay.effects.json.Json.Obj(fs)  => Json.Obj(fs.toList.map((k, v) => k -> toPolicy(v)))

  /** The other direction, back into the guard's `Json`. */
  def toGuard(j: Json): okay.effects.json.Json = j match
    case Json.Null     => okay.effects.json.Json.Null
    case Json.Bool(b)  => okay.effects.json.Json.Bool(b)
    // BigDecimal(t) throws NumberFormatException if the text is not a decimal number.
    case Json.Num(t)   => okay.effects.json.Json.Num(BigDecimal(t))
    case Json.Str(s)   => okay.effects.json.Json.Str(s)
    case Json.Arr(xs)  => okay.effects.json.Json.Arr(xs.map(toGuard).toVector)
    case Json.Obj(fs)  => okay.effects.json.Json.Obj(fs.map((k, v) => k -> toGuard(v)).toVector)
