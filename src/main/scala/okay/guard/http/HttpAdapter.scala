/*
 * Translates between HTTP traffic and actions for one service, using its OpenAPI description.
 * Inbound, `action` routes the method and path to an operation, then merges typed path and query
 * values with the JSON body's fields into one arguments object. Outbound, `request` finds the
 * route by operation name, fills its path template and splits the arguments into query and body.
 * `invoke` prefixes `base`, hands the request to the injected `send` callback and turns the reply
 * into JSON or an error; the default `send` answers with an error at once.
 */
package okay.guard.http

import okay.effects.json.{ Descent, Json }
import okay.guard.{ Action, Adapter }
import scala.util.Try

/** The `Adapter` for a service described by its OpenAPI document: maps an inbound HTTP request onto
  * the action it means, and an invocation onto the outbound HTTP request that carries it.
  */
final class HttpAdapter(
  val service: String,
  val api: OpenApi,
  base: String = "",
  actorHeader: String = "x-okay-actor",
  send: HttpRequest => (Either[String, HttpResponse] => Unit) => Unit =
    _ => answer => answer(Left("no HTTP client"))) extends Adapter:

  def operations: Vector[Json] = api.operations

  def action(req: HttpRequest, id: Json): Action =
    val body: Option[Json] =
      // A blank body gives no fields, and a body that fails to parse is dropped rather than
      // failing the action.
      if req.body.trim.isEmpty then None
      else Descent.parse(req.body).toOption
    val (operation, fromPath, typed) = api.route(req.method, req.path) match
      case Some((r, params)) => (r.operation, params.toVector, r.params.map { case (n, _, s) => n -> s }.toMap)
      // An unrouted request gets an operation name such as "GET /pets/1" and no declared types, so
      // all its values stay strings.
      case None => (req.method.toUpperCase + " " + req.path, Vector.empty, Map.empty[String, Json])

    /** A path or query value as JSON, typed by its parameter's declared OpenAPI type. */
    def value(name: String, text: String): Json =
      typed.get(name).flatMap { case o: Json.Obj => o.get("type"); case _ => None } match
        case Some(Json.Str(t)) if t == "integer" || t == "number" =>
          // Numeric text that BigDecimal rejects, such as "abc" for an integer, stays a string,
          // while "12" becomes Num(12).
          Try(Json.Num(BigDecimal(text))).getOrElse(Json.Str(text))
        case Some(Json.Str("boolean")) if text == "true" || text == "false" => Json.Bool(text == "true")
        case _ => Json.Str(text)

    val params: Vector[(String, Json)] =
      (fromPath ++ req.query).map { case (n, v) => n -> value(n, v) }
    val fromBody: Vector[(String, Json)] = body match
      case Some(Json.Obj(fields)) => fields
      // A body that is not an object, such as an array, becomes a single argument named "body".
      case Some(other) => Vector("body" -> other)
      case None => Vector.empty
    val arguments = Json.Obj(params ++ fromBody)
    // A missing actor header gives an empty actor.
    Action(id, operation, arguments, service, req.header(actorHeader).getOrElse(""),
      Json.obj("method" -> Json.Str(req.method.toUpperCase), "path" -> Json.Str(req.path)))

  /** The outbound request for `operation` with `arguments`, if the API has a route for it. */
  def request(operation: String, arguments: Json): Option[HttpRequest] =
    def text(json: Json): String = json match
      case Json.Str(s) => s
      case other => Json.print(other)

    api.routes.find(_.operation == operation).map: r =>
      // Arguments that are not an object supply no path, query or body values.
      val args: Map[String, Json] = arguments match { case Json.Obj(fields) => fields.toMap; case _ => Map.empty }
      val path = r.template.map {
        case Seg.Lit(text) => text
        // A missing path argument leaves an empty segment, so template /pets/{id} without id
        // yields "/pets/".
        case Seg.Param(name) => Http.encode(args.get(name).map(text).getOrElse(""))
      }.mkString("/", "/", "")
      val queryNames = r.params.collect { case (name, "query", _) => name }.toSet
      // Strings go into the query raw and other JSON printed, e.g. limit=10.
      val query = args.collect { case (n, v) if queryNames(n) => Http.encode(n) + "=" + Http.encode(text(v)) }
      val bodyFields: Vector[(String, Json)] = arguments match {
        // Any argument named by any of the route's parameters is kept out of the body.
        case Json.Obj(fields) => fields.filterNot(kv => r.params.map(_._1).toSet(kv._1))
        case _ => Vector.empty
      }
      val body = bodyFields match
        // A body that Route.schema offers whole under "body" (no object's schema) goes as itself.
        case Vector(("body", b)) if r.body.exists {
            case o: Json.Obj => !(o.get("type").contains(Json.Str("object")) || o.has("properties"))
            case _ => true } => Json.print(b)
        case Vector() => ""
        case fields => Json.print(Json.Obj(fields))
      val headers: Map[String, String] = if body.isEmpty then Map.empty else Map("content-type" -> "application/json")
      HttpRequest(r.method, path + (if query.isEmpty then "" else query.mkString("?", "&", "")), headers, body)

  def invoke(service: String, operation: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit =
    request(operation, arguments) match
      case None => answer(Left(s"no operation $operation in $service's OpenAPI"))
      case Some(req) =>
        // `base` is prepended to the whole target, query string included.
        send(req.copy(target = base + req.target)) {
          case Left(e) => answer(Left(e))
          // A 2xx body that isn't JSON comes back as a string; other statuses report only the
          // code, e.g. "listPets: 404".
          case Right(r) if r.status / 100 == 2 => answer(Right(Descent.parse(r.body).toOption.getOrElse(Json.Str(r.body))))
          case Right(r) => answer(Left(s"$operation: ${r.status}"))
        }
