/*
 * Reads an OpenAPI description whose Node schema refers to itself. The reference met inside Node
 * must stay a $ref, so reading ends. The test then builds a request through HttpAdapter: the name
 * argument fills the path template, and an array given as "body" is sent as that array, not
 * wrapped in an object.
 */
package okay.guard.http

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.effects.json.{Descent, Json}

class OpenApiTest:
  @Test def aTreeSchemaReadsAndAnArrayBodyGoesAsItself(): Unit =
    val spec = Descent.parse("""{"paths": {"/tree/{name}": {"post": {"operationId": "plant",
      "parameters": [{"name": "name", "in": "path"}],
      "requestBody": {"content": {"application/json": {"schema": {"type": "array", "items": {"$ref": "#/components/schemas/Node"}}}}}}}},
      "components": {"schemas": {"Node": {"type": "object", "properties": {"children": {"type": "array", "items": {"$ref": "#/components/schemas/Node"}}}}}}}""").toOption.get
    val api = OpenApi.read(spec).toOption.get
    // The tree's schema is read once; the reference met inside itself stays a reference.
    assertEquals(Some(Json.Str("#/components/schemas/Node")),
      api.routes.head.body.map(b => b("items")("properties")("children")("items")("$ref")))
    // "name" fills {name} in /tree/{name}, and "body" carries the request body, so the target is
    // /tree/oak and the body is [{}].
    val req = HttpAdapter("garden", api).request("plant", Json.obj("name" -> Json.Str("oak"), "body" -> Json.arr(Json.obj()))).get
    assertEquals(("/tree/oak", "[{}]"), (req.target, req.body))
