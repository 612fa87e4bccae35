package okay.scala3

/**
 * A program with row `R`, possibly returning a value of type `A`.
 */
infix type ![+A, R[_]] = Prog[R, A]

/**
 * A program with row `R`, possibly returning a value of type `A`.
 */
enum Prog[R[_], +A]:

  case Value(a: A)
  case FlatMap[R[_], X, A](p: Prog[R, X], f: X => Prog[R, A]) extends Prog[R, A]
  case Map[R[_], X, A](p: Prog[R, X], f: X => A) extends Prog[R, A]
  case Defer(p: () => Prog[R, A])

  case Perform[R[_], E[_], X](at: At[E, R, _], op: E[X]) extends Prog[R, X]

  case Handle[E[_], R[_], Rest[_], A, B](
    p: Prog[R, A],
    at: At[E, R, Rest],
    h: Handler[E, Rest, A, B]
  ) extends Prog[Rest, B]

  case Remap[R1[_], R2[_], A](p: Prog[R1, A], rename: R1 Sub R2) extends Prog[R2, A]

  case Ensure(p: Prog[R, A], release: () => Unit)

  case Resume[Rest[_], X, B, R0[_], V0, E[_], R[_], A](
    inner: Frames[R0, X, V0],
    crossed: Crossed[R0, V0, R, A],
    at: At[E, R, Rest],
    h: Handler[E, Rest, A, B],
    x: X
  ) extends Prog[Rest, B]

/**
 * Sequencing combinators on programs.
 */
extension [A, R[_]](p: A ! R)
  def flatMap[B](f: A => B ! R): B ! R = Prog.FlatMap(p, f)

  def map[B](f: A => B): B ! R = Prog.Map(p, f)

  /** Replace result value with `b`. */
  def as[B](b: B): B ! R = Prog.Map(p, _ => b)

  /** Run `q` after `p`, ignoring the result from `p`. */
  def andThen[B](q: => B ! R): B ! R = Prog.FlatMap(p, _ => q)

extension [A, R[_]](p: A ! R)
  /** Weaken the row of `p` from `R` to `S`. */
  def into[S[_]](using s: R Sub S): A ! S = Prog.Remap(p, s)

/**
 * Given a program `p` whose row includes `E`, use handler `h` to handle `E`.
 */
def handle[E[_], R[_], Rest[_], A, B](p: A ! R, h: Handler[E, Rest, A, B])(using
  at: Split[E, R, Rest]
): B ! Rest = Prog.Handle(p, at.place, h)

/**
 * Given a program `p` whose row includes `E`, use handler `h` to intercept `E` without removing it from the row.
 */
def intercept[E[_], R[_], A, B](
  p: A ! R,
  h: Handler[E, R, A, B]
)(using
  at: E In R
): B ! R = Prog.Handle[E, R + E, R, A, B](Prog.Remap(p, Renamings.interposing(at.place)), Place.Last(), h)

/**
 * Given a program whose row `R` includes `E`, silently move `E` to the end of the row, giving `Rest + E`.
 */
def split[E[_], R[_], Rest[_], A](p: A ! R)(using
  at: Split[E, R, Rest]
): A ! (Rest + E) =
  import Prog._
  // When `E` is already last, `p` is reused unchanged; only other places need a `Remap` node to
  // move `E` to the end.
  at.place match
    case Place.Last() =>
      p // implies R =:= Rest + E
    case notLast =>
      Remap(p, Renamings.toEnd(at.place))

def ensuring[A, R[_]](p: A ! R)(release: => Unit): A ! R =
  Prog.Ensure(p, () => release)

def bracket[S, A, R[_]](acquire: S ! R)(use: S => A ! R)(release: S => Unit): A ! R =
  // `ensuring` wraps only `use`, so `release(s)` is tied to a program that starts after `acquire`
  // has produced `s`.
  acquire.flatMap(s => ensuring(use(s))(release(s)))

/**
 * Given permission `E in R`, built a program that performs effect `E`.
 */
opaque type Performing[E[_]] = Unit
object Performing:
  inline def apply[E[_]]: Performing[E] = ()
  /**
   * Taking `E` first and the operation second lets `E` be given explicitly while `R` and `X` are
   * inferred from the operation and the given `In`.
   */
  extension[E[_]](p: Performing[E]) inline def apply[R[_], X](op: E[X])(using at: In[E, R]): X ! R =
    Prog.Perform(at.place, op)

inline def perform[E[_]]: Performing[E] = Performing[E]

/**
 * A program which immediately returns `a`.
 */
def pure[A, R[_]](a: A): A ! R =
  Prog.Value(a)

/**
 * A unit-valued program which does nothing.
 */
def unit[R[_]]: Unit ! R =
  Prog.Value(())

/**
 * A program which returns immediately but evaluates `p` each time it is used.
 */
def defer[A, R[_]](p: => A ! R): A ! R =
  // The thunk is kept, so `p` is rebuilt on every run rather than once.
  Prog.Defer(() => p)

/**
 * A program that observes the operations performed by `p`.
 */
def observe[E[_], R[_], A](p: A ! R)(see: [X] => E[X] => Unit ! R)(using at: In[E, R]): A ! R =
  // Each operation is re-performed at the original place in `R`, so after `see` runs it still
  // reaches the handler outside this interception.
  intercept(p, Handler.general[E, R, A, A](a => pure(a))([B] => (op: E[B], k: B => A ! R) => see(op).flatMap(_ => Prog.Perform(at.place, op).flatMap(k))))

/**
 * A program that performs some extra effect around each operation performed by `p`
 */
def around[E[_], R[_], A](p: A ! R)(f: [X] => (E[X], X ! R) => X ! R)(using at: In[E, R]): A ! R =
  // `f` receives the forwarding program and decides whether and how to run it; whatever `f`
  // returns is what the continuation `k` gets.
  intercept(p, Handler.general[E, R, A, A](a => pure(a))([B] => (op: E[B], k: B => A ! R) => f(op, Prog.Perform(at.place, op)).flatMap(k)))

/**
 * A repeating program that starts by running `f(a)` and, when it returns `Left(next)`, repeats with `f(next)`.
 */
def loop[A, B, R[_]](a: A)(f: A => Either[A, B] ! R): B ! R =
  // The recursive call sits inside the continuation, so the next step is built only when the
  // previous one's result arrives.
  Prog.FlatMap(f(a), {
    case Left(next) => loop(next)(f)
    case Right(b) => Prog.Value(b)
  })

/**
 * Run a pure program and return its value.
 */
def run[A](p: A ! Pure): A = okay.scala3.Cek.run(p)
