/*
 * Describes one agent as its provider, model, instructions and step bound. It can be written to
 * Json and read back from Json, with checks on what is read.
 */
package okay.guard

import okay.effects.json.Json

/** An agent is (model + instructions) and the tools it may use. Swapping the model is changing
  * `provider` + `model`; nothing else changes.
  *
  * `maxSteps` bounds the loop.
  */
final case class AgentSpec(provider: String = "anthropic",
                           model: String = "claude-sonnet-5-5",
                           instructions: String = "You are a careful assistant. " +
                             "Use the tools to do the task; say plainly what you did.",
                           maxSteps: Int = 12):
  def json: Json =
    Json.obj("provider" -> Json.Str(provider), "model" -> Json.Str(model),
             "instructions" -> Json.Str(instructions), "maxSteps" -> Json.num(maxSteps))

object AgentSpec:
  def read(j: Json): Either[String, AgentSpec] = j match
    case o: Json.Obj =>
      // Only non-blank strings count, and they are trimmed; a missing, blank or non-string value
      // is treated as absent.
      def field(k: String) = o.get(k).collect { case Json.Str(v) if v.trim.nonEmpty => v.trim }
      for
        // An absent provider becomes anthropic, and an unknown one gives Left naming the known
        // providers.
        provider <- field("provider").fold[Either[String, String]](Right("anthropic")) { p =>
                     Option(p).filter(Providers.names.contains).toRight(s"a provider: ${Providers.names.mkString(", ")}")
                   }
        model = field("model").getOrElse(Providers.models(provider))
        // toInt truncates, so 3.7 reads as 3; a missing or non-number value gives 12.
        steps = o.get("maxSteps").collect { case Json.Num(n) => n.toInt }.getOrElse(12)
        _ <- Either.cond(steps >= 1 && steps <= 100, (), "steps from 1 to 100")
      yield AgentSpec(provider, model,
        o.get("instructions").collect { case Json.Str(v) => v }.getOrElse(""), steps)
    case _ => Left("an agent is an object")
