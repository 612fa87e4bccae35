/*
 * Tests Shape, a description of a type that both decodes from JSON and encodes to it. The tests
 * use a record with constraints and optional fields, a tagged sum, and a recursive tree. They
 * check that decoding collects every problem with its path, export JSON Schema with $defs for
 * recursion, round-trip schemas as data, build loose and structural decoders at run time, and read
 * a record through the Fields effect from a document or from a list of answers.
 */
package okay.effects.shape

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.{!, +, Pure, run}
import okay.effects.json.{Descent, Json}
import Constraint.*

class ShapeTest:
  case class Person(name: String, age: Int, tags: List[String], nick: Option[String])
  /**
   * The field order must match the constructor and the tuple returned by the projection.
   */
  val person: Shape[Person] = Shape.record(
    Shape.field("name", Shape.text(MinLength(1))),
    Shape.field("age", Shape.int.check("not negative")(_ >= 0)),
    Shape.field("tags", Shape.text.many(max = Some(2))),
    Shape.field("nick", Shape.text.optional)
  )(Person.apply)(p => (p.name, p.age, p.tags, p.nick))

  sealed trait Pet
  case class Dog(name: String) extends Pet
  case class Fish(count: Int) extends Pet
  /**
   * Each sub has a tag plus a partial match that picks out its own case for encoding.
   */
  val pet: Shape[Pet] = Shape.sum(
    Shape.sub[Pet, Dog]("dog", Shape.record(Shape.field("name", Shape.text))(Dog.apply)(_.name)) { case d: Dog => Some(d); case _ => None },
    Shape.sub[Pet, Fish]("fish", Shape.int.map(Fish.apply)(_.count)) { case f: Fish => Some(f); case _ => None })

  case class Tree(v: Int, kids: List[Tree])
  /**
   * The lazy val lets the tree shape refer to itself inside its own definition.
   */
  lazy val tree: Shape[Tree] =
    Shape.record(Shape.field("v", Shape.int), Shape.field("kids", Shape.deferred("tree", tree).many()))(Tree.apply)(t => (t.v, t.kids))

  def json(s: String): Json = Descent.parse(s).toOption.get

  @Test def decodeAndEncodeShapes(): Unit =
    val ann = Person("Ann", 30, List("a"), None)
    // A missing optional nick decodes to None, and encoding writes it as null.
    assertEquals(Right(ann), person.decode(json("""{"name":"Ann","age":30,"tags":["a"]}""")))
    assertEquals(json("""{"name":"Ann","age":30,"tags":["a"],"nick":null}"""), person.encode(ann))
    val problems = person.decode(json("""{"name":"","age":-1,"tags":["a",2,"c"]}""")).swap.toOption.get
    // All problems are reported, not just the first. A list element's path ends with its index, as
    // in tags.1.
    assertEquals(Set("name: at least 1 characters", "age: not negative", "tags: at most 2 items", "tags.1: expected text, got a number"),
      problems.map(_.render).toSet)
    // Only the missing name is reported. The map discards the value so that only the Left is
    // compared.
    assertEquals(Left(List(Problem(List("name"), "required"))), person.decode(json("""{"age":1,"tags":[]}""")).map(_ => ()))
    // The tag goes under "type". A record sub's fields sit beside it, and any other sub sits under
    // "value".
    assertEquals(Right(Fish(3)), pet.decode(json("""{"type":"fish","value":3}""")))
    assertEquals(json("""{"type":"dog","name":"Rex"}"""), pet.encode(Dog("Rex")))
    assertEquals(Right(Dog("Rex")), pet.decode(pet.encode(Dog("Rex"))))
    // An unknown tag fails to decode.
    assertTrue(pet.decode(json("""{"type":"cat"}""")).isLeft)
    val t = Tree(1, List(Tree(2, Nil), Tree(3, List(Tree(4, Nil)))))
    assertEquals(Right(t), tree.decode(tree.encode(t)))

  @Test def schemasExportedCheckedAndRoundTripped(): Unit =
    val exported = JsonSchema.of(person.erased)
    // The optional nick is not listed as required.
    assertEquals(json("""["name","age","tags"]"""), exported("required"))
    assertEquals(json("""{"type":"string","minLength":1}"""), exported("properties")("name"))
    // The recursive field is exported as a $ref into $defs.
    assertEquals(Json.Str("#/$defs/tree"), JsonSchema.of(tree.erased)("properties")("kids")("items")("$ref"))
    // A schema from data, checked at run time.
    val schema = Schema.shape.decode(Schema.shape.encode(person.erased)).toOption.get
    assertEquals(person.erased, schema)
    val loose = Schema.loose(schema)
    val ok = json("""{"name":"Bo","age":2,"tags":[]}""")
    // A loose decoder built from the schema returns the JSON in normal form, with the absent nick
    // filled in as null.
    assertEquals(Right(json("""{"name":"Bo","age":2,"tags":[],"nick":null}""")), loose.decode(ok))
    // 2.5 is not an integer, so the problem's path is age.
    assertEquals(List("age"), loose.decode(json("""{"name":"Bo","age":2.5,"tags":[]}""")).swap.toOption.get.head.path)
    val recursive = Schema.structural(Schema.Ref("tree"), Map("tree" -> tree.erased))
    assertTrue(recursive.decode(json("""{"v":1,"kids":[{"v":2,"kids":[]}]}""")).isRight)
    // The path runs through the list index down to the bad value.
    assertEquals(List("kids", "0", "v"), recursive.decode(json("""{"v":1,"kids":[{"v":"x","kids":[]}]}""")).swap.toOption.get.head.path)

  @Test def readingThroughTheFieldsEffect(): Unit =
    type R[X] = (Pure + Fields)[X]
    val ann = Person("Ann", 30, Nil, None)
    // `fromJson` answers each read that the Fields effect asks for from the given document.
    assertEquals(Right(ann), run(fromJson(json("""{"name":"Ann","age":30,"tags":[]}"""))(read[Person, R](person))))
    val wrong = run(fromJson(json("""{"name":"Ann","age":"x","tags":[]}"""))(read[Person, R](person)))
    // The wrong age is reported by its path only.
    assertEquals(List("age"), wrong.swap.toOption.get.map(_.path.mkString(".")))
    // Presence of the record, then name, a bad age that is asked again, the list's presence and size, then nick absent.
    val answers = List(Json.Bool(true), Json.Str("Ann"), Json.Str("x"), Json.num(30), Json.Bool(true), Json.num(0), Json.Null)
    assertEquals(Right(ann), run(answering(answers)(read[Person, R](person))))
