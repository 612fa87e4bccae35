package okay.effects

import scala.util.{Try, Success, Failure}

/** Standard effects: the operation types, and in `Std[F]` their smart
  * constructors and handlers for an `Effects` instance `F`.
  */
object Std {

  /** The state effect: read (`Get`) and replace (`Put`) a value of type `S`.
    */
  sealed trait State[S, X]
  object State {
    final case class Get[S, X](answer: S => X) extends State[S, X]
    final case class Put[S, X](s: S, answer: Unit => X) extends State[S, X]
  }

  /** The reader effect: read an environment of type `E`.
    */
  sealed trait Reader[E, X]
  object Reader {
    final case class Ask[E, X](answer: E => X) extends Reader[E, X]
  }

  /** The writer effect: append values of type `W` to a log.
    */
  sealed trait Writer[W, X]
  object Writer {
    final case class Tell[W, X](w: W, answer: Unit => X) extends Writer[W, X]
  }

  /** The error effect. Note that `Raise` doesn't have an answer.
    */
  sealed trait Error[E, X]
  object Error {
    final case class Raise[E, X](e: E) extends Error[E, X]
  }

  /** The nondeterminism effect.
    * 
    * `Mark` answers the current choice depth; `Cut` drops the alternatives
    * created since that mark.
    */
  sealed trait Choose[X]
  object Choose {
    final case class Among[X](xs: List[X]) extends Choose[X]
    final case class Mark[X](answer: Int => X) extends Choose[X]
    final case class Cut[X](mark: Int, answer: Unit => X) extends Choose[X]
  }

  /** A way to lift a value of an arbitrary `G[X]` into an effect.
    */
  sealed trait Lift[G[_], X]
  object Lift {
    final case class Of[G[_], X](ga: G[X]) extends Lift[G, X]
  }
  
  /** `pure` and `flatMap` for `G`.
    */
  trait Lowering[G[_]] {
    def pure[A](a: A): G[A]
    def flatMap[A, B](ga: G[A])(f: A => G[B]): G[B]
  }

  /** Natural transformation from `G` to `H`, used by `liftVia`.
    */
  trait ~>[G[_], H[_]] {
    def apply[X](g: G[X]): H[X]
  }

  /** How `handleLift` runs `Lift[G, _]` operations: `pure` wraps a result in `G`,
    * `flatMapIn` continues the program with the values inside a `G[A]`.
    */
  trait Distributes[G[_]] {
    def pure[A](a: A): G[A]
    def flatMapIn[A, B, R[_]](fx: Effectful)(ga: G[A])(k: A => fx.![G[B], R]): fx.![G[B], R]
  }
  object Distributes {
    implicit val option: Distributes[Option] = new Distributes[Option] {
      def pure[A](a: A): Option[A] = Some(a)
      def flatMapIn[A, B, R[_]](fx: Effectful)(ga: Option[A])(k: A => fx.![Option[B], R]): fx.![Option[B], R] =
        ga match {
          case Some(a) => k(a)
          // `None` ends the handled program without running the continuation, so nothing after the
          // lifted value executes.
          case None => fx.pure(None)
        }
    }

    implicit def either[E]: Distributes[({ type L[x] = Either[E, x] })#L] = new Distributes[({ type L[x] = Either[E, x] })#L] {
      def pure[A](a: A): Either[E, A] = Right(a)
      def flatMapIn[A, B, R[_]](fx: Effectful)(ga: Either[E, A])(k: A => fx.![Either[E, B], R]): fx.![Either[E, B], R] =
        ga match {
          case Right(a) => k(a)
          case Left(e) => fx.pure(Left(e))
        }
    }

    implicit val tryDistributes: Distributes[Try] = new Distributes[Try] {
      def pure[A](a: A): Try[A] = Success(a)
      def flatMapIn[A, B, R[_]](fx: Effectful)(ga: Try[A])(k: A => fx.![Try[B], R]): fx.![Try[B], R] =
        ga match {
          case Success(a) => k(a)
          case Failure(e) => fx.pure(Failure(e))
        }
    }

    implicit val list: Distributes[List] = new Distributes[List] {
      def pure[A](a: A): List[A] = List(a)
      def flatMapIn[A, B, R[_]](fx: Effectful)(ga: List[A])(k: A => fx.![List[B], R]): fx.![List[B], R] =
        // Because `traverse` builds a `Vector`, it is converted back to a `List` here.
        fx.map(traverse(fx)(ga)(k))(_.toList)
    }

    implicit val vector: Distributes[Vector] = new Distributes[Vector] {
      def pure[A](a: A): Vector[A] = Vector(a)
      def flatMapIn[A, B, R[_]](fx: Effectful)(ga: Vector[A])(k: A => fx.![Vector[B], R]): fx.![Vector[B], R] =
        traverse(fx)(ga.toList)(k)
    }

    // runs `k` on each element in turn, concatenating the results
    private def traverse[A, B, R[_]](fx: Effectful)(as: List[A])(k: A => fx.![IterableOnce[B], R]): fx.![Vector[B], R] =
      // `tailRecM` runs `k` on one element per step, so long lists do not deepen the stack. The
      // elements are handled left to right. For example, `List(1, 2)` with `k(1) = List(a)` and
      // `k(2) = List(b, c)` gives `Vector(a, b, c)`. An empty input never calls `k`.
      fx.tailRecM[(List[A], Vector[B]), Vector[B], R]((as, Vector.empty[B])) { case (rest, done) =>
        if (rest.isEmpty) fx.pure(Right(done))
        else
          fx.map(k(rest.head)) { (bs: IterableOnce[B]) =>
            Left((rest.tail, done ++ bs))
          }
      }
  }

  /** Emit values of type `O` to the handler.
    */
  sealed trait Yield[O, X]
  object Yield {
    final case class Emit[O, X](o: O, answer: Unit => X) extends Yield[O, X]
  }

  /** Stop the program without a value.
    */
  sealed trait Abort[X]
  object Abort {
    final case class Exit[X]() extends Abort[X]
  }

  /** The source of fresh `Long`s. See also `Random` and `Store`.
    */
  sealed trait Fresh[X]
  object Fresh {
    final case class Next[X](answer: Long => X) extends Fresh[X]
  }

  /** A capability to generate random numbers.
    */
  sealed trait Random[X]
  object Random {
    final case class NextLong[X](answer: Long => X) extends Random[X]
  }

  /** A key-value store.
    */
  sealed trait Store[K, V, X]
  object Store {
    final case class Load[K, V, X](k: K, answer: Option[V] => X) extends Store[K, V, X]
    final case class Save[K, V, X](k: K, v: V, answer: Unit => X) extends Store[K, V, X]
    final case class Remove[K, V, X](k: K, answer: Unit => X) extends Store[K, V, X]
  }

  /** One SplitMix64 step: the next seed and the generated number.
    */
  private[effects] def splitmix(s: Long): (Long, Long) = {
    // All of this arithmetic wraps modulo 2^64. The seed advances by a fixed increment, and the
    // output is a mix of the new seed, not the seed itself.
    val n = s + 0x9e3779b97f4a7c15L
    var z = n
    z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L
    z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL
    (n, z ^ (z >>> 31))
  }

  /** Delimited control: `Shift` captures the continuation up to the enclosing `reset`.
    */
  sealed trait Control[P, X]
  object Control {
    final case class Shift[P, X](f: (X => P) => P) extends Control[P, X]
  }
}

class Std[F <: Effects with Singleton](val fx: F) { std =>
  import Std.~>
  import fx.!

  type State[S, X] = Std.State[S, X]
  val State = Std.State
  type Reader[E, X] = Std.Reader[E, X]
  val Reader = Std.Reader
  type Writer[W, X] = Std.Writer[W, X]
  val Writer = Std.Writer
  type Error[E, X] = Std.Error[E, X]
  val Error = Std.Error
  type Choose[X] = Std.Choose[X]
  val Choose = Std.Choose  
  type Control[P, X] = Std.Control[P, X]
  val Control = Std.Control
  type Yield[O, X] = Std.Yield[O, X]
  val Yield = Std.Yield
  type Lift[G[_], X] = Std.Lift[G, X]
  val Lift = Std.Lift
  type Lowering[G[_]] = Std.Lowering[G]
  type Distributes[G[_]] = Std.Distributes[G]
  type Abort[X] = Std.Abort[X]
  val Abort = Std.Abort
  type Fresh[X] = Std.Fresh[X]
  val Fresh = Std.Fresh
  type Random[X] = Std.Random[X]
  val Random = Std.Random
  type Store[K, V, X] = Std.Store[K, V, X]
  val Store = Std.Store

  /** The operations below with the effect row fixed to `R`.
    */
  class On[R[_]] {
    type Row[X] = R[X]
    def pure[A](a: A): A ! R = std.fx.pure(a)
    def ask[E](implicit in: fx.In[({ type L[x] = Reader[E, x] })#L, R]): E ! R = std.ask
    def get[S](implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): S ! R = std.get
    def put[S](s: S)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): Unit ! R = std.put(s)
    def modify[S](f: S => S)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): Unit ! R = std.modify(f)
    def tell[W](w: W)(implicit in: fx.In[({ type L[x] = Writer[W, x] })#L, R]): Unit ! R = std.tell(w)
    def raise[E](e: E)(implicit in: fx.In[({ type L[x] = Error[E, x] })#L, R]): Nothing ! R = std.raise(e)
    def among[X](xs: List[X])(implicit in: fx.In[Choose, R]): X ! R = std.among(xs)
    def fail(implicit in: fx.In[Choose, R]): Nothing ! R = std.fail
    def once[A](p: => A ! R)(implicit in: fx.In[Choose, R]): A ! R = std.once(p)
  }
  def on[R[_]]: On[R] = new On[R]
  
  /** Read the state value.
    */
  def get[S, R[_]](implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): S ! R =
    fx.perform[({ type L[x] = State[S, x] })#L](State.Get(s => s))

  /** Replace the state value.
    */
  def put[S, R[_]](s: S)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): Unit ! R = 
    fx.perform[({ type L[x] = State[S, x] })#L](State.Put(s, _ => ()))
  
  def modify[S, R[_]](f: S => S)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): Unit ! R =
    fx.flatMap(get[S, R])(s => put[S, R](f(s)))

  /** Read the environment.
    */
  def ask[E, R[_]](implicit in: fx.In[({ type L[x] = Reader[E, x] })#L, R]): E ! R = 
    fx.perform[({ type L[x] = Reader[E, x] })#L](Reader.Ask(e => e))

  /** Append `w` to the log.
    */
  def tell[W, R[_]](w: W)(implicit in: fx.In[({ type L[x] = Writer[W, x] })#L, R]): Unit ! R =
    fx.perform[({ type L[x] = Writer[W, x] })#L](Writer.Tell(w, _ => ()))

  /** Raise `e`; handled by `attempt` or `recover`.
    */
  def raise[E, R[_], X](e: E)(implicit in: fx.In[({ type L[x] = Error[E, x] })#L, R]): X ! R =
    fx.perform[({ type L[x] = Error[E, x] })#L](Error.Raise(e))

  def among[X, R[_]](xs: List[X])(implicit in: fx.In[Choose, R]): X ! R =
    fx.perform[Choose](Choose.Among(xs))

  /**
   * An empty choice has no answer. `first` and `all` treat it as a failed branch and backtrack.
   */
  def fail[X, R[_]](implicit in: fx.In[Choose, R]): X ! R = among(Nil)

  def mark[R[_]](implicit in: fx.In[Choose, R]): Int ! R =
    fx.perform[Choose](Choose.Mark(m => m))

  def cut[R[_]](m: Int)(implicit in: fx.In[Choose, R]): Unit ! R =
    fx.perform[Choose](Choose.Cut(m, _ => ()))

  /** Cuts out all but the first successful solution from `p`. This does not look ahead to
    * further successes that could be found later in `p` before making this cut.
    */
  def once[A, R[_]](p: => A ! R)(implicit in: fx.In[Choose, R]): A ! R =
    // The mark is taken before `p`, so the cut after its first result removes only the
    // alternatives `p` created. Those from before `once` survive. If `p` yields no result, no cut
    // happens.
    fx.flatMap(mark[R]) { m =>      // grab a marker for the current level
      fx.flatMap(p) { a =>          // note that p is passed-by-name
        fx.map(cut(m)) { _ =>       // cut the choices back to the marker
          a
        }
      }
    }

  /** Embed a `G[X]`; handled by `handleLift` or `liftVia`.
    */
  def lift[G[_], X, R[_]](ga: G[X])(implicit in: fx.In[({ type L[x] = Lift[G, x] })#L, R]): X ! R = 
    fx.perform[({ type L[x] = Lift[G, x] })#L](Lift.Of(ga))

  def emit[O, R[_]](o: O)(implicit in: fx.In[({ type L[x] = Yield[O, x] })#L, R]): Unit ! R =
    fx.perform[({ type L[x] = Yield[O, x] })#L](Yield.Emit(o, _ => ()))

  def gets[S, A, R[_]](f: S => A)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): A ! R =
    fx.map(std.get[S, R])(f)

  def getAndSet[S, R[_]](s: S)(implicit in: fx.In[({ type L[x] = State[S, x] })#L, R]): S ! R =
    // The value answered is the state from before the `put`.
    fx.flatMap(std.get[S, R])(old => fx.map(std.put[S, R](s))(_ => old))

  /** Continue if `cond` holds, otherwise fail this branch.
    */
  def guard[R[_]](cond: Boolean)(implicit in: fx.In[Choose, R]): Unit ! R =
    if (cond) fx.pure(()) else fail

  /** Stop the program; handled by `optional`.
    */
  def abort[X, R[_]](implicit in: fx.In[Abort, R]): X ! R =
    fx.perform[Abort](Abort.Exit())

  /** The capability to generate an increasing stream of numbers. Handy for generating new names.
    */
  def fresh[R[_]](implicit in: fx.In[Fresh, R]): Long ! R =
    fx.perform[Fresh](Fresh.Next(n => n))

  def nextLong[R[_]](implicit in: fx.In[Random, R]): Long ! R =
    fx.perform[Random](Random.NextLong(n => n))

  /** A number in `[0, bound)`.
    */
  def nextInt[R[_]](bound: Int)(implicit in: fx.In[Random, R]): Int ! R =
    // `floorMod` keeps the result in `[0, bound)` for a negative `n` and a positive `bound`. For
    // example, `n = -7` with `bound = 5` gives 3. A zero `bound` makes `floorMod` throw
    // `ArithmeticException` when the answer is computed.
    fx.perform[Random](Random.NextLong(n => Math.floorMod(n, bound.toLong).toInt))

  /** A number in `[0, 1)` from the top 53 bits.
    */
  def nextDouble[R[_]](implicit in: fx.In[Random, R]): Double ! R =
    // `n >>> 11` keeps the top 53 bits, which gives a value in `[0, 2^53)`. The factor is 2^-53,
    // so the largest result is `(2^53 - 1) / 2^53`, which is below 1.
    fx.perform[Random](Random.NextLong(n => (n >>> 11) * 1.1102230246251565e-16))

  def load[K, V, R[_]](k: K)(implicit in: fx.In[({ type L[x] = Store[K, V, x] })#L, R]): Option[V] ! R =
    fx.perform[({ type L[x] = Store[K, V, x] })#L](Store.Load(k, v => v))

  def save[K, V, R[_]](k: K, v: V)(implicit in: fx.In[({ type L[x] = Store[K, V, x] })#L, R]): Unit ! R =
    fx.perform[({ type L[x] = Store[K, V, x] })#L](Store.Save(k, v, _ => ()))

  def remove[K, V, R[_]](k: K)(implicit in: fx.In[({ type L[x] = Store[K, V, x] })#L, R]): Unit ! R =
    fx.perform[({ type L[x] = Store[K, V, x] })#L](Store.Remove(k, _ => ()))

  /** Handle `State` starting from `s0`, returning the final state with the result.
    */
  def state[S](s0: S) = new StateHandler[S](s0)
  final class StateHandler[S](s0: S) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = State[S, x] })#L, R, Rest])
                               : (S, A) ! Rest =
      fx.handle(p, s0, new StatefulTailClauses[({ type L[x] = State[S, x] })#L, S, A, (S, A) ! Rest] {
        def ret(s: S, a: A): (S, A) ! Rest = fx.pure((s, a))
        def answer[X](cell: Cell[S], op: State[S, X]): X = op match {
          case State.Get(answer) => answer(cell.get)
          case State.Put(s, answer) =>
            // The cell is updated before the answer is built, so a `Get` after this `Put` sees
            // `s`.
            cell.set(s)
            answer(())
        }})
  }

  def reader[E](e: E) = new ReaderHandler[E](e)
  final class ReaderHandler[E](e: E) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Reader[E, x] })#L, R, Rest])
                               : A ! Rest =
      fx.handle(p, new TailClauses[({ type L[x] = Reader[E, x] })#L, A, A ! Rest] {
        def ret(a: A): A ! Rest = fx.pure(a)
        def answer[X](op: Reader[E, X]): X = op match {
          case Reader.Ask(answer) => answer(e)
        }})
  }

  def writer[W] = new WriterHandler[W]
  final class WriterHandler[W] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Writer[W, x] })#L, R, Rest])
                               : (List[W], A) ! Rest =
      fx.handle(p, Nil, new StatefulTailClauses[({ type L[x] = Writer[W, x] })#L, List[W], A, (List[W], A) ! Rest] {
        // The log is built newest first for constant-time prepends, and `reverse` returns it in
        // `tell` order.
        def ret(ws: List[W], a: A): (List[W], A) ! Rest = fx.pure((ws.reverse, a))
        def answer[X](cell: Cell[List[W]], op: Writer[W, X]): X = op match {
          case Writer.Tell(w, answer) =>
            cell.set(w :: cell.get)
            answer(())
        }})
  }

  /** Short-circuiting of computations. Wrap the return value in an `Either`, with early termination on `Left`.
    */
  def attempt[E] = new ErrorHandler[E]
  final class ErrorHandler[E] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Error[E, x] })#L, R, Rest])
                               : Either[E, A] ! Rest =
      fx.handle(p, new AbortClauses[({ type L[x] = Error[E, x] })#L, A, Either[E, A] ! Rest] {
        def ret(a: A): Either[E, A] ! Rest = fx.pure(Right(a))
        // The continuation is dropped here, so nothing after a `Raise` runs inside the handled
        // program.
        def abort[X](op: Error[E, X]): Either[E, A] ! Rest = op match {
          case Error.Raise(e) => fx.pure(Left(e))
        }})
  }

  /** Run the program with a different reader state.
    */
  def local[E](f: E => E) = new LocalHandler[E](f)
  final class LocalHandler[E](f: E => E) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Reader[E, x] })#L, R, Rest], 
                                         back: fx.Sub[Rest, R]): A ! R =
      // The environment is read from the outer `Reader` in `R`. The inner `reader` answers only
      // `p`'s asks with `f(e)`, and code after `local` still sees `e`.
      fx.flatMap(ask[E, R]) { e => 
        fx.embed(reader[E](f(e)).apply[R, Rest, A](p))
      }
  }

  /** Handle the writes of `p`, returning them with the result and passing them on
    * to the enclosing writer.
    */
  def listen[W] = new ListenHandler[W]
  final class ListenHandler[W] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Writer[W, x] })#L, R, Rest], 
                                         back: fx.Sub[Rest, R]): (List[W], A) ! R =
      // The writes of `p` are buffered and reach the enclosing writer only after `p` returns, in
      // their original order. If `p` never returns normally, they are never passed on.
      fx.flatMap(fx.embed[Rest, R, (List[W], A)](writer[W](p))) { case (ws, a) =>
        fx.map(tellAll[W, R](ws)){ _ => (ws, a) }
      }
  }

  /** Handle the writes of `p` and pass `f` of them on to the enclosing writer.
    */
  def censor[W](f: List[W] => List[W]) = new CensorHandler[W](f)
  final class CensorHandler[W](f: List[W] => List[W]) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Writer[W, x] })#L, R, Rest], 
                                         back: fx.Sub[Rest, R]): A ! R =
      fx.flatMap(fx.embed[Rest, R, (List[W], A)](writer[W](p))) { case (ws, a) =>
        // `f` sees the complete list of `p`'s writes, so it may drop, reorder or add entries
        // before they are passed on.
        fx.map(tellAll[W, R](f(ws))){ _ => a }
      }
  }

  private def tellAll[W, R[_]](ws: List[W])(implicit in: fx.In[({ type L[x] = Writer[W, x] })#L, R]): Unit ! R =
    // The fold keeps the order of `ws`. An empty list performs no `tell`.
    ws.foldLeft(fx.pure[Unit, R](())){ (p, w) => fx.flatMap(p){ _ => tell(w) } }

  /** Called with each operation of `E` before it is performed.
    */
  trait Observe[E[_], R[_]] {
    def apply[X](op: E[X]): Unit ! R
  }

  /** Run `f` before each `E` operation of `p`, then perform the operation.
    */
  def observe[E[_], R[_], A](p: A ! R)
                            (f: Observe[E, R])
                            (implicit in: fx.In[E, R]): A ! R =
    fx.intercept(p, new Clauses[E, A, A ! R] {
      def ret(a: A): A ! R = fx.pure(a)
      def op[X](op: E[X], k: X => A ! R): A ! R =
        // `f` runs before the operation, which is then performed again in `R`, so an enclosing `E`
        // handler still answers it.
        fx.flatMap(fx.flatMap(f(op)){ _ => fx.perform[E](op) })(k)
    })

  /** Gets each operation together with a program that performs it.
    */
  trait Around[E[_], R[_]] {
    def apply[X](op: E[X], proceed: X ! R): X ! R
  }

  /** Replace each `E` operation of `p` by what `f` makes of it.
    */
  def around[E[_], R[_], A](p: A ! R)
                           (f: Around[E, R])
                           (implicit in: fx.In[E, R]): A ! R =
    fx.intercept(p, new Clauses[E, A, A ! R] {
      def ret(a: A): A ! R = fx.pure(a)
      def op[X](op: E[X], k: X => A ! R): A ! R =
        // `f` may run `proceed` once, several times or not at all. If it never runs it, the `E`
        // handler never sees the operation.
        fx.flatMap(f(op, fx.perform[E](op)))(k)
    })

  /** Handle `Lift[G, _]` with `Distributes[G]`, wrapping the result in `G`.
    */
  def handleLift[G[_]] = new HandleLiftHandler[G]
  final class HandleLiftHandler[G[_]] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Lift[G, x] })#L, R, Rest], 
                                         G: Distributes[G])
                               : G[A] ! Rest =
      fx.handle(p, new Clauses[({ type L[x] = Lift[G, x] })#L, A, G[A] ! Rest] {
        def ret(a: A): G[A] ! Rest = fx.pure(G.pure(a))
        def op[X](op: Lift[G, X], k: X => G[A] ! Rest): G[A] ! Rest = op match {
          // The continuation may run zero times (`None`, `Left`, `Failure`, empty list) or many
          // times (once per list element), depending on the instance.
          case Lift.Of(gx) => G.flatMapIn(fx)(gx)(k)
        }})
  }

  /** Translate `Lift[G, _]` into `Lift[H, _]` through `nt`.
    */
  def liftVia[G[_], H[_]](nt: G ~> H) = new LiftViaHandler[G, H](nt)
  final class LiftViaHandler[G[_], H[_]](nt: G ~> H) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Lift[G, x] })#L, R, Rest], 
                                         in: fx.In[({ type L[x] = Lift[H, x] })#L, Rest])
                               : A ! Rest =
      fx.handle(p, new Clauses[({ type L[x] = Lift[G, x] })#L, A, A ! Rest] {
        def ret(a: A): A ! Rest = fx.pure(a)
        def op[X](op: Lift[G, X], k: X => A ! Rest): A ! Rest = op match {
          case Lift.Of(gx) => fx.flatMap(lift[H, X, Rest](nt(gx)))(k)
        }
      })
  }

  /** Handle `Abort`: `None` if the program aborts, else `Some` of its result.
    */
  def optional[R[_], Rest[_], A](p: A ! R)
                                (implicit sp: fx.Split[Abort, R, Rest])
                                : Option[A] ! Rest =
    fx.handle(p, new AbortClauses[Abort, A, Option[A] ! Rest] {
      def ret(a: A): Option[A] ! Rest = fx.pure(Some(a))
      // The continuation is dropped here, so nothing after the `Exit` runs inside the handled
      // program.
      def abort[X](op: Abort[X]): Option[A] ! Rest = fx.pure(None)
    })

  /** Handle `Fresh`, counting up from `n0`.
    */
  def freshFrom(n0: Long) = new FreshHandler(n0)
  final class FreshHandler(n0: Long) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[Fresh, R, Rest])
                               : A ! Rest =
      fx.handle(p, n0, new StatefulTailClauses[Fresh, Long, A, A ! Rest] {
        def ret(n: Long, a: A): A ! Rest = fx.pure(a)
        def answer[X](cell: Cell[Long], op: Fresh[X]): X = op match {
          case Fresh.Next(answer) =>
            val n = cell.get
            // The value before the increment is answered, so `freshFrom(0)` yields 0, 1, 2 and so
            // on. Past `Long.MaxValue` the counter wraps to `Long.MinValue`.
            cell.set(n + 1L)
            answer(n)
        }})
  }

  /** Handle `Random` with a SplitMix64 generator seeded with `seed`.
    */
  def random(seed: Long) = new RandomHandler(seed)
  final class RandomHandler(seed: Long) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[Random, R, Rest])
                               : A ! Rest =
      fx.handle(p, seed, new StatefulTailClauses[Random, Long, A, A ! Rest] {
        def ret(s: Long, a: A): A ! Rest = fx.pure(a)
        def answer[X](cell: Cell[Long], op: Random[X]): X = op match {
          case Random.NextLong(answer) =>
            // The same `seed` always produces the same sequence of numbers, because the only state
            // is the seed held in the cell.
            val (s, n) = Std.splitmix(cell.get)
            cell.set(s)
            answer(n)
        }})
  }

  /** Handle `Store` with an immutable map starting at `m0`, returning the final map with the result.
    */
  def store[K, V](m0: Map[K, V]) = new StoreHandler[K, V](m0)
  final class StoreHandler[K, V](m0: Map[K, V]) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Store[K, V, x] })#L, R, Rest])
                               : (Map[K, V], A) ! Rest =
      fx.handle(p, m0, new StatefulTailClauses[({ type L[x] = Store[K, V, x] })#L, Map[K, V], A, (Map[K, V], A) ! Rest] {
        def ret(m: Map[K, V], a: A): (Map[K, V], A) ! Rest = fx.pure((m, a))
        def answer[X](cell: Cell[Map[K, V]], op: Store[K, V, X]): X = op match {
          case Store.Load(k, answer) =>
            answer(cell.get.get(k))
          case Store.Save(k, v, answer) =>
            // `updated` replaces any value already saved under `k`.
            cell.set(cell.get.updated(k, v))
            answer(())
          case Store.Remove(k, answer) =>
            // Removing a key that is not present leaves the map unchanged.
            cell.set(cell.get - k)
            answer(())
        }})
  }

  /** Capture the continuation up to the enclosing `reset` and pass it to `f`.
    */
  def shift[A, B, R[_], Rr[_]](f: (A => B ! R) => B ! R)
                              (implicit in: fx.In[({ type L[x] = Control[B ! R, x] })#L, Rr]): A ! Rr =
    fx.perform[({ type L[x] = Control[B ! R, x] })#L](Control.Shift[B ! R, A](f))

  /** Delimit the continuations captured by `shift` in `p`.
    */
  def reset[B, R[_]](p: B ! ({ type L[x] = Sum[R, ({ type M[y] = Control[B ! R, y] })#M, x] })#L): B ! R =
    fx.handleLast(p, new Clauses[({ type M[y] = Control[B ! R, y] })#M, B, B ! R] {
      def ret(b: B): B ! R = fx.pure(b)
      def op[X](op: Control[B ! R, X], k: X => B ! R): B ! R = op match {
        // `f` receives the continuation up to the `reset`. It may call it zero or more times, and
        // its result becomes the result of the `reset`.
        case Control.Shift(f) => f(k)
      }
    })
  
  final class RecoverHandler[E] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (h: E => A ! Rest)
                               (implicit sp: fx.Split[({ type L[x] = Error[E, x] })#L, R, Rest]): A ! Rest =
      fx.flatMap(attempt[E].apply[R, Rest, A](p)) {
        case Right(a) => fx.pure(a)
        // `h` runs outside the `Error` handler of this call, so an error it raises is not caught
        // by this `recover`.
        case Left(e) => h(e)
      }
  }

  /** Exception-style catching: continue with `h` when the program raises an error.
    */
  def recover[E] = new RecoverHandler[E]

  /** A variant of `State` to collect a log of `O`-typed entries, in order of `emit`ting.
    */
  def collect[O] = new CollectHandler[O]
  final class CollectHandler[O] {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Yield[O, x] })#L, R, Rest])
                               : (List[O], A) ! Rest =
      fx.handle(p, Nil,
        new StatefulTailClauses[({ type L[x] = Yield[O, x] })#L, List[O], A, (List[O], A) ! Rest] {
          // The log is built newest first for constant-time prepends, and `reverse` returns it in
          // `emit` order.
          def ret(os: List[O], a: A): (List[O], A) ! Rest = fx.pure((os.reverse, a))
          def answer[X](cell: Cell[List[O]], op: Yield[O, X]): X = op match {
            case Yield.Emit(o, answer) =>
              cell.set(o :: cell.get)
              answer(())
          }})
  }

  /** Run `f` for every emitted value.
    */
  def each[O]: EachHandler[O] = new EachHandler[O]
  final class EachHandler[O] {
    def apply[R[_], Rest[_], A](p: A ! R)
                                   (f: O => Unit ! Rest)
                                   (implicit sp: fx.Split[({ type L[x] = Yield[O, x] })#L, R, Rest])
                                   : A ! Rest =
      fx.handle(p, new Clauses[({ type L[x] = Yield[O, x] })#L, A, A ! Rest] {
        def ret(a: A): A ! Rest = fx.pure(a)
        def op[X](op: Yield[O, X], k: X => A ! Rest): A ! Rest = op match {
          case Yield.Emit(o, answer) =>
            // `f` runs in `Rest` before the program resumes, so its effects are ordered between
            // consecutive emits.
            fx.flatMap(f(o)) { _ => k(answer(())) }
        }})
  }

  /** Collect at most `n` emitted values; the program stops at the next `emit` after that.
    */
  def take[O](n: Int) = new TakeHandler[O](n)
  final class TakeHandler[O](n: Int) {
    def apply[R[_], Rest[_], A](p: A ! R)
                               (implicit sp: fx.Split[({ type L[x] = Yield[O, x] })#L, R, Rest])
                               : (List[O], Option[A]) ! Rest =
      fx.handle(p, (n, Nil),
        new StatefulClauses[({ type L[x] = Yield[O, x] })#L, (Int, List[O]), A, (List[O], Option[A]) ! Rest] {
          def ret(s: (Int, List[O]), a: A): (List[O], Option[A]) ! Rest = fx.pure((s._2.reverse, Some(a)))
          def op[X](s: (Int, List[O]), op: Yield[O, X], k: (X, (Int, List[O])) => (List[O], Option[A]) ! Rest): (List[O], Option[A]) ! Rest = op match {
            case Yield.Emit(o, answer) =>
              // Once the budget is used up, the next `emit` ends the handled program without
              // calling `k`, and the result is `None`. With `n = 2`, emits of a, b, c give
              // `(List(a, b), None)`. Emitting exactly two and returning gives `Some`. A budget of
              // zero or less stops at the first `emit`.
              if (s._1 <= 0) fx.pure((s._2.reverse, None))      // abort!
              else k(answer(()), (s._1 - 1, o :: s._2))         // continue with one fewer element requested
          }})
  }

  /** The pending alternatives of `all`, most recent first.
    */
  final class Pending[B](val stack: List[Pending[B] => B],
                          /* how many alternatives are available to a cut here */
                          val depth: Int) {

    def push(alt: Pending[B] => B): Pending[B] =
      // Each pushed alternative raises the depth by one, so a `Mark` taken now, then cut to later,
      // drops exactly the alternatives pushed after it.
      new Pending(alt :: stack, depth + 1)

    def cutTo(m: Int): Pending[B] = 
      // Keeps the newest `depth - m` entries off the stack, since the most recent alternatives sit
      // at the head. For example, depth 5 and mark 2 drop three entries and leave depth 2. A mark
      // at or above the current depth has nothing to cut, so the same instance is returned.
      if (m >= depth) this else new Pending(stack drop (depth - m), m)
  }
  object Pending {
    def empty[B]: Pending[B] = new Pending(Nil, 0)
  }

  /** A choice point of `first`.
    */
  final class Alternative[B](val k: (Any, Alternative[B]) => B,
                              /* the choices not yet tried */
                              val ways: List[Any],
                              /* the alternatives available when those are exhausted */
                              val below: Alternative[B],
                              /* how many alternatives are available to a cut here */
                              val depth: Int)

  /** Explore the branches depth-first and return the first result, or `None` if every branch fails.
    */
  def first[R[_], Rest[_], A](p: A ! R)
                             (implicit sp: fx.Split[Choose, R, Rest])
                             : Option[A] ! Rest = {
    type S = Alternative[Option[A] ! Rest]
    // Null stands for "no alternatives left". `depth` and `back` treat it as depth 0 and as the
    // point where the search ends with `None`.
    fx.handle(p, null.asInstanceOf[S], new StatefulClauses[Choose, S, A, Option[A] ! Rest] {
      def ret(s: S, a: A): Option[A] ! Rest = fx.pure(Some(a))

      def depth(s: S): Int = if (s == null) 0 else s.depth

      // resume the most recent alternative, or give up when none is left
      def back(s: S): Option[A] ! Rest =
        if (s == null) fx.pure(None)
        else {
          val after = s.ways.tail
          // When only one way remains after this one, the node is popped by resuming with `below`.
          // A node with an empty `ways` list is never kept, so `back` can always take `ways.head`
          // without checking.
          s.k(s.ways.head, if (after.isEmpty) s.below else new Alternative[Option[A] ! Rest](s.k, after, s.below, s.depth))
        }

      def op[X](s: S, op: Choose[X], k: (X, S) => Option[A] ! Rest): Option[A] ! Rest = op match {
        case Choose.Among(xs) =>
          if (xs.isEmpty) back(s)
          else if (xs.tail.isEmpty) k(xs.head, s)
          else k(xs.head, new Alternative[Option[A] ! Rest](k.asInstanceOf[(Any, S) => Option[A] ! Rest], xs.tail, s, depth(s) + 1))
        case Choose.Mark(answer) =>
          k(answer(depth(s)), s)
        case Choose.Cut(m, answer) =>
          // drop the alternatives created after the mark
          var t = s
          // Alternative depths count the nodes in the `below` chain, so walking down until `depth
          // <= m` removes the choice points created after the mark. Null means none are left.
          while (t != null && t.depth > m) t = t.below
          k(answer(()), t)
      }
    })
  }

  /** Gather the results of all the non-deterministic branches, in order.
    */
  def all[R[_], Rest[_], A](p: A ! R)
                           (implicit sp: fx.Split[Choose, R, Rest])
                           : List[A] ! Rest = {
    // takes the results found so far and finishes the search
    type K = List[A] => List[A] ! Rest
    type S = Pending[K]

    // Each branch yields a function from the results found so far to the finished search, so the
    // alternatives can thread the result list through one another. It is applied to `Nil` at the
    // end.
    fx.flatMap(fx.handle(p, Pending.empty[K], new StatefulClauses[Choose, S, A, K ! Rest] {
      // `found` is kept newest first, so prepending is constant time. It is reversed once, when
      // the stack runs empty.
      def ret(s: S, a: A): K ! Rest = fx.pure { (found: List[A]) => back(s, a :: found) }

      def back(s: S, found: List[A]): List[A] ! Rest = s.stack match {
        // Resuming an alternative pops it, so its own branch sees the depth it had before the
        // push.
        case alt :: below => alt(new Pending(below, s.depth - 1))(found)
        case Nil          => fx.pure(found.reverse)
      }

      def go[X](k: (X, S) => K ! Rest, ys: List[X], s: S): K ! Rest =
        // An empty choice is a failed branch. It contributes no result and moves on to the next
        // pending alternative.
        if (ys.isEmpty) fx.pure { (found: List[A]) => back(s, found) }
        else if (ys.tail.isEmpty) k(ys.head, s)
        else k(ys.head, s.push(below => (found: List[A]) => fx.flatMap(go(k, ys.tail, below))(_(found))))

      def op[X](s: S, op: Choose[X], k: (X, S) => K ! Rest): K ! Rest = op match {
        case Choose.Among(xs)      => go(k, xs, s)
        case Choose.Mark(answer)   => k(answer(s.depth), s)
        case Choose.Cut(m, answer) => k(answer(()), s.cutTo(m))
      }
    }
    /* start with no results found */
    ))(_.apply(Nil))
  }
}
