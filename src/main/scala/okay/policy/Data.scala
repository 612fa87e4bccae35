package okay.policy

/** A call's argument value, shaped like the argument's declared sort. */
enum Data:
  /** A leaf: a number, text, or an entity reference. */
  case Leaf(v: Value)

  /** A bool argument */
  case Bit(b: Boolean)

  /** A record value. */
  case Rec(fields: Map[String, Data])

  /** A list of values. */
  case Lst(items: List[Data])
