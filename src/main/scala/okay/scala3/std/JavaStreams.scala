package okay.scala3.std

import java.util.stream.{ BaseStream, StreamSupport }
import java.util.{ Spliterator, Spliterators }

import okay.scala3.*

object JavaStreams:

  /**
   * Converts a Java stream to an Okay stream. The Java stream is closed when the stream is released.
   * `js` is taken by name so it is not run when constructing the stream.
   */
  def from[O, R[_]](js: => BaseStream[O, _], chunk: Int = Stream.chunkSize): Stream[O, R] =
    Stream
      .bracket(defer(pure(js)))(s => s.close())(opened => fromIterator(opened.iterator, chunk))

  /**
   * Converts a Java iterator to an Okay stream. `it` is taken by name so it is not run when constructing
   * the stream.
   */
  def fromIterator[O, R[_]](it: => java.util.Iterator[O], chunk: Int = Stream.chunkSize): Stream[O, R] =
    Stream.fromIterator(new Iterator[O] {
      // Lazy so the by-name `it` runs once, on the first hasNext or next, not when this wrapper is
      // built; a plain val would run it at construction, a def on every call.
      private lazy val underlying = it
      override def hasNext: Boolean = underlying.hasNext
      override def next(): O = underlying.next()
    }, chunk)

  extension[O](s: Stream[O, Pure])
    /**
     * Converts a pure stream to a Java stream.
     */
    def toJavaStream: java.util.stream.Stream[O] =
      val it = Stream.iterator(s)
      // false makes the stream sequential. The iterator is closed only when the caller closes the
      // returned Java stream.
      StreamSupport
        .stream(Spliterators.spliteratorUnknownSize(javaOf(it), Spliterator.ORDERED), false)
        .onClose(() => it.close())

  extension[O](s: Stream[O, Pure])
    /**
     * Converts a pure stream to a Java iterator.
     */
    def javaIterator: java.util.Iterator[O] = javaOf(Stream.iterator(s))

  private def javaOf[O](it: Iterator[O]): java.util.Iterator[O] =
    new java.util.Iterator[O]:
      override def hasNext(): Boolean = it.hasNext
      override def next(): O = it.next()
