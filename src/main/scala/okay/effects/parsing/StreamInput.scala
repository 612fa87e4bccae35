/*
 * Runs effectful parsers against a stream of string chunks by handling the Input effect with a
 * read head over the chunks. The head is an At value, the state threaded through the Input
 * handler. It is built over a stream wrapped by remembered, so that an earlier state pulls the
 * same chunks again. ParseStream lifts the chunk stream into the parser's effect row and handles
 * Input, then Choose through std.first, then Expect. It requires end of input after the parser and
 * turns a failure into a ParseError.
 */
package okay.effects.parsing

import okay.effects.stream.Streams
import okay.effects.StatefulClauses
import okay.effects.Effects

/* We can parse from a stream of string chunks, using Input, Choose and Expect. */
class StreamInput[S <: Streams[? <: Effects]](val streams: S):
	import streams.fx.*

	/* A read head: the current chunk, the position within it, the length of all earlier chunks
	 * and the rest of the stream. */
	final case class At[R[_]](chunk: String, pos: Int, before: Long, rest: streams.Stream[String, R]):
		/**
		 * Absolute offset of the head in the whole stream; for example, before 10 and pos 3 give
		 * 13.
		 */
		def consumed: Long = before + pos

	private val parsers = new Parsing[streams.fx.type](using streams.fx)

	/* The first pull of the stream is kept, so pulling it again gives the same chunk
	 * instead of reading on; the rest of the stream is remembered the same way. */
	def remembered[R[_]](s: streams.Stream[String, R]): streams.Stream[String, R] =
		// Set by the first pull and shared by every later pull of this stream value, so the source
		// is read at most once here.
		var got = Option.empty[streams.Pull[String, R]]
		val self = streams.Stream[String, R] { () =>
			pure[Unit, R](()).flatMap { _ =>
				got match
					case Some(r) => pure(r)
					case None => s.pull().map { p =>
						// The tail is wrapped too, so every position in the stream keeps the chunk
						// it first produced.
						val kept = p.fold[streams.Pull[String, R]]{streams.End()}{ (c, r) =>
							val next = remembered(r)
							streams.Emit(c, next)
						}
						got = Some(kept)
						kept
					}
			}
		}
		self

	/* Handles the Input effect by reading from the chunks of a stream. */
	def inputFrom[Rest[_]](chunks: streams.Stream[String, Rest]) = FromStream[Rest](chunks)
	final class FromStream[Rest[_]](chunks: streams.Stream[String, Rest]):
		def apply[R[_], A](p: A ! R)
		                  (implicit sp: streams.fx.Split[Input, R, Rest]): A ! Rest =
			// Starts on an empty chunk at offset zero, so the first fill or ensure pulls the first
			// real chunk.
			handle(p, At("", 0, 0, remembered(chunks)), new StatefulClauses[Input, At[Rest], A, A ! Rest] {
				def ret(s: At[Rest], a: A): A ! Rest = pure(a)
				def fill(s: At[Rest]): Option[At[Rest]] ! Rest =
					// When the chunk is used up it moves to the next one and adds the old length
					// to before; empty chunks are skipped by recursion, and None means the stream
					// has ended.
					if s.pos < s.chunk.length then pure(Some(s))
					else s.rest.pull().flatMap(_.fold[Option[At[Rest]] ! Rest]{pure(None)}{ (c, r) => fill(At(c, 0, s.before + s.chunk.length, r)) })
				// Joins the unread tail of the chunk with following chunks until n characters are
				// available, or the stream ends with fewer. For chunk "ab" at pos 1 with before
				// 10, n 3 and next chunk "cd", this gives "bcd" at pos 0 with before 11, so
				// consumed stays 11.
				def ensure(s: At[Rest])(n: Int): At[Rest] ! Rest =
					if s.chunk.length - s.pos >= n then pure(s)
					else s.rest.pull().flatMap(_.fold[At[Rest] ! Rest]{pure(s)} { (c, r) =>
						ensure(At(s.chunk.substring(s.pos) + c, 0, s.consumed, r))(n)}
					)
				// Collects the run of accepted characters across chunk boundaries into sb. It
				// stops at the first rejected character or at end of stream.
				def taking(s: At[Rest])(ok: Char => Boolean)(sb: StringBuilder): (String, At[Rest]) ! Rest =
					fill(s).flatMap {
						case None => pure((sb.toString, s))
						case Some(t) =>
							var j = t.pos
							while j < t.chunk.length && ok(t.chunk.charAt(j)) do j += 1
							sb.append(t.chunk.substring(t.pos, j))
							val u = t.copy(pos = j)
							// Stopping inside the chunk means a character was rejected; reaching
							// its end means the next chunk must be scanned.
							if j < t.chunk.length then pure((sb.toString, u))
							else taking(u)(ok)(sb)
					}
				def op[X](s: At[Rest], op: Input[X], k: (X, At[Rest]) => A ! Rest): A ! Rest = op match
					case Input.Peek(answer) => fill(s).flatMap {
						// Peek returns the filled state, which may be on a later chunk, but pos is
						// not moved.
						case Some(t) => k(answer(Some(t.chunk.charAt(t.pos))), t)
						case None => k(answer(None), s)
					}
					case Input.Take(answer) => fill(s).flatMap { // just like Peek but advance offset
						case Some(t) => k(answer(Some(t.chunk.charAt(t.pos))), t.copy(pos = t.pos + 1))
						case None => k(answer(None), s)
					}
					case Input.TakeWhile(ok, answer) => taking(s)(ok)(new StringBuilder).flatMap { case (str, t) =>
						k(answer(str), t)
					}
					// Enough text is joined first so that a literal split across chunks still
					// matches.
					case Input.TakeIf(str, answer) => ensure(s)(str.length).flatMap { t =>
						if t.chunk.startsWith(str, t.pos) then
							k(answer(true), t.copy(pos = t.pos + str.length))
						else
							// On a mismatch the joined chunk is kept but nothing is consumed.
							k(answer(false), t)
					}
					case Input.Offset(answer) => k(answer(s.consumed), s)
			})(sp)

	def parseStream[Rest[_]](chunks: streams.Stream[String, Rest]) = ParseStream[Rest](chunks)
	final class ParseStream[Rest[_]](chunks: streams.Stream[String, Rest]):
		def apply[R[_], R1[_], R2[_], A](p: A ! R)
		                                (implicit si: streams.fx.Split[Input, R, R1],
		                                 sc: streams.fx.Split[streams.fx.std.Choose, R1, R2],
		                                 se: streams.fx.Split[Expect, R2, Rest],
		                                 i: streams.fx.In[Input, R],
		                                 e: streams.fx.In[Expect, R],
		                                 c: streams.fx.In[streams.fx.std.Choose, R],
		                                 sub: streams.fx.Sub[Rest, R1]): Either[ParseError, A] ! Rest =
			val expectations = parsers.expectations
			// Chunks are lifted into R1, the row left after Input is handled, because the input
			// handler runs inside the Choose and Expect handlers.
			val stream = inputFrom[R1](lift[Rest, R1](chunks))
			for
				// The eof parser is chained after p, so leftover input fails the parse.
				r <- expectations { std.first(stream(p.flatMap(a => parsers.eof.map(_ => a)))) }
			yield r.left.map{ case (o, ws) => ParseError(o, 0, 0, ws, None) }

	def lift[R[_], S[_]](s: streams.Stream[String, R])(implicit sub: streams.fx.Sub[R, S]): streams.Stream[String, S] =
		streams.Stream { () =>
			// Each pull runs in R and is embedded into S, and the tail is lifted lazily in the
			// same way.
			embed[R, S, streams.Pull[String, R]](s.pull())(sub).map(_.fold[streams.Pull[String, S]]{streams.End()}{ (c, r) => streams.Emit(c, lift[R, S](r)(sub)) })
		}
end StreamInput

object StreamInput:
	def apply[S <: Streams[? <: Effects]](streams: S): StreamInput[streams.type] = new StreamInput[streams.type](streams)
