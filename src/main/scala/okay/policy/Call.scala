package okay.policy

import okay.proof.Json
import scala.collection.mutable.ListBuffer

/** A concrete call: a tool, our trusted caller, and the arguments supplied. */
case class Call(
    tool: String,
    caller: Value,
    args: Map[String, Data]
):
  /** The typed environment a policy for this call is checked under. */
  def env: Map[String, Value] = Map(
    "caller" -> caller,
    "tool" -> Value.T(tool),
    "call" -> Call.self
  )

object Call:
  /** The `call` trusted record's entity, whose fields are the supplied args. */
  val self: Value = Value.E(Types.callType, "call")

  /** Convenience constructor for the common case of scalar/entity args, each
    * already a single trusted value.
    */
  def flat(tool: String, caller: Value, args: Map[String, Value]): Call =
    Call(tool, caller, args.map { case (k, v) => k -> Data.Leaf(v) })

  /** The answers one call supplies, each list argument's elements, and why
    * any argument is malformed or missing.
    */
  case class Facts(
      facts: Map[FactRef, Answer],
      lists: Map[FactRef, List[Value]],
      malformed: List[String]
  )

  /** The fact answers one call supplies: a bool or scalar field directly, and
    * a record's fields under dotted names. A list field contributes its count
    * and a membership fact per element, and its elements are recorded so the
    * order step can range over them. An argument the sort doesn't allow, or
    * one required but absent, is a `bad` to refuse the call with.
    */
  def facts(checked: Checked, call: Call): Facts =
    val out = scala.collection.mutable.Map.empty[FactRef, Answer]
    val lists = scala.collection.mutable.Map.empty[FactRef, List[Value]]
    val bad = ListBuffer.empty[String]
    def fieldFacts(
        of: List[Field],
        supplied: Map[String, Data],
        prefix: String,
        base: Value,
        where: String
    ): Unit =
      of.foreach: f =>
        val name =
          // A top-level param gets "arg:amount"; a nested field gets "arg:payee.bank".
          if prefix.endsWith(":") then s"$prefix${f.name}" else s"$prefix.${f.name}"
        // A declared `field?`'s presence is a fact of its own (a `has:`
        // fact), distinct from its value facts.
        if f.optional then out(FactRef(s"has:$name", List(base))) = Answer.Holds(supplied.contains(f.name))
        supplied.get(f.name) match
          case None if f.optional => () // just its absence fact above
          case None               => bad += s"$where's ${f.name} is missing"
          case Some(d)            => oneFact(f.sort, d, name, base, s"$where.${f.name}")
    def oneFact(s: Sort, d: Data, name: String, base: Value, where: String): Unit = (s, d) match
      case (Sort.Rec(r), Data.Rec(fs)) => fieldFacts(checked.records(r), fs, name, base, where)
      case (Sort.ListOf(el), Data.Lst(items)) =>
        // Each element grounds its own facts under a synthetic entity base;
        // the list records the elements that fit the element sort.
        val ref = FactRef(name, List(base))
        // The count is a fact about the list (how many elements it has),
        // distinct from membership.
        out(FactRef(s"$name#count", List(base))) = Answer.Is(Value.I(items.size))
        val elems = items.zipWithIndex.flatMap { case (item, i) =>
          val memberOpt: Option[Value] = el match
            case Sort.Rec(r) =>
              // The list name and index keep each element's entity distinct across lists and
              // positions.
              val v = Value.E(r, s"#$name#$i")
              item match
                case Data.Rec(fs) =>
                  // Element fields are named under the record name r, not the list name, with the
                  // synthetic entity as base, e.g. "Item.price" about E(Item, "#arg:items#0").
                  fieldFacts(checked.records(r), fs, r, v, s"$where[$i]"); Some(v)
                case _ => bad += s"$where[$i] is not a $r"; None
            case s =>
              item match
                case Data.Leaf(v) if fits(s, v) => Some(v)
                case _ => bad += s"$where[$i] is not a $s"; None
          memberOpt.foreach(v => out(FactRef(name, List(base, v))) = Answer.Holds(true))
          memberOpt
        }
        // Duplicates are dropped here, so the order step ranges over each value once.
        lists(ref) = elems.distinct
      case (Sort.Bool, Data.Bit(b))      => out(FactRef(name, List(base))) = Answer.Holds(b)
      case (s, Data.Leaf(v)) if fits(s, v) => out(FactRef(name, List(base))) = Answer.Is(v)
      case _ => bad += s"$where is not a $s"
    // An undeclared tool yields no facts and no malformed entries.
    checked.calls.get(call.tool).foreach: sig =>
      fieldFacts(sig.params, call.args, "arg:", self, call.tool)
    Facts(out.toMap, lists.toMap, bad.toList)

  /** Whether a scalar value fits its declared sort. */
  private def fits(s: Sort, v: Value): Boolean = (s, v) match
    case (Sort.Int, Value.I(_))                => true
    case (Sort.Dec, Value.D(_))                => true
    case (Sort.Text, Value.T(_))               => true
    case (Sort.Entity(t), Value.E(u, _))       => t == u
    case _                                     => false

  /** Decode a trusted caller's JSON arguments, shaped by the tool's signature
    * (nested records and lists worked out). Null and undeclared fields are
    * dropped.
    */
  def fromJson(checked: Checked, tool: String, caller: Value, args: Json): Call =
    // One argument value, typed by its declared sort; a value that doesn't
    // fit becomes a one-element list of its rendering.
    def data(s: Sort, j: Json): Data = (s, j) match
      // Only digits and '-' count as an Int, so "1.5" or "1e3" fall through to the rendered-text
      // case below.
      case (Sort.Int, Json.Num(t)) if t.forall(c => c.isDigit || c == '-') => Data.Leaf(Value.I(BigInt(t)))
      case (Sort.Dec, Json.Num(t))                                         => Data.Leaf(Value.D(BigDecimal(t)))
      case (Sort.Dec, Json.Str(t)) if scala.util.Try(BigDecimal(t)).isSuccess => Data.Leaf(Value.D(BigDecimal(t)))
      case (Sort.Text, Json.Str(t)) => Data.Leaf(Value.T(t))
      case (Sort.Bool, Json.Bool(b)) => Data.Bit(b)
      case (Sort.Entity(e), Json.Str(t)) => Data.Leaf(Value.E(e, t))
      // A numeric id keeps its JSON text as the entity id.
      case (Sort.Entity(e), Json.Num(t)) => Data.Leaf(Value.E(e, t))
      case (Sort.ListOf(el), Json.Arr(xs)) => Data.Lst(xs.map(x => data(el, x)))
      case (Sort.Rec(r), Json.Obj(fs)) =>
        val of = checked.records(r)
        Data.Rec(fs.collect { case (k, v) if v != Json.Null && of.exists(_.name == k) => k -> data(of.find(_.name == k).get.sort, v) }.toMap)
      // For a scalar, bool or record sort this list never matches in oneFact, so the argument is
      // reported as malformed rather than silently dropped.
      case _ => Data.Lst(List(Data.Leaf(Value.T(j.render))))
    val params = checked.calls.get(tool).fold(Nil: List[Field])(_.params)
    val fields = args match
      // A non-object payload gives no arguments, so facts then reports every required param as
      // missing.
      case Json.Obj(fs) => fs.collect { case (k, v) if v != Json.Null && params.exists(_.name == k) => k -> data(params.find(_.name == k).get.sort, v) }.toMap
      case _ => Map.empty[String, Data]
    Call(tool, caller, fields)
