/*
 * declares the Facts effect, whose one operation asks for a batch of fact refs at once, with two
 * handlers for it. `from` splits the distinct refs by the source their declaration names, asks
 * every group in parallel under a timeout, keeps only answers that pass `fits`, merges the groups
 * and resumes the program with the merged map. A failed or timed-out group, or a failed merge,
 * simply contributes an empty map. `known` answers from a fixed map instead, and `missing` checks
 * the source wiring.
 */
package okay.policy


import scala.concurrent.ExecutionContext
import scala.concurrent.ExecutionContext.parasitic
import scala.util.Success

import okay.scala3.std.*
import okay.scala3.std.Async.*
import okay.scala3.*


enum Facts[A]:
  /**
   * the answer maps each ref that got an answer to it; unanswered refs are absent.
   */
  case Ask(refs: List[FactRef]) extends Facts[Map[FactRef, Answer]]

object Facts:
  /**
   * an empty batch yields an empty map without performing the effect.
   */
  def ask[R[_]](refs: List[FactRef])(using In[Facts, R]): Prog[R, Map[FactRef, Answer]] =
    if refs.isEmpty then pure(Map.empty) else perform[Facts](Facts.Ask(refs))

  /** sources named by some fact but missing from the given set - a wiring check. */
  def missing(checked: Checked, registered: Set[String]): Set[String] =
    // facts declaring no source add nothing, so an empty result means every named source is
    // present.
    checked.facts.values.flatMap(_.source).toSet -- registered

  /**
   * refs whose fact names no source go to `local`; a named source absent from `sources` answers
   * nothing. Groups hold disjoint refs, so merging them never overwrites.
   */
  def from[R[_], Rest[_], A](
    checked: Checked,
    sources: Map[String, Source],
    local: Source = Source.none,
    timeoutMs: Long = 2000
  )(p: Prog[R, A])(using
    Place[Facts, R, Rest],
    Place[Async, Rest, ?],
    ExecutionContext
  ): Prog[Rest, A] = handle(p, Handler.general[Facts, Rest, A, A](pure):
    [B] => (op: Facts[B], k: B => A ! Rest) => op match
      case Facts.Ask(refs) =>
        val groups = refs.distinct.groupBy(r => checked.facts.get(r.name).flatMap(_.source)).toList
        def asked(source: Option[String], refs: List[FactRef]): Prog[Async, Map[FactRef, Answer]] = (source.fold[Option[Source]](Some(local))(sources.get) match
          case None      => pure(Map.empty)
          case Some(src) => Async.async[Map[FactRef, Answer], Async](cb =>
            Async.start(Async.timeout(timeoutMs)(defer(src.ask(refs))))
              .future.onComplete(_ match
                // keep only answers that name a requested ref and fit its declared
                // sort, so a source cannot steer the policy with facts the author
                // never declared or of the wrong kind
                case Success(Some(m)) => cb(Right(m.filter((r, a) => refs.contains(r) && fits(checked, r, a))))
                case _                => cb(Right(Map.empty)))(using parasitic)))
        val all = Async.parTraverse(groups)((source, rs) => asked(source, rs)).map(_.foldLeft(Map.empty[FactRef, Answer])(_ ++ _))
        Async.async[Map[FactRef, Answer], Rest](cb =>
          Async.start(all).future.onComplete(_ match
            case Success(m) => cb(Right(m))
            case _          => cb(Right(Map.empty)))(using parasitic)
        ).flatMap(k(_)))

  /** whether a source's answer has the form its fact declares. */
  def fits(checked: Checked, ref: FactRef, a: Answer): Boolean =
    (checked.facts.get(ref.name), a) match
      // a flag fact, with no declared result sort, accepts only a truth answer.
      case (Some(FactSig(_, _, None, _, _)), Answer.Holds(_))    => true
      case (Some(FactSig(_, _, Some(sort), _, _)), Answer.Is(v)) =>
        (sort, v) match
          case (Sort.Int, Value.I(_))          => true
          case (Sort.Dec, Value.D(_))          => true
          case (Sort.Text, Value.T(_))         => true
          // an entity value fits only when its type equals the declared entity type.
          case (Sort.Entity(t), Value.E(e, _)) => t == e
          case _                               => false
      // an undeclared fact or a truth/value mismatch is rejected.
      case _                                                     => false

  def known[R[_], Rest[_], A](known: Map[FactRef, Answer])(p: Prog[R, A])(using
    Place[Facts, R, Rest]
  ): Prog[Rest, A] = handle(p, Handler.tail[Facts, Rest, A, A](pure):
    [B] => (op: Facts[B]) => op match
      case Facts.Ask(refs) => refs.flatMap(r => known.get(r).map(r -> _)).toMap)
