package okay.scala3.std

import java.util.concurrent.atomic.AtomicBoolean

import scala.collection.immutable.ArraySeq
import scala.concurrent.{ExecutionContext, Future}

import okay.scala3.*

type Chunk[+O] = ArraySeq[O]

object Chunk:
  def apply[O](os: O*): Chunk[O] = ArraySeq.untagged.from(os)
  def single[O](o: O): Chunk[O] = ArraySeq.untagged.fill(1)(o)
  def from[O](os: IterableOnce[O]) = ArraySeq.untagged.from(os)

enum Step[+O, R[_]]:
  case Done() extends Step[Nothing, R]
  case Emit(chunk: Chunk[O], rest: Stream[O, R])

/* `R` is the effect used by the Stream, and `pull` is the underlying representation of the Stream
 * as an effect producing `Step`s. We also keep track of how to `release` the stream early. */ 
final class Stream[+O, R[_]](val pull: Step[O, R] ! R, val release: () => Unit = Stream.nothing):
  import Stream.nothing
  import Step.*

  private def steps[B](f: Step[O, R] => Step[B, R]): Stream[B, R] = Stream(pull.map(f), release)

  def map[B](f: O => B): Stream[B, R] = mapChunks(_.map(f))

  def mapChunks[B](f: Chunk[O] => Chunk[B]): Stream[B, R] =
    Stream(loop(this)(s => s.pull.map {
      case Done() => Right(Done())
      case Emit(c, rest) => f(c) match
        // Skipping empty results keeps `c.head` and `c.last` usable downstream.
        case b if b.isEmpty => Left(rest)                   // don't emit empty chunks
        case bs => Right(Emit(bs, rest.mapChunks(f)))
    }), release)

  def evalMap[B](f: O => B ! R): Stream[B, R] =
    Stream(pull.flatMap {
      case Done() => pure(Done())
      case Emit(c, rest) => Stream.evalAt(c, 0, rest, f).pull
    }, release)

  def evalTap(f: O => Unit ! R): Stream[O, R] = evalMap(o => as(f(o))(o))

  def filter(p: O => Boolean): Stream[O, R] = mapChunks(_.filter(p))

  def collect[B](pf: PartialFunction[O, B]): Stream[B, R] = mapChunks(_.collect(pf))

  def take(n: Long): Stream[O, R] =
    // Nothing is emitted; the source is released as soon as this is pulled.
    if n <= 0 then Stream(defer{ release(); pure(Done()) }, release)
    else steps {
      case Done() => Done()
      case Emit(c, rest) =>
        // Here `n` is at most `c.size`, so `n.toInt` cannot overflow. `take(0)` releases the rest
        // when pulled.
        if c.size < n then Emit(c, rest.take(n - c.size))
        else Emit(c.take(n.toInt), rest.take(0))
    }

  def takeWhile(p: O => Boolean): Stream[O, R] =
    steps {
      case Done() => Done()
      case Emit(c, rest) =>
        val kept = c.takeWhile(p)
        if kept.size == c.size then Emit(c, rest.takeWhile(p))
        else
          // The rest will never be pulled, so it is released here.
          rest.release()
          if kept.isEmpty then Done()
          else Emit(kept, Stream.empty)
    }

  def drop(n: Long): Stream[O, R] =
    Stream(loop((n, this)) { (left, s) =>
      if left <= 0 then s.pull.map(Right(_))
      else s.pull.map {
        case Done() => Right(Done())
        case Emit(c, rest) =>
          // A chunk no larger than the count is dropped whole. Otherwise `left < c.size`, so
          // `left.toInt` fits.
          if c.size <= left then Left((left - c.size, rest))
          else Right(Emit(c.drop(left.toInt), rest))
      }
    }, release)

  def dropWhile(p: O => Boolean): Stream[O, R] =
    Stream(loop(this)(s => s.pull.map {
      case Done() => Right(Done())
      case Emit(c, rest) => c.dropWhile(p) match
        case left if left.isEmpty => Left(rest)             // keep dropping
        case left => Right(Emit(left, rest))
    }), release)

  /**
   * If pulling this side fails, `that` is released since it will not be pulled.
   */
  def interleave[O2 >: O](that: Stream[O2, R]): Stream[O2, R] = Stream(Stream.onAbort(pull)(that.release).flatMap {
    case Done() => that.pull
    // One element is taken, then roles swap; the rest of `c` is replayed one element per chunk.
    case Emit(c, rest) => pure(Emit(Chunk.single(c.head), that.interleave(Stream.from(c, 1, rest))))
  }, both(that))

  /**
   * `that` is by-name and is not released by this stream's release; `concat` takes it eagerly and
   * releases both.
   */
  def ++[O2 >: O](that: => Stream[O2, R]): Stream[O2, R] =
    Stream(pull.flatMap {
      case Done() => that.pull
      case Emit(c, rest) => pure(Emit(c, rest ++ that))
    }, release)

  private[std] def concat[O2 >: O](that: Stream[O2, R]): Stream[O2, R] =
    Stream(Stream.onAbort(pull)(that.release).flatMap {
      case Done() => that.pull
      case Emit(c, rest) => pure(Emit(c, rest.concat(that)))
    }, both(that))

  def flatMap[B](f: O => Stream[B, R]): Stream[B, R] =
    Stream(pull.flatMap {
      case Done() => pure(Done())
      case Emit(c, rest) => Stream.flatAt(c, 0, rest, f).pull
    }, release)

  def zip[B](that: Stream[B, R]): Stream[(O, B), R] =
    Stream(Stream.onAbort(pull)(that.release).flatMap {
      case Done() => that.release(); pure(Done())
      // If pulling `that` fails, `rest` of this side is released because it will never be pulled.
      case Emit(c, rest) => Stream.onAbort(that.pull)(rest.release).map {
        case Done() => rest.release(); Done()
        case Emit(d, more) =>
          val n = math.min(c.size, d.size)
          // The shorter chunk sets the pair count; the longer one's leftovers are pushed back.
          // With chunks of 5 and 3, three pairs are emitted and two elements of `c` carry over.
          Emit(c.zip(d), Stream.cons(c.drop(n), rest).zip(Stream.cons(d.drop(n), more)))
      }
    }, both(that))

  def zipWithIndex: Stream[(O, Long), R] =
    Stream(loop((0: Long, this)) { (i, s) => s.pull.map {
      case Done() => Right(Done())
      // Indices continue across chunks: after a first chunk of 3, the next starts at 3.
      case Emit(c, rest) => Right(Emit(c.zipWithIndex.map((o, j) => (o, i + j)), Stream.indexed(rest, i + c.size)))
    }}, release)

  def scan[B](z: B)(f: (B, O) => B): Stream[B, R] =
    Stream(pure(Emit(Chunk.single(z), scanning(z)(f))), release)

  private def scanning[B](z: B)(f: (B, O) => B): Stream[B, R] =
    steps {
      case Done() => Done()
      case Emit(c, rest) =>
        // With z = 0, `+`, and (1,2,3), `scanLeft` gives 0,1,3,6; `tail` drops the 0 already
        // emitted, and 6 seeds the next chunk.
        val bs = c.scanLeft(z)(f).tail
        Emit(bs, rest.scanning(bs.last)(f))
    }

  def grouped(n: Int): Stream[List[O], R] =
    require(n > 0, "a group of at least one")
    Stream(loop((Vector.empty[O], this)) { (held, s) =>
      if held.size >= n then
        // With n = 3 and 8 held, 8 / 3 * 3 = 6, so two groups are emitted and 2 elements wait for
        // more input.
        val (full, left) = held.splitAt(held.size / n * n)    // emit as many groups of n as possible
        pure(Right(Emit(Chunk.from(full.grouped(n).map(_.toList)), Stream.cons(Chunk.from(left), s).grouped(n))))
      else s.pull.map {
        // On completion, a short final group is still emitted.
        case Done() => Right(if held.isEmpty then Done() else Emit(Chunk.single(held.toList), Stream.empty))
        case Emit(c, rest) => Left((held ++ c, rest))
      }
    }, release)

  def chunks: Stream[Chunk[O], R] =
    steps {
      case Done() => Done()
      case Emit(c, rest) => Emit(Chunk.single(c), rest.chunks)
    }

  def chunkLimit(n: Int): Stream[O, R] =
    require(n > 0, "a chunk of at least one")
    steps {
      case Done() => Done()
      case Emit(c, rest) =>
        if c.size <= n then Emit(c, rest.chunkLimit(n))
        else Emit(c.take(n), Stream.cons(c.drop(n), rest).chunkLimit(n))
    }

  def fold[B](z: B)(f: (B, O) => B): B ! R =
    loop((z: B, this)) { case (b, s) => s.pull.map {
      case Done() => Right(b)
      case Emit(c, rest) => Left(c.foldLeft(b)(f), rest)
    }}

  def toList: List[O] ! R =
    // Prepending is constant-time, so the list is built backwards and reversed once.
    fold(List.empty[O]){ (os, o) => o :: os }.map(_.reverse)

  def foreach(f: O => Unit ! R): Unit ! R =
    evalMap(f).drain

  def drain: Unit ! R =
    loop(this)(s => s.pull.map {
      case Done() => Right(())
      case Emit(_, rest) => Left(rest)
    })

  /** Pulls the first chunk to produce the first element of the stream, if any */
  def headOption: Option[O] ! R = pull.map {
    case Done() => None
    // Only the first chunk is needed, so the rest is released.
    case Emit(c, rest) => rest.release(); Some(c.head)
  }

  /** Consumes the entire stream, returning the last element, if there is one. */
  def last: Option[O] ! R = 
    loop((None: Option[O], this)) { case (acc, s) => s.pull.map {
      case Done() => Right(acc)
      case Emit(c, rest) => Left((Some(c.last), rest))
    }}

  private[std] def finishing(fin: () => Unit): Stream[O, R] =
    Stream(Stream.onAbort(pull)(fin).map {
      // `fin` runs on normal completion, on abort through `onAbort`, or through the returned
      // release.
      case Done() => fin(); Done()
      case Emit(c, rest) => Emit(c, rest.finishing(fin))
    }, () => { release(); fin() })

  private def both(that: Stream[?, R]): () => Unit =
    // Returning `nothing` when neither side has a release keeps `onAbort` from adding a wrapper.
    if (release eq nothing) && (that.release eq nothing) then nothing
    else () => try release() finally that.release()

object Stream:
  val chunkSize = 256
  /**
   * Callers compare against this exact instance with `eq` to skip wrapping, so a no-op release
   * must be this value, not an equal lambda.
   */
  val nothing: () => Unit = () => ()

  private[std] def onAbort[A, R[_]](p: A ! R)(fin: () => Unit): A ! R =
    if fin eq nothing then p
    else defer { var ended = false; ensuring(map(p) { a => ended = true; a })(if !ended then fin()) }

  private[std] def cons[O, R[_]](c: Chunk[O], rest: Stream[O, R]): Stream[O, R] =
    // An empty chunk is never emitted; `rest` is returned unchanged.
    if c.isEmpty then rest else Stream(pure(Step.Emit(c, rest)), rest.release)

  private[std] def from[O, R[_]](c: Chunk[O], i: Int, rest: Stream[O, R]): Stream[O, R] =
    // emits the remaining elements one chunk each
    if i >= c.size then rest
    else Stream(pure(Step.Emit(Chunk.single(c(i)), from(c, i + 1, rest))), rest.release)

  private[std] def evalAt[O, B, R[_]](c: Chunk[O], i: Int, rest: Stream[O, R], f: O => B ! R): Stream[B, R] =
    Stream(map(onAbort(f(c(i)))(rest.release))(b => Step.Emit(
      Chunk.single(b), if i + 1 < c.size then evalAt(c, i + 1, rest, f) else rest.evalMap(f)
    )), rest.release)

  private[std] def flatAt[O, B, R[_]](c: Chunk[O], i: Int, rest: Stream[O, R], f: O => Stream[B, R]): Stream[B, R] =
    Stream(defer(f(c(i)).concat(
      if i + 1 < c.size then flatAt(c, i + 1, rest, f) else rest.flatMap(f)
    ).pull), rest.release)

  private def indexed[O, R[_]](s: Stream[O, R], from: Long): Stream[(O, Long), R] =
    Stream(loop((from, s)) { (i, s) => map(s.pull) {
      case Step.Done() => Right(Step.Done())
      case Step.Emit(c, rest) => Right(Step.Emit(c.zipWithIndex.map((o, j) => (o, i + j)), indexed(rest, i + c.size)))
    }}, s.release)

  /** Idempotent wrapper for a release action which ensures it's only run once. */
  private def once(f: () => Unit): () => Unit =
    // `compareAndSet` lets only the first caller run `f`, even if the `Done` path and `release`
    // both fire.
    val done = new AtomicBoolean(false); () => if done.compareAndSet(false, true) then f()

  /** The stream that acquires a resource `S`, then uses it to produce further output, and
    * finally releases the resource (whether the stream ran to completion or was terminated early). */
  def bracket[S, O, R[_]](acquire: S ! R)(release: S => Unit)(use: S => Stream[O, R]): Stream[O, R] =
    // `finishing` may call the release both on completion and through the stream's release; `once`
    // keeps the resource from being released twice.
    Stream(flatMap(acquire)(s => use(s).finishing(once(() => release(s))).pull))

  /** The empty stream. */
  def empty[O, R[_]]: Stream[O, R] = Stream(pure(Step.Done()))

  /** The stream consisting only of the supplied value, `o`. */
  def emit[O, R[_]](o: O): Stream[O, R] = Stream(pure(Step.Emit(Chunk.single(o), empty)))

  /** The stream consisting only of the supplied chunk, `c`. */
  def chunk[O, R[_]](c: Chunk[O]): Stream[O, R] = Stream.cons(c, Stream.empty)

  /** The stream consisting only of the supplied values `os`. */
  def emits[O, R[_]](os: Iterable[O]): Stream[O, R] = fromIterator(os.iterator)

  /** The stream consisting of the elements of `it`, consuming it chunk by chunk. */
  def fromIterator[O, R[_]](it: => Iterator[O], chunk: Int = chunkSize): Stream[O, R] =
    // Deferring means `it` is not evaluated until the stream is first pulled.
    Stream(defer(stepping(it, chunk).pull))

  def fromLazyList[O, R[_]](ll: LazyList[O], chunk: Int = 1): Stream[O, R] = Stream(defer {
    val (c, more) = ll.splitAt(chunk)
    pure(if c.isEmpty then Step.Done() else Step.Emit(Chunk.from(c), fromLazyList(more, chunk)))
  })

  private def stepping[O, R[_]](it: Iterator[O], chunk: Int): Stream[O, R] =
    // A lazy val so pulling this stream again returns the same step rather than advancing the
    // shared iterator a second time.
    lazy val step: Step[O, R] = {
      val b = ArraySeq.untagged.newBuilder[O]
      var n = 0
      while n < chunk && it.hasNext do { b += it.next(); n += 1 }
      if n == 0 then Step.Done() else Step.Emit(b.result(), stepping(it, chunk))
    }
    Stream(defer(pure(step)))

  /** The stream that produces a single element by evaluating `p`. */
  def eval[O, R[_]](p: O ! R): Stream[O, R] =
    Stream(map(p)(o => Step.Emit(Chunk.single(o), empty)))

  /** The stream which produces elements by evaluating `p` repeatedly. */
  def repeatEval[O, R[_]](p: O ! R): Stream[O, R] =
    Stream(map(p)(o => Step.Emit(Chunk.single(o), repeatEval(p))))

  /** `unfold(s)(f)` is the stream of the `o`s emitted by `f(s)`, as long as that is a
    * `Some((o, next))` case, in which case it continues as `unfold(next)(f)`. */
  def unfold[S, O, R[_]](s: S)(f: S => Option[(O, S)] ! R): Stream[O, R] =
    Stream(map(f(s)) {
      case None => Step.Done()
      case Some((o, next)) => Step.Emit(Chunk.single(o), unfold(next)(f))
    })

  /** The stream of `a` then `f(a)` then `f(f(a))` then `f(f(f(a)))` and so on.
    * That is, `iterate(a)(f) = Stream.emits(List(a)) ++ iterate(f(a))(f)`, but this is
    * implemented more efficiently. */
  def iterate[O, R[_]](a: O, chunk: Int = chunkSize)(f: O => O): Stream[O, R] =
    Stream(defer {
      val b = ArraySeq.untagged.newBuilder[O]
      var x = a
      // `f` is applied once past the last emitted value; with a = 1, `_ + 1` and chunk 3, this
      // emits 1,2,3 and continues from 4.
      for i <- 0 until chunk do { b += x; x = f(x) }
      pure(Step.Emit(b.result(), iterate(x, chunk)(f)))
    })

  /** Emits the values in the range `[from, until)`, like `(from until until).toList`. */
  def range[R[_]](from: Long, until: Long, chunk: Int = chunkSize): Stream[Long, R] =
    if from >= until then empty
    else Stream(defer {
      // From 0 until 600 with chunk 256, chunks are [0,256), [256,512), [512,600).
      val to = math.min(until, from + chunk)
      pure(Step.Emit(Chunk.from(from until to), range(to, until, chunk)))
    })

  /** Flattens a stream of chunks into the stream of their elements. */
  extension [O, R[_]](s: Stream[Chunk[O], R])
    def unchunks: Stream[O, R] =
      Stream(loop(s)(s => map(s.pull) {
        case Step.Done() => Right(Step.Done())
        case Step.Emit(cs, rest) => cs.flatten match
          case c if c.isEmpty => Left(rest)
          case c => Right(Step.Emit(c, rest.unchunks))
      }), s.release)

  /** Interleaves (fairly, in turn) the elements of the argument streams. */
  def merge[O, R[_]](ss: List[Stream[O, R]]): Stream[O, R] =
    inTurn(scala.collection.immutable.Queue.from(ss))

  /** Interleaves (fairly, in turn) the elements of the argument streams. */
  def merge[O, R[_]](first: Stream[O, R], rest: Stream[O, R]*): Stream[O, R] = merge(first :: rest.toList)

  private def inTurn[O, R[_]](q: scala.collection.immutable.Queue[Stream[O, R]]): Stream[O, R] = q.dequeueOption match
    case None => empty
    case Some((s, ss)) =>
      // If the pull fails, the streams still queued are released.
      Stream(flatMap(onAbort(s.pull)(releaseAll(ss))) {
        case Step.Done() => inTurn(ss).pull
        // The rest of the emitting stream goes to the back of the queue, so each stream emits one
        // element per turn.
        case Step.Emit(c, rest) => pure(Step.Emit(Chunk.single(c.head), inTurn(ss.enqueue(from(c, 1, rest)))))
      }, releaseAll(q))

  private def releaseAll[O, R[_]](ss: Iterable[Stream[O, R]]): () => Unit =
    if ss.forall(_.release eq nothing) then nothing else () => ss.foreach(_.release())

  /** Interleaves (nondeterministically) the elements of the argument streams. */
  def mergeAsync[O](ss: List[Stream[O, Async]])(using ExecutionContext): Stream[O, Async] =
    Stream(defer(racing(ss.zipWithIndex.map((s, i) => (i, Async.start(s.pull)))).pull))

  /** Interleaves (nondeterministically) the elements of the argument streams. */
  def mergeAsync[O](first: Stream[O, Async], rest: Stream[O, Async]*)(using ExecutionContext): Stream[O, Async] = mergeAsync(first :: rest.toList)

  private def racing[O](pending: List[(Int, Running[Step[O, Async]])])(using ec: ExecutionContext): Stream[O, Async] =
    if pending.isEmpty then empty
    else
      // Results are tagged with their index so the winning stream can be identified among those
      // pending.
      Stream(flatMap(onAbort(Async.fromFuture(Future.firstCompletedOf(pending.map((i, r) => r.future.map((i, _)))): Future[(Int, Step[O, Async])]))(releasing(pending))) {
        case (i, step) =>
          val pending1 = pending.filterNot(_._1 == i)
          step match
            case Step.Done() => racing(pending1).pull
            // Only the winner is restarted, and it rejoins at the end; other pulls keep running.
            case Step.Emit(c, rest) => pure(Step.Emit(c, racing(pending1 :+ (i, Async.start(rest.pull)))))
      }, releasing(pending))

  private def releasing[O](pending: List[(Int, Running[Step[O, Async]])]): () => Unit =
    () => pending.foreach((_, r) => r.future.foreach { case Step.Emit(_, rest) => rest.release(); case _ => }(using ExecutionContext.parasitic))

  extension [O](s: Stream[O, Pure])
    def toLazyList: LazyList[O] =
      LazyList.unfold(s)(pulled).flatMap(identity)

    def iterator: Pulling[O] = Pulling(s)

  private def pulled[O](s: Stream[O, Pure]): Option[(Chunk[O], Stream[O, Pure])] = run(s.pull) match
    case Step.Done() => None
    case Step.Emit(c, rest) => Some((c, rest))

  final class Pulling[O](private var rest: Stream[O, Pure]) extends Iterator[O], AutoCloseable:
    private var chunk: Chunk[O] = ArraySeq.untagged.empty
    private var at: Int = 0
    private var ended: Boolean = false

    def hasNext =
      // Loops to skip empty chunks until an element is available or the stream ends.
      while at == chunk.size && !ended do
        pulled(rest) match
          case None => ended = true
          case Some((c, more)) => { chunk = c; at = 0; rest = more }
      at < chunk.size

    def next() =
      if !hasNext then throw new NoSuchElementException("the stream has ended")
      else { at += 1; chunk(at - 1) }

    /**
     * After the end is reached, `close` does nothing further, so release runs at most once from
     * here.
     */
    def close() = if !ended then
      ended = true
      chunk = ArraySeq.untagged.empty
      at = 0
      rest.release()

  /** Extension methods for streams that can be mapped over in parallel. */
  extension [O](s: Stream[O, Async])
    def parEvalMap[B](n: Int)(f: O => B ! Async)(using ExecutionContext): Stream[B, Async] =
      // Each group of up to `n` is evaluated in parallel, and the next group starts only after the
      // current one is emitted.
      s.grouped(n).flatMap(group => Stream.eval(Async.parTraverse(group)(f)).flatMap(Stream.emits))

  /** The stream of the `O`s sent to the output of a generator. */
  def generated[O, R[_], Rest[_]](p: Unit ! R)(using Split[Yield % O, R, Rest]): Stream[O, Rest] =
    Stream(handle(p, Handler.general[Yield % O, Rest, Unit, Step[O, Rest]](_ => pure(Step.Done())) {
      [X] => (op: Yield[O, X], k: X => Step[O, Rest] ! Rest) => op match
        // Each `Yield` becomes a one-element chunk whose rest resumes the generator through `k`.
        case Yield.Emit(o) => pure(Step.Emit(Chunk.single(o), Stream(k(()))))
    }))

  /** A stream that pulls from the queue, until it terminates on `None`. */
  def fromQueue[O, R[_]](q: Queue[Option[O]])(using In[Async, R]): Stream[O, R] =
    Stream(map(q.take[R]) {
      case None => Step.Done()
      case Some(o) => Step.Emit(Chunk.single(o), fromQueue(q))
    })
