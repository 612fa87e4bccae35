/*
 * Translates a provider-neutral ModelRequest into an HTTP call in one of two wire dialects, and
 * folds the HTTP reply back into a ModelReply. The provider name picks the dialect: anthropic and
 * rozum use the messages format, and every other name uses the chat-completions format. So request
 * and reply must be given the same provider for the shapes to match. The maps give each provider
 * its key variable, default base URL and default model. The private field helpers read JSON
 * leniently: a missing key or a wrong type becomes None, and the caller falls back to a default.
 */
package okay.guard

import okay.effects.json.{Descent, Json}

object Providers {

  // anthropic and rozum talk the messages api; everyone else the chat-completions one.

  /** name → env var holding its key; absent = no key needed. */
  val keys: Map[String, String] = Map(
    "anthropic"  -> "ANTHROPIC_API_KEY",
    "openai"     -> "OPENAI_API_KEY",
    "openrouter" -> "OPENROUTER_API_KEY"
  )

  /**
   * Bases carry no trailing slash, because request appends "/v1/messages" or
   * "/v1/chat/completions" directly; openrouter's path prefix therefore sits before "/v1".
   */
  val bases: Map[String, String] = Map(
    "anthropic"  -> "https://api.anthropic.com",
    "openai"     -> "https://api.openai.com",
    "openrouter" -> "https://openrouter.ai/api",
    "rozum"      -> "http://127.0.0.1:8089"
  )

  val models: Map[String, String] = Map(
    "anthropic"  -> "claude-sonnet-5-5",
    "openai"     -> "gpt-5",
    "openrouter" -> "anthropic/claude-sonnet-5-5",
    "rozum"      -> "claude-rozum-mlx-community-Qwen3-5-4B-MLX-4bit"
  )

  val names: List[String] = List("anthropic", "openai", "openrouter", "rozum")

  /** Rozum speaks the Anthropic dialect, so it takes the anthropic path. */
  private def anthropicDialect(provider: String) = provider == "anthropic" || provider == "rozum"

  /** Environment variable overriding a provider's base URL. */
  def baseVariable(provider: String): String = s"${provider.toUpperCase}_BASE_URL"

  /**
   * The body stays as Json; printing it and sending the call are left to the caller.
   */
  final case class HttpCall(url: String, headers: List[(String, String)], body: Json)

  /** Translate a canonical request into one provider's wire format. `key` is
    * the bearer, empty when none was configured. */
  def request(r: ModelRequest, base: String, key: String): HttpCall = {
    val p = r.spec.provider
    // The messages path always sends a non-empty x-api-key, using "local" when no key is
    // configured (rozum has no entry in keys). The chat-completions path passes an empty key
    // through as-is.
    if (anthropicDialect(p)) anthropic(r, base, if (key.isEmpty) "local" else key)
    else openai(r, base, key)
  }

  /** Fold a provider reply into the canonical one, or say what was wrong with it. */
  def reply(provider: String, status: Int, body: String): Either[String, ModelReply] =
    // Parsing comes before the status check, so an error status with a non-JSON body is reported
    // as "not JSON" with the first 200 characters. For example, a 502 HTML page becomes "openai
    // answered 502, not JSON: <html…".
    Descent.parse(body).left.map(_ => s"$provider answered $status, not JSON: ${body.take(200)}").flatMap { j =>
      if (status < 200 || status > 299)
        // Any status outside 200..299 is an error. The message comes from error.message, else the
        // printed error value, else the first 300 characters of the body.
        Left(s"$provider answered $status: ${problem(j).getOrElse(body.take(300))}")
      else if (anthropicDialect(provider)) fromAnthropic(j)
      else fromOpenai(j)
    }

  private def problem(j: Json): Option[String] =
    // {"error":{"message":"bad"}} yields "bad", while {"error":"x"} yields the printed "\"x\"",
    // because strField on a non-object gives None.
    field(j, "error").flatMap(e => strField(e, "message").orElse(Some(Json.print(e))))

  // ---- Anthropic messages ----

  private def anthropic(r: ModelRequest, base: String, key: String): HttpCall = {
    // Each Msg becomes exactly one message; tool results go back under the user role as
    // tool_result blocks.
    val messages = r.messages.map {
      case Msg.User(text) =>
        Json.obj("role" -> Json.Str("user"), "content" -> Json.Str(text))
      case Msg.Assistant(text, uses) =>
        // The text block is added only when the text is non-empty, so an assistant turn with no
        // text and no uses sends an empty content array.
        val blocks =
          (if (text.nonEmpty) Vector(Json.obj("type" -> Json.Str("text"), "text" -> Json.Str(text))) else Vector()) ++
            uses.map(u =>
                Json.obj("type" -> Json.Str("tool_use"), "id" -> Json.Str(u.id),
                         "name" -> Json.Str(u.name), "input" -> u.arguments))
        Json.obj("role" -> Json.Str("assistant"), "content" -> Json.Arr(blocks))
      case Msg.Results(rs) =>
        Json.obj("role" -> Json.Str("user"), "content" -> Json.Arr(rs.toVector.map(t =>
            Json.obj("type" -> Json.Str("tool_result"), "tool_use_id" -> Json.Str(t.useId),
                     "content" -> Json.Str(t.text), "is_error" -> Json.Bool(t.isError)))))
    }
    val tools = r.tools.map(t =>
        Json.obj("name" -> Json.Str(t.name), "description" -> Json.Str(t.description), "input_schema" -> t.schema))
    // max_tokens is fixed at 4096, and the system and tools keys are left out when empty.
    val body = Json.Obj(Vector(
      "model" -> Json.Str(r.spec.model), "max_tokens" -> Json.num(4096)) ++
      (if (r.spec.instructions.nonEmpty) Vector("system" -> Json.Str(r.spec.instructions)) else Vector()) ++
      (if (tools.nonEmpty) Vector("tools" -> Json.Arr(tools.toVector)) else Vector()) ++
      Vector("messages" -> Json.Arr(messages)))
    HttpCall(s"$base/v1/messages",
             List("x-api-key" -> key, "anthropic-version" -> "2023-06-01",
                  "content-type" -> "application/json"),
             body)
  }

  private def fromAnthropic(j: Json): Either[String, ModelReply] = {
    // Only a missing or non-array content is an error; an empty array yields empty text and no
    // uses.
    val blocks = field(j, "content").collect { case Json.Arr(xs) => xs }.toRight("no content in the reply")
    blocks.map { bs =>
      // Text blocks are joined with newlines, so "a" and "b" give "a\nb"; blocks without a type
      // string are skipped.
      val text = bs.filter(b => strField(b,"type").contains("text")).flatMap(strField(_,"text")).mkString("\n")
      // A tool_use block missing its id or name gets "", and a missing input gets an empty object.
      val uses = bs.filter(b => strField(b,"type").contains("tool_use")).map(b =>
          ToolUse(strField(b,"id").getOrElse(""), strField(b,"name").getOrElse(""),
                  field(b,"input").getOrElse(Json.Obj.empty))).toList
      val usage = field(j, "usage")
      ModelReply(text, uses,
                 usage.flatMap(intField(_,"input_tokens")).getOrElse(0),
                 usage.flatMap(intField(_,"output_tokens")).getOrElse(0),
                 strField(j,"stop_reason").getOrElse(""))
    }
  }

  // ---- OpenAI chat completions ----

  private def openai(r: ModelRequest, base: String, key: String): HttpCall = {
    // This dialect takes instructions as a leading system message rather than a separate field.
    val system =
      if (r.spec.instructions.nonEmpty) Vector(Json.obj("role" -> Json.Str("system"), "content" -> Json.Str(r.spec.instructions)))
      else Vector()
    // flatMap is needed because one Results turn expands into one tool message per result.
    val messages = r.messages.flatMap {
      case Msg.User(text) => Vector(Json.obj("role" -> Json.Str("user"), "content" -> Json.Str(text)))
      case Msg.Assistant(text, uses) =>
        val calls = uses.toVector.map(u =>
            Json.obj("id" -> Json.Str(u.id), "type" -> Json.Str("function"),
                     "function" -> Json.obj("name" -> Json.Str(u.name), "arguments" -> Json.Str(Json.print(u.arguments)))))
        Vector(Json.Obj(Vector("role" -> Json.Str("assistant"),
                               "content" -> (if (text.isEmpty) Json.Null else Json.Str(text))) ++
          (if (calls.nonEmpty) Vector("tool_calls" -> Json.Arr(calls)) else Vector())))
      case Msg.Results(rs) => rs.toVector.map(t =>
          Json.obj("role" -> Json.Str("tool"), "tool_call_id" -> Json.Str(t.useId),
                   "content" -> Json.Str(if (t.isError) "error: " + t.text else t.text)))
    }
    val tools = r.tools.map(t =>
        Json.obj("type" -> Json.Str("function"),
                 "function" -> Json.obj("name" -> Json.Str(t.name), "description" -> Json.Str(t.description),
                                        "parameters" -> t.schema)))
    // No max_tokens is sent on this path, and the system message precedes the conversation.
    val body = Json.Obj(Vector(
      "model" -> Json.Str(r.spec.model),
      "messages" -> Json.Arr(system ++ messages)) ++
      (if (tools.nonEmpty) Vector("tools" -> Json.Arr(tools.toVector)) else Vector()))
    HttpCall(s"$base/v1/chat/completions",
             List("authorization" -> s"Bearer $key", "content-type" -> "application/json"),
             body)
  }

  private def fromOpenai(j: Json): Either[String, ModelReply] = {
    // Only the first choice is read; a missing or empty choices array fails the reply.
    val choice = field(j, "choices").collect { case Json.Arr(xs) if xs.nonEmpty => xs.head }
                   .toRight("no choice in the reply")
    choice.flatMap { c =>
      val m     = field(c, "message").getOrElse(Json.Obj.empty)
      val calls = field(m, "tool_calls").collect { case Json.Arr(xs) => xs }.getOrElse(Vector())
      // arguments are a string the model wrote; a malformed one fails the turn
      val uses = calls.toList.map { t =>
        val f = field(t, "function").getOrElse(Json.Obj.empty)
        // a is None when arguments is missing or not a string, Some(Left(raw)) when the text won't
        // parse, and Some(Right(json)) otherwise.
        val a = strField(f, "arguments").map(s => Descent.parse(s).left.map(_ => s))
        (t, f, a)
      }
      // The first unparsable arguments fail the whole reply. For example, "{oops" for grep gives
      // "the arguments for grep are not JSON: {oops"; a missing name shows "?".
      uses.collectFirst { case (t, f, Some(Left(a))) => s"the arguments for ${strField(f, "name").getOrElse("?")} are not JSON: $a" }
        .toLeft {
          val usage = field(j, "usage")
          ModelReply(strField(m, "content").getOrElse(""),
                     uses.map { case (t, f, a) =>
                       // Calls without arguments get an empty object as input.
                       ToolUse(strField(t, "id").getOrElse(""), strField(f, "name").getOrElse(""),
                               a.flatMap(_.toOption).getOrElse(Json.Obj.empty))
                     },
                     usage.flatMap(intField(_,"prompt_tokens")).getOrElse(0),
                     usage.flatMap(intField(_,"completion_tokens")).getOrElse(0),
                     strField(c,"finish_reason").getOrElse(""))
        }
    }
  }

  /**
   * Non-objects yield None, so chained lookups through arrays or strings return None instead of
   * failing.
   */
  private def field(j: Json, k: String): Option[Json] = j match {
    case o: Json.Obj => o.get(k); case _ => None
  }
  private def strField(j: Json, k: String): Option[String] = field(j, k).collect { case Json.Str(s) => s }
  private def intField(j: Json, k: String): Option[Int]    = field(j, k).collect { case Json.Num(n) => n.toInt }
}
