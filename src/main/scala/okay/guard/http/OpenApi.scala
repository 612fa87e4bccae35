/*
 * Reads an OpenAPI JSON document into a list of routes, finds the route for an incoming request's
 * method and path, and describes each route to an agent as a name plus an input schema.
 * `OpenApi.read` first expands local `$ref`s and then builds one `Route` per path and per method
 * key it recognises. `OpenApi.route` returns the first route whose method and path template fit,
 * together with the decoded path parameters. `operations` turns every route into its agent-facing
 * schema.
 */
package okay.guard.http

import okay.effects.json.Json
import java.net.{URLDecoder, URLEncoder}

/** A minimal HTTP request, as a transport hands it to the guard. */
final case class HttpRequest(
    method: String,
    target: String,
    headers: Map[String, String] = Map.empty,
    body: String = ""):
  /**
   * Everything after the first '?' is the query. For example, "/a?x=1&y" gives the query List(x ->
   * "1", y -> ""), and empty pairs such as those from "&&" are dropped.
   */
  def path: String = target.takeWhile(_ != '?')
  def query: List[(String, String)] =
    target.dropWhile(_ != '?').drop(1).split('&').toList.filter(_.nonEmpty).map: kv =>
      val (k, v) = kv.span(_ != '=')
      Http.decode(k) -> Http.decode(v.drop(1))
  /**
   * The name is lowercased before lookup, so a header is found only if its key is stored in
   * lowercase.
   */
  def header(name: String): Option[String] = headers.get(name.toLowerCase)

final case class HttpResponse(status: Int, headers: Map[String, String] = Map.empty, body: String = "")

object Http:
  def decode(s: String): String =
    // Malformed escapes leave the text unchanged instead of throwing. `URLDecoder` also turns '+'
    // into a space, in path segments too.
    try URLDecoder.decode(s, "UTF-8") catch case _: IllegalArgumentException => s
  def encode(s: String): String = URLEncoder.encode(s, "UTF-8")
  def json(status: Int, body: Json, headers: Map[String, String] = Map.empty): HttpResponse =
    // The content type is added after the caller's headers, so it replaces any caller value under
    // the same key.
    HttpResponse(status, headers + ("content-type" -> "application/json"), Json.print(body))

enum Seg:
  case Lit(text: String)
  case Param(name: String)

/** One operation, read from the spec: how to find it and what it asks of us. */
final case class Route(
    operation: String,
    method: String,
    template: List[Seg],
    params: Vector[(String, String, Json)], // name, "path" | "query", schema
    body: Option[Json]):

  /** Is this path this operation, and what did each parameter bind to? */
  def matching(path: String): Option[Map[String, String]] =
    // Empty segments are dropped, so "/a//b/" and "a/b" split alike. The segment count must equal
    // the template's.
    val parts = path.split('/').toList.filter(_.nonEmpty)
    if parts.length != template.length then None
    else
      // For example, the template [Lit users, Param id] with "/users/a%20b" gives Map(id -> "a
      // b"). Any differing literal turns the result into None.
      parts.zip(template).foldLeft(Option(Map.empty[String, String])):
        case (Some(map), (s, Seg.Lit(t))) => Option.when(s == t)(map)
        case (Some(map), (s, Seg.Param(n))) => Some(map + (n -> Http.decode(s)))
        case (None, _) => None

  /** The operation, described to an agent the way the spec describes it. */
  def schema: Json =
    // A body schema that is an object is flattened into top-level properties next to the
    // parameters, and a name found in both places is kept twice. Any other body schema sits under
    // "body".
    val fromParams = params.map { case (n, _, s) => n -> s }
    val fromBody = body match
      case Some(o: Json.Obj)
          if o.get("type").contains(Json.Str("object")) || o.has("properties") =>
        o.get("properties") match
          case Some(Json.Obj(fields)) => fields
          case _ => Vector.empty[(String, Json)]
      case Some(other) => Vector("body" -> other)
      case None => Vector.empty
    Json.obj(
      "name" -> Json.Str(operation),
      "inputSchema" -> Json.obj(
        "type" -> Json.Str("object"),
        "properties" -> Json.Obj(fromParams ++ fromBody)))

/** An OpenAPI document, read into the routes it declares. */
final class OpenApi(val routes: Vector[Route]):

  /**
   * Routes hold uppercase methods. The first match wins, in declaration order.
   */
  def route(method: String, path: String): Option[(Route, Map[String, String])] =
    routes.iterator
      .filter(_.method == method.toUpperCase)
      .flatMap(r => r.matching(path).map(r -> _))
      .nextOption()

  def operations: Vector[Json] = routes.map(_.schema)

object OpenApi:

  def read(spec: Json): Either[String, OpenApi] =
    // follows local "#/..." references against the document root
    def resolve(root: Json.Obj, j: Json, within: Set[String] = Set.empty): Json = j match
      case o: Json.Obj =>
        o.get("$ref") match
          // A local reference that does not resolve is left as the original `$ref` object, and so
          // is one met again inside itself, as a tree's schema is. Other references are walked
          // like ordinary objects.
          case Some(Json.Str(ref)) if ref.startsWith("#/") && !within(ref) =>
            // "#/components/schemas/Pet" walks root → components → schemas → Pet. The target is
            // then resolved with this ref added to `within`, which stops cycles.
            ref.drop(2).split('/').foldLeft(Option(root): Option[Json]):
                case (Some(x: Json.Obj), k) => x.get(k)
                case _ => None
              .map(resolve(root, _, within + ref)).getOrElse(j)
          case _ => Json.Obj(o.fields.map { case (k, v) => k -> resolve(root, v, within) })
      case Json.Arr(xs) => Json.Arr(xs.map(resolve(root, _, within)))
      case other => other
    spec match
      case root: Json.Obj =>
        root.get("paths") match
          case Some(paths: Json.Obj) =>
            // Route order follows the order of the paths and then `methods`, and that order
            // decides priority in `route`. Entries that are not objects are skipped.
            Right(OpenApi(paths.fields.flatMap:
              case (path, ops: Json.Obj) =>
                val shared = ops.get("parameters") match
                  case Some(Json.Arr(ps)) => ps
                  case _ => Vector.empty
                methods.flatMap: m =>
                  ops.get(m).collect:
                    case op: Json.Obj => route(path, m, op, shared, resolve(root, _))
              case _ => Nil))
          case _ => Left("an OpenAPI has `paths`")
      case _ => Left("an OpenAPI is an object")

  private val methods = List("get", "put", "post", "delete", "patch", "head", "options")

  private def route(path: String, method: String, op: Json.Obj, shared: Vector[Json],
                    resolve: Json => Json): Route =
    val template = path.split('/').toList.filter(_.nonEmpty).map: p =>
      // "{id}" becomes Param("id"), and any other segment is literal.
      if p.startsWith("{") && p.endsWith("}") then Seg.Param(p.drop(1).dropRight(1))
      else Seg.Lit(p)
    val ownParams = op.get("parameters") match
      case Some(Json.Arr(ps)) => ps
      case _ => Vector.empty
    // Shared path-level parameters come first. Only path and query parameters are kept, and a
    // missing schema defaults to string.
    val params: Vector[(String, String, Json)] = (shared ++ ownParams).map(resolve).collect {
      case p: Json.Obj =>
        (p.get("name"), p.get("in")) match
          case (Some(Json.Str(n)), Some(Json.Str(in))) if in == "path" || in == "query" =>
            Some((n, in, p.get("schema").getOrElse(Json.obj("type" -> Json.Str("string")))))
          case _ => None
    }.flatten
    // Only an application/json schema counts, so any other content type leaves the body as None.
    val body = op.get("requestBody").map(resolve).collect { case b: Json.Obj => b }
      .flatMap(_.get("content")).collect { case c: Json.Obj => c }
      .flatMap(_.get("application/json")).collect { case m: Json.Obj => m }
      .flatMap(_.get("schema"))
    val name = op.get("operationId") match
      case Some(Json.Str(id)) if id.nonEmpty => id
      // For example, get on "/pet-store/{id}" is named "get_pet_store_id".
      case _ => s"${method}_${template.map { case Seg.Lit(t) => t case Seg.Param(p) => p }.mkString("_").map(c => if c.isLetterOrDigit then c else '_')}"
    Route(name, method.toUpperCase, template, params, body)
