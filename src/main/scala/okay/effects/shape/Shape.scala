/*
 * Describes a value's JSON form once and uses that one description to decode JSON into a Scala
 * value, encode it back, erase it to a Schema, and fold it into any ShapeAlgebra. Leaf shapes
 * match a single JSON kind. Optional, Many, Record, OneOf, Mapped, Described, Loose and Deferred
 * wrap or combine other shapes and delegate to them. A Record keeps its fields as a FreeAp over
 * Field, so the same structure is read against an object, analyzed into schema fields, or hoisted
 * to change one field by name. Paths grow with the newest segment at the head and are reversed
 * only when a Problem is built.
 */
package okay.effects.shape
import okay.effects.algebra.FreeAp
import okay.effects.algebra.Validated
import okay.effects.algebra.~>
import okay.effects.algebra.Const
import okay.effects.json.Json
import okay.effects.json.Json.Arr
import okay.effects.json.Json.Num
import okay.effects.json.Json.Obj
import okay.effects.json.Json.Str

sealed trait Shape[P]:
  import Shape.{Described, Field, Many, Mapped, Optional, Record}
  /**
   * Decoding starts from the empty path. For the missing "name" field of a list's second item,
   * Many pushes "1" and Field pushes "name", giving List("name", "1"), which the Problem reports
   * as List("1", "name").
   */
  def decode(v: Json): Either[List[Problem], P] = decodeAt(v, Nil)

  /**
   * The path is held innermost-first. Implementations push their own segment before recursing and
   * reverse the path only when reporting a problem.
   */
  def decodeAt(v: Json, path: List[String]): Either[List[Problem], P]

  def encode(p: P): Json
  /**
   * Gives the shape as a Schema with the Scala type dropped. Record fields, case names and
   * constraints are carried over, but map, refine and check steps leave no trace.
   */
  def erased: Schema

  /**
   * A value is often mandatory - an error is the reasonable answer if it is not provided.
   *
   * Options are not mandatory: a `None` value can be supplied by the code even if the data lacks
   * the field. This is used if a field is absent
   */
  def absent: Option[P] = None

  /**
   * Wrapper shapes pass their inner shape's fold to the algebra, so the algebra builds results
   * bottom-up.
   */
  def fold[G[_]](using alg: ShapeAlgebra[G]): G[P]

  /**
   * Optional, Many, Record and OneOf answer false. Mapped, Described, Deferred and Loose report
   * what they wrap.
   */
  def isLeaf: Boolean = true

  // ---- building derived shapes

  /** A bijection can re-cast a shape as something else (eg, record to a class instance) */
  def map[B](to: P => B)(from: B => P): Shape[B] =
    // Reading through a map cannot fail, because `to` is wrapped in Right. Writing applies `from`
    // before the inner shape encodes.
    Mapped(this, p => Right(to(p)), from)

  /** Read or write a different type; reading may fail with a message. */
  def refine[B](to: P => Either[String, B], from: B => P): Shape[B] = Mapped(this, to, from)

  /**
   * The value passes through unchanged. When `ok` is false, reading fails with `message` at the
   * same path. Writing ignores the check.
   */
  def check(message: String)(ok: P => Boolean): Shape[P] =
    Mapped(this, p => Either.cond(ok(p), p, message), identity)

  def described(label: String, doc: Option[String] = None): Shape[P] = Described(this, label, doc)

  def optional: Shape[Option[P]] = Optional(this)

  /**
   * Only one length problem is reported: "at least" is checked before "at most".
   */
  def many(min: Int = 0, max: Option[Int] = None): Shape[List[P]] = Many(this, min, max)

  // ---- fix up fields specified before this point

  def field(name: String)(change: Field[_] => Field[_]): Shape[P] = this match
    // Looks through Mapped and Described and rebuilds them around the adjusted record, so a record
    // that was mapped to a class or described can still be changed. Any other shape, including
    // Optional and Deferred, throws.
    case r: Record[P @unchecked] => r.adjust(name, change)
    case Mapped(of, to, from)  => Mapped(of.field(name)(change), to, from)
    case Described(of, d, doc) => Described(of.field(name)(change), d, doc)
    // The message names the class of the erased schema, not of the shape.
    case other => throw IllegalArgumentException(s"no field '$name' to change: not a record but ${other.erased.getClass.getSimpleName}")

  /**
   * A must be the field's real value type. The cast is erased at runtime, so nothing is checked
   * here.
   */
  def fieldOf[A](name: String)(change: Field[A] => Field[A]): Shape[P] =
    field(name)(f => change(f.asInstanceOf[Field[A]]))

  /**
   * The JSON is decoded by the field's own shape while the shape is being built, so a default it
   * cannot read throws then, not when data is later read.
   */
  def defaulted(name: String, value: Json): Shape[P] =
    field(name)(f => Shape.defaultOf(f, value))

  /**
   * The label is always set. The doc is added only when one is given.
   */
  def labelled(name: String)(label: String, doc: Option[String] = None): Shape[P] =
    field(name) { f =>
      val l = f.labelled(label)
      doc.fold(l)(d => l.documented(d))
    }

  /**
   * Only the erased Schema.Field sees the flag. Decoding and the record's write function ignore
   * it.
   */
  def secret(name: String): Shape[P] = field(name)(_.asSecret)

object Shape extends RecordWords with ShapeDerivation:
  val ofString: Shape[String] = Text()
  val ofBigInt: Shape[BigInt] = Integer()
  val ofInt: Shape[Int] = int
  val ofLong: Shape[Long] = long
  val ofBigDecimal: Shape[BigDecimal] = Number()
  val ofDouble: Shape[Double] = Number().map(_.toDouble)((d: Double) => BigDecimal(d))
  val ofBoolean: Shape[Boolean] = Bool
  val ofDay: Shape[Day] = Date
  val ofJson: Shape[Json] = AnyValue
  /**
   * A record with no fields: it reads any JSON object as () and ignores its keys, and it writes
   * {}.
   */
  val unit: Shape[Unit] = Record[Unit](FreeAp.pure(()), _ => Vector.empty)
  val ofUnit: Shape[Unit] = unit
  def ofOption[A](using a: Shape[A]): Shape[Option[A]] = Optional(a)
  def ofList[A](using a: Shape[A]): Shape[List[A]] = Many(a)
  def ofVector[A](using a: Shape[A]): Shape[Vector[A]] = Many(a).map(_.toVector)(_.toList)

  /** Summons the given shape for `A`. */
  def of[A](using a: Shape[A]): Shape[A] = a

  /** A record over a list of fields, whose values are read and written as a list in field order. */
  def fields[P](fs: List[Field[?]], make: List[Any] => P, unmake: P => List[Any]): Shape[P] =
    // Each step appends one value to the list built so far. For fields a and b this yields
    // List(va, vb), which is field order.
    val free = fs.foldLeft(FreeAp.pure(Nil): FreeAp[Field, List[Any]]) { (acc, f) =>
      FreeAp.Ap(acc.map(vs => (v: Any) => vs :+ v), f.free.asInstanceOf[FreeAp[Field, Any]])
    }
    // `unmake` must return one value per field, in the same order. The zip stops at the shorter
    // side, so any extra fields or values are dropped from the output.
    Record(free.map(make), p => fs.iterator.zip(unmake(p).iterator).map { case (f, v) =>
      // Each value is written by the shape of the field at its position.
      f.name -> f.asInstanceOf[Field[Any]].shape.encode(v)
    }.toVector)

  /** Sets a field's default from JSON, which the field's own shape must be able to read. */
  def defaultOf(f: Field[?], value: Json): Field[?] =
    // The local generic method binds the field's unknown type, so that the decoded value fits
    // `copy(default = ...)`.
    def typed[A](fa: Field[A]): Field[A] = fa.shape.decode(value) match
      case Right(a) => fa.copy(default = Some(a))
      case Left(ps) => throw IllegalArgumentException(s"a default for '${fa.name}' that its shape does not read: ${Problem.render(ps)}")
    typed(f)

  /**
   * A field can hold a value, or it can be absent. If the data does not contain a value, the field falls back to the given
   * default value, or it checks for a default value on the shape (eg Option supplies a default value of `None`), or it fails.
   */
  final case class Field[A](name: String, shape: Shape[A], label: Option[String] = None, doc: Option[String] = None,
    secret: Boolean = false,
    default: Option[A] = None):
    /**
     * Lifting the field into FreeAp lets fields be combined applicatively into a record's reader.
     */
    def free: FreeAp[Field, A] = FreeAp.lift(this)
    def decodeAt(o: Json.Obj, path: List[String]): Either[List[Problem], A] =
      o.get(name) match
        case Some(v) => shape.decodeAt(v, name :: path)
        // When the key is missing, an explicit default wins, then the shape's own absent value
        // (Some(None) for Optional), and otherwise a "required" problem at this field's path. A
        // key present with null goes to the shape instead.
        case None    => default.orElse(shape.absent).toRight(List(Problem((name :: path).reverse, "required")))
    def erased: Schema.Field =
      // The default is stored as a value and is encoded back to JSON for the schema.
      Schema.Field(name, shape.erased, label, doc, secret, default.map(shape.encode))
    def labelled(l: String) = copy(label = Some(l))
    def documented(d: String) = copy(doc = Some(d))
    def asSecret = copy(secret = true)
    def withDefault(a: A) = copy(default = Some(a))

  object Field:
    /**
     * A constant interpreter: each field contributes exactly one Schema.Field, in the order that
     * analyze visits the fields.
     */
    val erasing: Const[Field, Vector[Schema.Field]] = new Const[Field, Vector[Schema.Field]]:
      def apply[A](f: Field[A]): Vector[Schema.Field] = Vector(f.erased)
    /**
     * Every field reads its own key from the same object, at the record's path. Each Either result
     * is turned into a Validated for foldMap.
     */
    def reading(o: Json.Obj, path: List[String]): Field ~> ([X] =>> Validated[List[Problem], X]) =
      new (Field ~> ([X] =>> Validated[List[Problem], X])):
        def apply[A](f: Field[A]): Validated[List[Problem], A] = Validated.fromEither(f.decodeAt(o, path))

  /**
   * One alternative of a OneOf, with its own value type B. `inject` turns a B into an A. `project`
   * gives Some only for values that belong to this case, so `write` gives None for values of other
   * cases.
   */
  sealed abstract class Case[A]:
    type B
    def name: String
    def shape: Shape[B]
    def inject: B => A
    def project: A => Option[B]
    final def write(a: A): Option[Json] = project(a).map(shape.encode)

  object Case:
    /**
     * The refined return type keeps B visible to callers that need it.
     */
    def apply[A, B0](name0: String, shape0: Shape[B0], inject0: B0 => A,
                     project0: A => Option[B0]): Case[A] { type B = B0 } =
      new Case[A]:
        type B = B0
        val name = name0
        val shape = shape0
        val inject = inject0
        val project = project0

  /** The Shape of a single value */
  final case class Text(constraints: List[Constraint.OnText] = Nil) extends Shape[String]:
    /**
     * Every constraint is checked, and every failure becomes its own problem at this path.
     */
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], String] = v match
      case Str(s) => constraints.flatMap(_.check(s)) match
        case Nil => Right(s)
        case ps  => Left(ps.map(Problem(path.reverse, _)))
      case other => expected("text", other, path)
    def encode(s: String): Json = Str(s)
    def erased: Schema = Schema.Text(constraints)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[String] = alg.text(constraints)
  final case class Integer(constraints: List[Constraint.OnNumber] = Nil) extends Shape[BigInt]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], BigInt] = v match
      case Num(n) =>
        // The value must be whole before any constraint runs: 2.0 reads as 2, while 2.5 fails.
        // Constraints see the BigDecimal.
        if n.isWhole then constraints.flatMap(_.check(n)) match
          case Nil => Right(n.toBigInt)
          case ps  => Left(ps.map(Problem(path.reverse, _)))
        else problem(path, "expected a whole number")
      case other => expected("a whole number", other, path)
    def encode(n: BigInt): Json = Num(BigDecimal(n))
    def erased: Schema = Schema.Integer(constraints)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[BigInt] = alg.integer(constraints)

  final case class Number(constraints: List[Constraint.OnNumber] = Nil) extends Shape[BigDecimal]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], BigDecimal] = v match
      case Num(n) => constraints.flatMap(_.check(n)) match
        case Nil => Right(n)
        case ps  => Left(ps.map(Problem(path.reverse, _)))
      case other => expected("a number", other, path)
    def encode(n: BigDecimal): Json = Num(n)
    def erased: Schema = Schema.Number(constraints)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[BigDecimal] = alg.number(constraints)

  case object Bool extends Shape[Boolean]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], Boolean] = v match
      // Only JSON booleans are accepted. Strings such as "true" are rejected.
      case Json.Bool(b) => Right(b)
      case other        => expected("yes or no", other, path)
    def encode(b: Boolean): Json = Json.Bool(b)
    def erased: Schema = Schema.Bool
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[Boolean] = alg.bool

  case object Date extends Shape[Day]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], Day] = v match
      // A parse failure message becomes the problem. Writing uses Day.toString, so a round trip
      // relies on parse reading that form.
      case Str(s) => Day.parse(s).left.map(m => List(Problem(path.reverse, m)))
      case other  => expected("a date", other, path)
    def encode(d: Day): Json = Str(d.toString)
    def erased: Schema = Schema.Date
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[Day] = alg.date

  /** eg an enumeration of string constants */
  final case class Choice[A](options: List[(String, A)]) extends Shape[A]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], A] = v match
      // The first option whose name equals the string exactly wins. Otherwise the problem lists
      // every name.
      case Str(s) => options.collectFirst {
        case (n, a) if n == s => a
      }.toRight(List(Problem(path.reverse, s"one of ${options.map(_._1).mkString(", ")}")))
      case other => expected(s"one of ${options.map(_._1).mkString(", ")}", other, path)
    /**
     * The backticks compare against `a` by equality, and the first match gives the name. A value
     * with no option is written as its toString.
     */
    def encode(a: A): Json = options.collectFirst {
      case (n, `a`) => Str(n)
    }.getOrElse(Str(a.toString))
    def erased: Schema = Schema.Choice(options.map(_._1))
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[A] = alg.choice(options)

  /** The data can hold a value, or it can be null/missing */
  final case class Optional[A](of: Shape[A]) extends Shape[Option[A]]:
    /**
     * JSON null reads as None. Any other value goes to the inner shape and is wrapped in Some. A
     * missing key is handled by Field through `absent`.
     */
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], Option[A]] = v match
      case Json.Null => Right(None)
      case other     => of.decodeAt(other, path).map(Some(_))
    def encode(a: Option[A]): Json = a.fold[Json](Json.Null)(of.encode)
    def erased: Schema = Schema.Optional(of.erased)
    /**
     * Lets a record field of this shape be left out of the data and read as None.
     */
    override def absent: Option[Option[A]] = Some(None)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[Option[A]] = alg.optional(this)(of.fold)
    override def isLeaf: Boolean = false

  /** A list of values, with optional bounds on its length */
  final case class Many[A](of: Shape[A], min: Int = 0, max: Option[Int] = None) extends Shape[List[A]]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], List[A]] = v match
      case Arr(items) =>
        // At most one length problem is recorded, at the list's own path.
        val size = if items.size < min then List(Problem(path.reverse, s"at least $min items"))
        else if max.exists(_ < items.size) then List(Problem(path.reverse, s"at most ${max.get} items"))
        else Nil
        // Every item is decoded even when the length is wrong, so all problems come back together.
        // For min 3, the text list [1] reports "at least 3 items" and a kind mismatch at item "0".
        val decoded = items.zipWithIndex.map((x, i) => of.decodeAt(x, i.toString :: path))
        val problems = size ++ decoded.collect {
          case Left(ps) => ps
        }.flatten
        if problems.isEmpty then Right(decoded.collect {
          case Right(a) => a
        }.toList)
        else Left(problems)
      case other => expected("a list", other, path)
    def encode(as: List[A]): Json = Arr(as.iterator.map(of.encode).toVector)
    def erased: Schema = Schema.Many(of.erased, min, max)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[List[A]] = alg.many(this)(of.fold)
    override def isLeaf: Boolean = false

  /** A record: its fields are read together, and a value is written through `write` */
  final case class Record[P](fields: FreeAp[Field, P], write: P => Vector[(String, Json)]) extends Shape[P]:
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], P] = v match
      // Only keys named by fields are read. Extra keys in the object are ignored.
      case o: Obj => fields.foldMap(Field.reading(o, path)).toEither
      case other  => expected("a record", other, path)
    /**
     * The output comes from `write` alone, not from the fields.
     */
    def encode(p: P): Json = Obj(write(p))
    def erased: Schema = Schema.Record(fields.analyze(Field.erasing))
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[P] = alg.record(this)
    override def isLeaf: Boolean = false

    def adjust(name: String, change: Field[_] => Field[_]): Record[P] =
      // Field names are collected first, so that an unknown name fails at once with the known
      // names listed.
      val names = fields.analyze(new Const[Field, Vector[String]]:
        def apply[A](f: Field[A]): Vector[String] = Vector(f.name))
      if !names.contains(name) then throw IllegalArgumentException(s"no field '$name' among ${names.mkString(", ")}")
      // The name is forced back after `change`, so a change cannot rename a field. Every field
      // with this name is changed. `write` is kept as it is, so encoding still follows its own
      // shapes.
      Record(fields.hoist(new (Field ~> Field):
        def apply[A](f: Field[A]): Field[A] =
          if f.name == name then change(f).asInstanceOf[Field[A]].copy(name = name) else f), write)

  /**
   * Tagged by a "type" key holding a case name. Case order matters when encoding.
   */
  final case class OneOf[A](cases: List[Case[A]]) extends Shape[A]:
    private def names = cases.map(_.name).mkString(", ")
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], A] = v match
      case o: Obj => o.get("type") match
        case Some(Json.Str(t)) => cases.find(_.name == t) match
            case Some(value) =>
              // When Schema.isRecord holds for the case's schema, its fields sit beside "type"
              // (e.g. {"type":"circle","r":1}), and "type" is removed before the body is read.
              // Otherwise the body sits under "value".
              if flat(value) then
                value.shape.decodeAt(o.without("type"), path).map(value.inject)
              else o.get("value") match
                // A missing "value" falls back to the case shape's absent value, so an optional
                // body may be left out.
                case None => value.shape.absent.map(value.inject).toRight(List(Problem(("value" :: path).reverse, "required")))
                case Some(x) =>
                  value.shape.decodeAt(x, "value" :: path).map(value.inject)
            // An unknown tag is reported at the "type" path. A non-string tag gets a kind mismatch
            // there. A missing tag is reported at the record's own path.
            case None => problem("type" :: path, s"one of $names")
        case Some(json) => expected(s"one of $names", json, "type" :: path)
        case None       => problem(path, s"a 'type' field naming one of $names")
      case other => expected("a record with a 'type'", other, path)

    /**
     * The first case whose `project` matches wins. If none matches, the result is Json.Null.
     */
    def encode(a: A): Json = cases.iterator.flatMap(c => c.write(a).map(v => (c, v))).nextOption() match
      case Some((c, body)) =>
        // A flat case whose body is an object gets "type" added to it. Any other body, flat or
        // not, is wrapped as "type" and "value".
        if flat(c) then body match
          case record: Json.Obj => ("type" -> Json.Str(c.name)) +: record
          case _                => Json.Obj.of("type" -> Json.Str(c.name), "value" -> body)
        else Json.Obj.of("type" -> Json.Str(c.name), "value" -> body)
      case None => Json.Null
    def erased: Schema = Schema.OneOf(cases.iterator.map(c => c.name -> c.shape.erased).toVector)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[A] = alg.sum(this)
    override def isLeaf: Boolean = false

    /** if the body of this option turns into a record, then the fields can be 'flattened' with the 'type' field */
    def flat(c: Case[A]): Boolean = Schema.isRecord(c.shape.erased)

  /** transform the value */
  final case class Mapped[A, B](of: Shape[A], to: A => Either[String, B], from: B => A) extends Shape[B]:
    /**
     * The inner shape reads first. A rejection from `to` becomes a problem at the same path.
     */
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], B] = of.decodeAt(v, path).flatMap(a => to(a).left.map(m => List(Problem(path.reverse, m))))
    def encode(b: B): Json = of.encode(from(b))
    def erased: Schema = of.erased
    /**
     * If `to` rejects the inner absent value, nothing falls back. A check rejecting None on an
     * optional field therefore makes a missing key "required".
     */
    override def absent: Option[B] = of.absent.flatMap(a => to(a).toOption)
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[B] = alg.mapped(this)(of.fold)
    override def isLeaf: Boolean = of.isLeaf

  /** This shape has a name for documentation purposes */
  final case class Described[A](of: Shape[A], label: String, doc: Option[String] = None) extends Shape[A]:
    /**
     * Reading and writing are unchanged. Only erased and fold carry the label.
     */
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], A] = of.decodeAt(v, path)
    def encode(a: A): Json = of.encode(a)
    def erased: Schema = Schema.Described(of.erased, label, doc)
    override def absent: Option[A] = of.absent
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[A] = alg.described(this)(of.fold)
    override def isLeaf: Boolean = of.isLeaf

  final case class Loose(schema: Schema, defs: Map[String, Schema] = Map.empty) extends Shape[Json]:
    /**
     * Built from the schema at most once, on first use. Reading, absence and folding go through
     * it, while writing passes the JSON through and erased returns the original schema.
     */
    lazy val structural = Schema.structural(schema, defs)
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], Json] = structural.decodeAt(v, path)
    def encode(v: Json): Json = v
    def erased: Schema = schema
    override def absent = structural.absent
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[Json] = structural.fold
    override def isLeaf: Boolean = structural.isLeaf

  /** If you don't mind what the value is (eg you're just going to re-submit it as-is) */
  case object AnyValue extends Shape[Json]:
    /**
     * Accepts every JSON value, null included.
     */
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], Json] = Right(v)
    def encode(v: Json): Json = v
    def erased: Schema = Schema.Any
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[Json] = alg.any

  /** A named shape that is built on first use, so shapes can refer to themselves */
  final case class Deferred[A](name: String, of: () => Shape[A]) extends Shape[A]:
    /**
     * `of` is called once, on first use, so a shape can refer to itself. Because erased returns
     * only a Ref and never forces `inner`, erasing never loops.
     */
    lazy val inner: Shape[A] = of()
    def decodeAt(v: Json, path: List[String]): Either[List[Problem], A] = inner.decodeAt(v, path)
    def encode(a: A): Json = inner.encode(a)
    def erased: Schema = Schema.Ref(name)
    override def absent: Option[A] = inner.absent
    def fold[G[_]](using alg: ShapeAlgebra[G]): G[A] = alg.deferred(name)(inner.fold)
    override def isLeaf: Boolean = inner.isLeaf

  /** Changes one named field of a record shape. */
  final class At[P, T](shape: Shape[P], name: String):
    def apply(change: Field[T] => Field[T]): Shape[P] = shape.fieldOf(name)(change)
    def labelled(label: String): Shape[P] = apply(_.labelled(label))
    def documented(doc: String): Shape[P] = apply(_.documented(doc))
    def secret: Shape[P] = apply(_.asSecret)
    def default(t: T): Shape[P] = apply(_.withDefault(t))
    /**
     * Wraps the field's shape in a check, so only reading is affected.
     */
    def check(message: String)(ok: T => Boolean): Shape[P] = apply(f => f.copy(shape = f.shape.check(message)(ok)))
    def shape(of: Shape[T]): Shape[P] = apply(_.copy(shape = of))

  def caseName(simpleName: String): String =
    // Puts a dash between a lowercase letter or digit and the capital after it, lowercases, then
    // drops a trailing "$". "CreditCard$" becomes "credit-card", and "URLPath" becomes "urlpath".
    simpleName.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase.stripSuffix("$")

  def problem[A](path: List[String], message: String): Either[List[Problem], A] =
    Left(List(Problem(path.reverse, message)))

  /**
   * The message names what was expected and the kind of JSON value actually found.
   */
  def expected[A](what: String, v: Json, path: List[String]): Either[List[Problem], A] = problem(path, s"expected $what, got ${Json.kind(v)}")

  def text: Shape[String] = Text()
  def text(constraints: Constraint.OnText*): Shape[String] = Text(constraints.toList)
  def integer(): Shape[BigInt] = Integer()
  def integer(constraints: Constraint.OnNumber*): Shape[BigInt] = Integer(constraints.toList)
  /**
   * Rejects any value outside Int's range, on either side, with the same message. Long below uses
   * Long's range.
   */
  def int: Shape[Int] = integer().refine(n => if n.isValidInt then Right(n.toInt) else Left("too large a number"), (i: Int) => BigInt(i))
  def long: Shape[Long] = integer().refine(n => if n.isValidLong then Right(n.toLong) else Left("too large a number"), (l: Long) => BigInt(l))
  def number: Shape[BigDecimal] = Number()
  def number(constraints: Constraint.OnNumber*): Shape[BigDecimal] = Number(constraints.toList)
  def bool: Shape[Boolean] = Bool
  def date: Shape[Day] = Date
  def any: Shape[Json] = AnyValue
  def choice[A](options: (String, A)*): Shape[A] = Choice(options.toList)
  def field[A](name: String, shape: Shape[A]): Field[A] = Field(name, shape)
  def sum[A](cases: Case[A]*): Shape[A] = OneOf(cases.toList)
  /**
   * `inject` is a plain upcast. The caller's `project` decides which values of A belong to this
   * case.
   */
  def sub[A, B <: A](name: String, shape: Shape[B])(project: A => Option[B]): Case[A] =
    Case(name, shape, (b: B) => b, project)
  /**
   * The by-name shape is held in a thunk and forced by Deferred only on first use.
   */
  def deferred[A](name: String, of: => Shape[A]): Shape[A] = Deferred(name, () => of)
  def loose(schema: Schema, defs: Map[String, Schema] = Map.empty): Shape[Json] = Loose(schema, defs)
