/*
 * Binds a single Streams value to Machine and re-exports its stream constructors and type aliases
 * at package level, so callers never name that value. Running goes through a lazily created
 * StreamsRun over the same value, and only streams whose effect parameter is Void can be turned
 * into a LazyList or Iterator.
 */
package okay.effects.stream

import okay.effects.*
import okay.effects.machine.*

/**
 * The aliases below select types from this value, so they are path-dependent on it and match what
 * running accepts.
 */
val onMachine: Streams[Machine.type] = Streams()(Machine)

// Package-level forwarders to the members of onMachine
final def fromLazyList[O, R[_]](ll: LazyList[O]): Stream[O, R] = onMachine.fromLazyList[O, R](ll)
final type FromGenerator[O] = onMachine.FromGenerator[O]
final def fx: onMachine.fx.type = onMachine.fx
final def fromGenerator[O]: FromGenerator[O] = onMachine.fromGenerator[O]
final def empty[O, R[_]]: Stream[O, R] = onMachine.empty[O, R]
/**
 * The iterator stays by-name here and is handed on unevaluated.
 */
final def fromIterator[O, R[_]](it: => Iterator[O]): Stream[O, R] = onMachine.fromIterator[O, R](it)
final type End[O, R[_]] = onMachine.End[O, R]
final def unfold[S, O, R[_]](s: S)(f: S => Option[(O, S)]): Stream[O, R] = onMachine.unfold(s)(f)
final def fromIterable[O, R[_]](xs: Iterable[O]): Stream[O, R] = onMachine.fromIterable[O,R](xs)
final type Pull[O, R[_]] = onMachine.Pull[O, R]
final def repeatEval[O, R[_]](p: O ! R): Stream[O, R] = onMachine.repeatEval[O, R](p)
final def iterate[O, R[_]](x: O)(f: O => O): Stream[O, R] = onMachine.iterate[O, R](x)(f)
final def eval[O, R[_]](p: O ! R): Stream[O, R] = onMachine.eval[O, R](p)
final def merge[O,R[_]](first: Stream[O, R], rest: Stream[O, R]*): Stream[O, R] = onMachine.merge(first, rest*)
final def merge[O, R[_]](ss: List[Stream[O, R]]): Stream[O, R] = onMachine.merge[O, R](ss)
final def emits[O, R[_]](xs: List[O]): Stream[O, R] = onMachine.emits[O, R](xs)
final def range[R[_]](from: Int, until: Int): Stream[Int, R] = onMachine.range[R](from, until)
final type Stream[O, R[_]] = onMachine.Stream[O, R]
final type Emit[O, R[_]] = onMachine.Emit[O, R]

/**
 * Lazy, so the StreamsRun is built on the first toLazyList or toIterator call.
 */
private[stream] lazy val running: StreamsRun[Machine.type, onMachine.type] = new StreamsRun(onMachine)
def toLazyList[O](s: Stream[O, Void]): LazyList[O] = running.toLazyList(s)
def toIterator[O](s: Stream[O, Void]): Iterator[O] = running.toIterator(s)
