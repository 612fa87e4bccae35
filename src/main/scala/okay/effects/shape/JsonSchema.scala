/*
 * Translates a Schema tree into a JSON Schema document built from Json values. `of` renders the
 * root through `node` and, when definitions are given, attaches them under `$defs`, which is where
 * the `#/$defs/name` pointers that `Ref` renders point. `node` recurses over the Schema cases.
 * Records go through `record` and `property`, which decide `required` and attach each field's
 * title, description, default and `x-secret`. `add` appends keywords only to objects and returns
 * any other Json unchanged.
 */
package okay.effects.shape

import okay.effects.json.Json

object JsonSchema:

  private val Defs = "$defs"

  def of(s: Schema, defs: Map[String, Schema] = Map.empty): Json =
    // Each definition is rendered with `node` too. For example, defs Map("A" -> Bool) adds
    // `"$defs": {"A": {"type": "boolean"}}` after the root's own keywords.
    if defs.isEmpty then node(s)
    else
      val json = node(s)
      add(json, Defs -> Json.Obj(defs.iterator.map((n, d) => n -> node(d)).toVector))

  def node(s: Schema): Json = s match
    case Schema.Text(cs) =>
      add(Json.Obj.of("type" -> Json.Str("string")), cs.flatMap[(String, Json)](_ match
        case Constraint.MinLength(n)         => List("minLength" -> Json.num(n))
        case Constraint.MaxLength(n)         => List("maxLength" -> Json.num(n))
        // `pattern` is the machine form for tools; `x-hint` is the human form.
        case Constraint.Pattern(regex, hint) =>
          List("pattern" -> Json.Str(regex), "x-hint" -> Json.Str(hint))): _*)
    case Schema.Integer(cs)          => add(Json.Obj.of("type" -> Json.Str("integer")), numeric(cs): _*)
    case Schema.Number(cs)           => add(Json.Obj.of("type" -> Json.Str("number")), numeric(cs): _*)
    case Schema.Bool                 => Json.Obj.of("type" -> Json.Str("boolean"))
    case Schema.Date                 => Json.Obj.of("type" -> Json.Str("string"), "format" -> Json.Str("date"))
    case Schema.Choice(options)      =>
      Json.Obj.of("type" -> Json.Str("string"), "enum" -> Json.Arr(options.iterator.map(o => Json.Str(o): Json).toVector))
    // Optional widens the schema to also admit null.
    case Schema.Optional(of)         =>
      Json.Obj.of("anyOf" -> Json.Arr(Vector(node(of), Json.Obj.of("type" -> Json.Str("null")))))
    case Schema.Many(of, min, max)   =>
      add(Json.Obj.of("type" -> Json.Str("array"), "items" -> node(of)),
        (if min > 0 then List("minItems" -> Json.num(min)) else Nil) ++ max.map(m => "maxItems" -> Json.num(m)).toList*)
    case Schema.Record(fields)       => record(fields, Vector.empty)
    // `stripDescribed` looks through Described wrappers, so a described record still merges
    // `type`. The wrapper's title and description are passed to `record` and appended to the
    // merged object.
    case Schema.OneOf(cases)         =>
      // The `type` discriminator is injected into each case. A record-case merges `type` into its own
      // properties; any other case is wrapped with it.
      Json.Obj.of("oneOf" -> Json.Arr(cases.map { (name, cs) =>
        (stripDescribed(cs) match
          case Schema.Record(fields) => record(fields, Vector(Schema.Field("type", Schema.Choice(List(name)), None, None, false, None)), described(cs))
          case other                 =>
            Json.Obj.of("type" -> Json.Str("object"),
              "properties" -> Json.Obj.of("type" -> Json.Obj.of("const" -> Json.Str(name)), "value" -> node(cs)),
              "required" -> Json.Arr(Vector(Json.Str("type"), Json.Str("value"))))
        ): Json
      }))
    case Schema.Described(of, label, doc) =>
      // `title` is always written; `description` is written only when doc is present.
      add(node(of), ("title" -> Json.Str(label)) :: doc.map(d => "description" -> Json.Str(d)).toList*)
    case Schema.Ref(name)            => Json.Obj.of("$ref" -> Json.Str(s"#/$Defs/$name"))
    case Schema.Any                  => Json.Obj.empty

  // An object's `required` are its fields that neither carry a default nor are Optional.
  private def record(fields: Vector[Schema.Field], before: Vector[Schema.Field], words: List[(String, Json)] = Nil): Json =
    // The injected `before` fields come first, so a oneOf case lists `type` ahead of its own
    // properties.
    val all        = before ++ fields
    val properties = all.map(f => f.name -> property(f))
    // For example, fields a: Optional(Text), b: Integer with a default and c: Bool give `required:
    // ["c"]`. An empty list omits `required` entirely. The injected `type` field is never optional
    // and has no default, so it is always required.
    val required   = all.filterNot(f => isOptional(f.schema) || f.default.isDefined).map(f => Json.Str(f.name): Json)
    add(
      Json.Obj.of("type" -> Json.Str("object"), "properties" -> Json.Obj(properties)),
      (if required.isEmpty then Nil else List[(String, Json)]("required" -> Json.Arr(required))) ++ words*)

  private def property(f: Schema.Field): Json =
    // An Optional property is written as its inner schema; its optionality shows in `required`.
    val base = f.schema match
      // Only a bare Optional is unwrapped. Described(Optional(x)) goes through `node` and keeps
      // its `anyOf` with null.
      case Schema.Optional(of) => node(of)
      case other               => node(other)
    // Words drawn from the Field's own label, doc and default.
    val ops  = f.label.map(l => "title" -> Json.Str(l)).toList ++ f.doc.map(d => "description" -> Json.Str(d)).toList ++
               f.default.map(d => "default" -> d).toList
    // `x-secret` flags a secret Field.
    add(base, (ops ++ (if f.secret then List("x-secret" -> Json.Bool(true)) else Nil))*)

  private def numeric(cs: List[Constraint.OnNumber]): List[(String, Json)] = cs.map {
    case Constraint.Min(n) => "minimum" -> Json.Num(n)
    case Constraint.Max(n) => "maximum" -> Json.Num(n)
  }
  private def isOptional(s: Schema): Boolean = s match
    case Schema.Optional(_)         => true
    case Schema.Described(of, _, _) => isOptional(of)   // a Described wrapper, seen through
    case _                          => false
  /**
   * Removes every nested Described layer, so Described(Described(Record)) becomes the Record.
   */
  private def stripDescribed(s: Schema): Schema = s match
    case Schema.Described(of, _, _) => stripDescribed(of)
    case other                      => other
  /**
   * Reads only the outermost Described layer's label and doc.
   */
  private def described(s: Schema): List[(String, Json)] = s match
    case Schema.Described(_, label, doc) => ("title" -> Json.Str(label)) :: doc.map(d => "description" -> Json.Str(d)).toList
    case _                               => Nil
  /**
   * New pairs are appended after the existing ones, keeping their order.
   */
  private def add(v: Json, fields: (String, Json)*): Json =
    v match
      case Json.Obj(fs) => Json.Obj(fs ++ fields)
      case other        => other
