/*
 * Converts a pure Stream into a LazyList or an Iterator by running each pull through fx; the
 * iterator caches one pulled result so that hasNext and next share a single pull.
 */
package okay.effects.stream

import okay.effects.{Pure, Runner}

class StreamsRun[I <: Runner with Singleton, S <: Streams[I]](val streams: S):
  import streams.*

  val fx: streams.fx.type = streams.fx

  /**
   * The tail after #:: is evaluated only on demand, so each later pull runs only when its element
   * is reached.
   */
  def toLazyList[O](s: Stream[O, Pure]): LazyList[O] = fx.run(s.pull()).fold(LazyList.empty[O]) { (o, rest) =>
    o #:: toLazyList(rest)
  }

  def toIterator[O](s: Stream[O, Pure]): Iterator[O] = new Iterator[O]:
    var current: Stream[O, Pure] = s
    // Some(result) once the next pull has been run, None until then
    var ahead: Option[Option[O]] = None

    def look() = ahead match
      case Some(opt) => opt
      case None =>
        val opt = fx.run(current.pull()).fold[Option[O]]{ None } { (o, rest) =>
          current = rest
          Some(o)
        }
        ahead = Some(opt)
        opt

    override def hasNext: Boolean =
      look() != None

    override def next(): O =
      look() match
        case Some(o) =>
          // Clearing the cache makes the next look pull from current, which was already advanced
          // to rest.
          ahead = None
          o
        case None => Iterator.empty.next()

object StreamsRun:
  def apply()(implicit fx: Runner) = new StreamsRun[fx.type, Streams[fx.type]](new Streams[fx.type](using fx))
