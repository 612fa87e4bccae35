/*
 * Defines a schema data type and three ways to interpret it. `structural` walks a schema and
 * builds a `Shape[Json]`, pairing each primitive shape with a forward map into `Json` and a
 * lenient reverse map that falls back to a fixed value on mismatched input. `loose` hands the
 * schema to `Shape.Loose`. `shape` is a self-describing `Shape[Schema]` whose nested positions go
 * through a deferred reference named "schema". `defs` registers the erased form of that grammar
 * under the same name, so a `Ref("schema")` resolves to the grammar itself.
 */
package okay.effects.shape

import okay.effects.algebra.FreeAp
import okay.effects.json.Json

// A runtime description of data shapes. `loose` and `structural` interpret a
// schema as a `Shape[Json]`; `shape` describes the schema's own JSON encoding.
sealed trait Schema

object Schema {

  // `Text`, `Integer` and `Number` carry their constraints inline.
  case class Text(constraints: List[Constraint.OnText])     extends Schema
  case class Integer(constraints: List[Constraint.OnNumber]) extends Schema
  case class Number(constraints: List[Constraint.OnNumber])  extends Schema
  case object Bool                                          extends Schema
  case object Date                                          extends Schema
  case class Choice(options: List[String])                  extends Schema
  case class Optional(of: Schema)                           extends Schema
  /**
   * In the JSON encoding `min` defaults to 0 and `max` may be absent; both values are passed
   * unchanged to `Shape.many` by `structural`.
   */
  case class Many(of: Schema, min: Int, max: Option[Int])   extends Schema
  case class Record(fields: Vector[Schema.Field])           extends Schema
  // `cases` keep their written order.
  case class OneOf(cases: Vector[(String, Schema)])         extends Schema
  // A label and optional doc attached to the enclosed schema.
  case class Described(of: Schema, label: String, doc: Option[String]) extends Schema

  // A named reference, resolved through the defs table.
  case class Ref(name: String)                              extends Schema
  // Any JSON value.
  case object Any                                           extends Schema

  // A record field: name, schema, optional label and doc, secret flag and default value.
  case class Field(name: String, schema: Schema, label: Option[String], doc: Option[String], secret: Boolean, default: Option[Json])

  // Whether the schema is a record, looking through `Described`.
  def isRecord(s: Schema): Boolean = s match {
    case Record(_)            => true
    // Nested wrappers are unwrapped recursively, so `Described(Described(Record(...)))` is true,
    // but a `Ref` is not resolved here, so a `Ref` naming a record yields false.
    case Described(of, _, _)  => isRecord(of)
    case _                    => false
  }

  // Whether the schema is optional, looking through `Described` and resolving
  // `Ref`s in `defs`.
  def isOptional(s: Schema, defs: Map[String, Schema]): Boolean = s match {
    case Optional(_)          => true
    case Described(of, _, _)  => isOptional(of, defs)
    // A name missing from `defs` gives `None`, and `exists` on `None` makes the result false.
    case Ref(name)            => defs.get(name).exists(isOptional(_, defs))
    case _                    => false
  }

  // Interprets the schema as a loose `Shape[Json]`.
  def loose(s: Schema, defs: Map[String, Schema] = Map.empty): Shape[Json] =
    Shape.Loose(s, defs)

  // Interprets the schema as a structural `Shape[Json]`; `defs` resolves `Ref`s.
  def structural(s: Schema, defs: Map[String, Schema] = Map.empty): Shape[Json] = {
    // Recursive worker that closes over `defs`, so every nested `Ref` is resolved against the same
    // table.
    def go(s0: Schema): Shape[Json] = s0 match {
      // Reading back accepts any JSON: a string gives its contents, and any other value gives its
      // printed form rather than failing.
      case Text(cs)                  => Shape.Text(cs).map(Json.Str(_))(_ match {
        case Json.Str(s) => s
        case other       => Json.print(other)
      })
      // The reverse map truncates fractions through `toBigInt`, so `Json.Num(2.7)` reads back as
      // 2, and any non-number reads back as 0.
      case Integer(cs)               => Shape.Integer(cs).map(n => Json.Num(BigDecimal(n)))(_ match {
        case Json.Num(n) => n.toBigInt
        case _           => BigInt(0)
      })
      case Number(cs)                => Shape.Number(cs).map(Json.Num(_))(_ match {
        case Json.Num(n) => n
        case _           => BigDecimal(0)
      })
      // A non-boolean value reads back as false.
      case Bool                      => Shape.Bool.map(Json.Bool(_))(_ match {
        case Json.Bool(b) => b
        case _            => false
      })
      case Date                      =>
        Shape.Date.map(d => Json.Str(d.toString))(_ match {
          // Dates are written with `toString`; a string that `Day.parse` rejects, or any
          // non-string, reads back as 1970-01-01.
          case Json.Str(s) => Day.parse(s).getOrElse(Day(1970, 1, 1))
          case _           => Day(1970, 1, 1)
        })
      // Each option string serves as both the case label and its JSON value.
      case Choice(options)           => Shape.Choice(options.map(s => (s, Json.Str(s))))
      // `None` is written as `Json.Null` and `Json.Null` reads back as `None`, so with
      // `Optional(Any)` a present null value also reads back as `None`.
      case Optional(of)              => go(of).optional.map(_.getOrElse(Json.Null))(_ match {
        case Json.Null => None
        case other     => Some(other)
      })
      // Sequences are written as a JSON array; a non-array value reads back as an empty list.
      case Many(of, min, max)        => go(of).many(min, max).map(xs => Json.Arr(xs.toVector))(_ match {
        case Json.Arr(xs) => xs.toList
        case _            => Nil
      })
      case Record(fs) =>
        // Folds the fields into a free applicative that appends one name/value pair per field in
        // declaration order; for fields a and b, `pure(Vector())` becomes `Ap(Ap(pure, a), b)` and
        // yields `Vector(a -> ja, b -> jb)`, which is wrapped in `Json.Obj`.
        val free = fs.foldLeft(FreeAp.pure[Shape.Field, Vector[(String, Json)]](Vector.empty)) { (acc, f) =>
          FreeAp.Ap(
            acc.map { (vec: Vector[(String, Json)]) =>
              (j: Json) => vec :+ (f.name -> j)
            },
            FreeAp.lift(Shape.Field(f.name, go(f.schema), f.label, f.doc, f.secret, f.default))
          )
        }
        // Reads back the declared fields present in the object.
        Shape.Record[Json](free.map(pairs => Json.Obj(pairs)),
          _ match
            case o: Json.Obj => fs.flatMap(f => o.get(f.name).map(f.name -> _))
            case _           => Vector.empty
        )
      // Each case becomes a `Shape.Case` with a writer and a reader; the reader returns `None`
      // unless the `type` entry equals the case name, so at most one case claims a given object.
      case OneOf(cs) =>
        // Record cases carry the `type` tag inline; others wrap the value under `value`.
        Shape.OneOf(cs.toList.map { (name, cs) =>
          // Flatness comes from `isRecord`, which does not resolve `Ref`s. For example, case
          // "circle" with a record schema writes `{"type":"circle", ...fields}` and reads back the
          // object with `type` removed, while case "n" with an integer writes
          // `{"type":"n","value":5}` and reads back the `value` entry, using null if it is absent.
          val flat = isRecord(cs)
          Shape.Case(name, go(cs),
            (product: Json) =>
              if flat then product match
                case o: Json.Obj => ("type" -> Json.Str(name)) +: o
                case other       => other
              else Json.Obj.of("type" -> Json.Str(name), "value" -> product),
            (raw: Json) => raw match
              case o: Json.Obj =>
                if o.get("type") == Some(Json.Str(name)) then
                  Some(if flat then o.without("type") else o.get("value").getOrElse(Json.Null))
                else None
              case _ => None
          )
        })
      // Attaches the label and doc to the inner shape without changing the data it reads or
      // writes.
      case Described(of, label, doc) => go(of).described(label, doc)
      case Ref(name) =>
        defs.get(name) match
          // The name is passed to `Shape.deferred` along with the resolved shape, which is how
          // recursive definitions such as the "schema" entry of `defs` are expressed.
          case Some(d) => Shape.deferred(name, go(d))
          // An unknown name still yields a shape, but its refinement rejects every value with an
          // "unknown schema" message, while writing passes values through unchanged.
          case None    => Shape.AnyValue.refine(_ => Left(s"unknown schema '$name'"), j => j)
      case Any => Shape.AnyValue
    }
    go(s)
  }

  // This ADT's own JSON encoding: a sum with one case per variant, where `ref`
  // lets the grammar refer to itself.
  lazy val shape: Shape[Schema] = {
    // Every nested schema position (`of`, `schema`) uses `ref` rather than `shape` directly, so
    // the grammar can describe schemas inside schemas under the name "schema".
    val ref: Shape[Schema] = Shape.deferred("schema", shape)

    // Constraint payloads, one case per constraint type.
    val onText: Shape[Constraint.OnText] =
      // Each constraint is a tagged case whose projection returns `Some` only for its own
      // constraint type, so `Shape.sum` can choose the case when writing.
      Shape.sum(
        Shape.sub("min-length", Shape.record(Shape.field("n", Shape.int))(Constraint.MinLength(_))(_.n)) {
          case m: Constraint.MinLength => Some(m)
          case _                       => None
        },
        Shape.sub("max-length", Shape.record(Shape.field("n", Shape.int))(Constraint.MaxLength(_))(_.n)) {
          case m: Constraint.MaxLength => Some(m)
          case _                       => None
        },
        Shape.sub("pattern",
          Shape.record(Shape.field("regex", Shape.text), Shape.field("hint", Shape.text))(Constraint.Pattern(_, _))(p => (p.regex, p.hint))
        ) {
          case p: Constraint.Pattern => Some(p)
          case _                     => None
        }
      )

    // Numeric bounds carry a single `n` field read with `Shape.number`.
    val onNumber: Shape[Constraint.OnNumber] =
      Shape.sum(
        Shape.sub("min", Shape.record(Shape.field("n", Shape.number))(Constraint.Min(_))(_.n)) {
          case m: Constraint.Min => Some(m)
          case _                 => None
        },
        Shape.sub("max", Shape.record(Shape.field("n", Shape.number))(Constraint.Max(_))(_.n)) {
          case m: Constraint.Max => Some(m)
          case _                 => None
        }
      )

    // Only `name` and `schema` must be present: `secret` defaults to false, and `label`, `doc` and
    // `default` may be absent.
    val fieldShape: Shape[Schema.Field] =
      Shape.record(
        Shape.field("name", Shape.text),
        Shape.field("schema", ref),
        Shape.field("label", Shape.text.optional),
        Shape.field("doc", Shape.text.optional),
        Shape.field("secret", Shape.bool).withDefault(false),
        Shape.field("default", Shape.any.optional)
      )(Schema.Field.apply)(f => (f.name, f.schema, f.label, f.doc, f.secret, f.default))

    // Top-level tags run from "text" to "any", one per `Schema` variant; note that `OneOf` is
    // encoded under the tag "sum".
    Shape.sum(
      Shape.sub("text",
        Shape.record(Shape.field("constraints", onText.many()).withDefault(Nil))(Text(_))(_.constraints)
      ) {
        case t: Text => Some(t)
        case _       => None
      },
      Shape.sub("integer",
        Shape.record(Shape.field("constraints", onNumber.many()).withDefault(Nil))(Integer(_))(_.constraints)
      ) {
        case t: Integer => Some(t)
        case _          => None
      },
      Shape.sub("number",
        Shape.record(Shape.field("constraints", onNumber.many()).withDefault(Nil))(Number(_))(_.constraints)
      ) {
        case t: Number => Some(t)
        case _         => None
      },
      Shape.sub("bool",    Shape.unit.map(_ => Bool)(_ => ())) {
        case Bool => Some(Bool)
        case _    => None
      },
      Shape.sub("date",    Shape.unit.map(_ => Date)(_ => ())) {
        case Date => Some(Date)
        case _    => None
      },
      Shape.sub("choice",
        Shape.record(Shape.field("options", Shape.text.many()))(Choice(_))(_.options)
      ) {
        case c: Choice => Some(c)
        case _         => None
      },
      Shape.sub("optional",
        Shape.record(Shape.field("of", ref))(Optional(_))(_.of)
      ) {
        case o: Optional => Some(o)
        case _           => None
      },
      Shape.sub("many",
        Shape.record(
          Shape.field("of", ref),
          Shape.field("min", Shape.int).withDefault(0),
          Shape.field("max", Shape.int.optional)
        )((of, min, max) => Many(of, min, max))(m => (m.of, m.min, m.max))
      ) {
        case m: Many => Some(m)
        case _       => None
      },
      Shape.sub("record",
        Shape.record(Shape.field("fields", fieldShape.many()))(fs => Record(fs.toVector))(r => r.fields.toList)
      ) {
        case r: Record => Some(r)
        case _         => None
      },
      Shape.sub("sum",
        Shape.record(
          Shape.field("cases", Shape.record(Shape.field("name", Shape.text), Shape.field("schema", ref))(
            (n: String, s: Schema) => (n, s))((c: (String, Schema)) => c).many())
        )(cs => OneOf(cs.toVector))(o => o.cases.toList)
      ) {
        case s: OneOf => Some(s)
        case _        => None
      },
      Shape.sub("described",
        Shape.record(Shape.field("of", ref), Shape.field("label", Shape.text), Shape.field("doc", Shape.text.optional))(
          (o: Schema, l: String, d: Option[String]) => Described(o, l, d))(
          (d: Described) => (d.of, d.label, d.doc)
        )
      ) {
        case d: Described => Some(d)
        case _            => None
      },
      Shape.sub("ref",
        Shape.record(Shape.field("name", Shape.text))(Ref(_))(_.name)
      ) {
        case r: Ref => Some(r)
        case _      => None
      },
      Shape.sub("any",     Shape.unit.map(_ => Any)(_ => ())) {
        case Any => Some(Any)
        case _   => None
      }
    )
  }

  // Defs table holding the grammar's own erased schema under "schema".
  lazy val defs: Map[String, Schema] = Map("schema" -> shape.erased)
}
