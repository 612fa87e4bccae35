package okay.policy

import scala.concurrent.{ ExecutionContext, Future }

import okay.proof.Json
import okay.scala3.std.*
import okay.scala3.*

import Json.*

/** a way to answer some of the policy's declared facts: the seam between policy and world, whether
  * an mcp tool, a database, or a remote service on the other end; `none` answers nothing */
trait Source:
  def ask(refs: List[FactRef]): Prog[Async, Map[FactRef, Answer]]

object Source:
  /**
   * Answers every request with an empty map.
   */
  val none: Source = _ => pure(Map.empty)

  /** a source from a plain future */
  def future(f: List[FactRef] => Future[Map[FactRef, Answer]]): Source = refs =>
    Async.fromFuture(f(refs))

  /** a source that answers one fact at a time, skipping the ones it does not know */
  def of(f: FactRef => Option[Answer]): Source = refs => pure(refs.flatMap(r => f(r).map(r -> _)).toMap)

  /** one source for each mcp tool bound by some fact's fetch, keyed `mcp:<tool>`. `invoke`
    * calls a tool with its arguments and returns the mcp result; the result is read from
    * `structuredContent`, else parsed from a text content block, then navigated by the
    * fetch's `at` path. failed calls and malformed results mean "no answer", not crashes */
  def mcp(checked: Checked, invoke: (String, Json) => Future[Json])(using ExecutionContext): Map[String, Source] =
    // Facts without a fetch add nothing. Facts that share a tool share one source.
    checked.facts.values
      .flatMap(sig => sig.fetch.map(f => (sig, f)))
      .groupBy(_._2.tool)
      .map: (tool, sigs) =>
        val source: Source = refs => Async.fromFuture(
          Future.traverse(refs) { r =>
            // A ref naming no fact bound to this tool stays unanswered.
            sigs.find(_._1.name == r.name) match
              case None => Future.successful(None)
              case Some((sig, f)) =>
                // The zip stops at the shorter list: params a, b with args (1) give only a -> 1.
                val env = f.params.zip(r.args).toMap
                // An argument whose expression yields no value is left out of the call.
                val args = f.args.flatMap((k, e) => Eval.value(e, env, Known(Map.empty, Map.empty)).map(v => k -> json(v)))
                invoke(tool, Json.Obj(args)).map: res =>
                  at(content(res), f.at).flatMap(answer(sig, _)).map(r -> _)
                .recover { case _ => None } // a failed call means no answer, not a crash
            }.map(_.flatten.toMap))
        s"mcp:$tool" -> source

  private def json(v: Value): Json = v match
    case Value.I(i)    => Num(i.toString)
    // Plain notation keeps exponents out of the JSON: 1E+3 is sent as 1000.
    case Value.D(d)    => Num(d.bigDecimal.toPlainString)
    case Value.T(t)    => Str(t)
    case Value.E(_, n) => Str(n)

  // the machine-readable view of an mcp tool result: structuredContent, else a
  // text content block's json, else the result as it stands
  private def content(res: Json): Json = res.get("structuredContent").getOrElse:
    res.get("content") match
      case Some(Arr(items)) =>
        items.flatMap(i => i.get("text")).collectFirst:
          // Only the first text block counts. Text that is not JSON is kept as a string.
          case Str(t) => Json.parse(t).getOrElse(Str(t))
        .getOrElse(res)
      case _ => res

  // a path: object keys, array indices spelled in decimal
  private def at(j: Json, path: List[String]): Option[Json] = path match
    case Nil => Some(j)
    // A numeric segment on an object is still a key: "0" looks up the key "0".
    case seg :: rest => (j, seg.toIntOption) match
      case (Arr(items), Some(i)) => items.lift(i).flatMap(at(_, rest))
      case (o: Obj, _) => o.get(seg).flatMap(at(_, rest))
      case _ => None

  // the result form dictates the decoding: a flag wants a json bool, a value
  // the declared sort - any other shape is no answer, as a ref left out
  private def answer(sig: FactSig, j: Json): Option[Answer] = (sig.result, j) match
    case (None, Bool(b)) => Some(Answer.Holds(b))
    // A fractional number fails the BigInt parse, so 1.5 is no answer for an Int fact.
    case (Some(Sort.Int), Num(t)) => scala.util.Try(BigInt(t)).toOption.map(i => Answer.Is(Value.I(i)))
    case (Some(Sort.Dec), Num(t)) => Some(Answer.Is(Value.D(BigDecimal(t))))
    // A decimal may also arrive as a numeric string.
    case (Some(Sort.Dec), Str(t)) => scala.util.Try(BigDecimal(t)).toOption.map(d => Answer.Is(Value.D(d)))
    case (Some(Sort.Text), Str(t)) => Some(Answer.Is(Value.T(t)))
    case (Some(Sort.Entity(s)), Str(t)) => Some(Answer.Is(Value.E(s, t)))
    case (Some(Sort.Entity(s)), Num(t)) => Some(Answer.Is(Value.E(s, t))) // ids come as numbers
    case _ => None
