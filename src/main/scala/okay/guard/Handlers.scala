package okay.guard

import okay.effects.*
import okay.effects.json.Json

/** What the guard needs from its host. [[decide]] defaults to the rule set alone; [[approved]]
  * defaults to doing nothing. */
trait Gate {
  def recorded(e: Entry): Unit                                        // an entry was journaled
  def rules(call: Call): List[Rule]                                   // the rules for this call
  def ask(call: Call, reason: String, answer: Verdict => Unit): Unit  // a human decides; may answer later
  def now: Long                                                       // the current time
  /** Make the call. Default: the rule set alone decides. */
  def decide(call: Call, answer: Judged => Unit): Unit =
    // This default answers before returning, so the decide handler resumes in place.
    answer(Why.rules(rules(call), call))
  /** The call was let through. */
  def approved(call: Call): Unit = ()
}

/** Judges single actions through a [[Gate]]; there is no agent or tool server to write to. */
final class Judging[F <: Runner & Singleton](gate: Gate)(implicit val fx: F):

  /**
   * Lines for the agent and the tool server are dropped. Everything else goes to the gate,
   * including decide and approved, so its overrides apply.
   */
  private val handlers = Handlers[F](
    new Guard[F],
    new Platform:
      def toAgent(line: String)                = ()
      def toServer(line: String)               = ()
      def recorded(e: Entry)                   = gate.recorded(e)
      def rules(call: Call)                    = gate.rules(call)
      def now                                  = gate.now
      def ask(call: Call, r: String, a: Verdict => Unit) = gate.ask(call, r, a)
      override def decide(call: Call, a: Judged => Unit) = gate.decide(call, a)
      override def approved(call: Call)        = gate.approved(call)
  )

  /**
   * The Option from runGuard is dropped. A pending gate answer resumes the run from its callback,
   * after apply has returned.
   */
  def apply(action: Action)(enforce: Outcome => Unit): Unit =
    handlers.runGuard(handlers.guard.decided(action, enforce))

  def done(action: Action, result: Either[String, Json], ms: Option[Long] = None): Unit =
    handlers.runGuard(handlers.guard.finished(action, result, ms))

/** Runs the guard's effects against a [[Platform]]. */
final class Handlers[F <: Runner & Singleton](val guard: Guard[F], platform: Platform):
  /**
   * Typed as the guard's own runner so the imported run and Pure match its effects.
   */
  val fx: guard.fx.type = guard.fx
  import guard.G
  import fx.{!, run, Pure}
  import okay.guard.Decide.*
  import okay.guard.Human.*
  import okay.guard.Wire.*

  /**
   * The first entry gets 1. Numbering carries on across runs and resumed continuations of this
   * instance.
   */
  private var seq = 0L  // numbers the journal entries

  // the rows left after each handler has taken its effect off the end
  type R1[X] = (Wire + Journal + Decide + Human)[X]
  type R2[X] = (Wire + Journal + Decide)[X]
  type R3[X] = (Wire + Journal)[X]

  /** Answers the time from the platform. */
  private def clock[A](p: A ! G): A ! R1 =
    fx.handle(p, new TailClauses[Clock, A, A ! R1]:
      def ret(a: A) = fx.pure(a)
      def answer[C](c: Clock[C]): C = c match
        case Clock.Now() => platform.now)

  /** Asking a human suspends the run; the platform's answer resumes it later. */
  private def human[A](p: A ! R1): Option[A] ! R2 =
    // The continuation already includes this handler and the clock, so the callback adds only the
    // handlers below, through runRest.
    fx.handle(p, new Clauses[Human, A, Option[A] ! R2]:
      def ret(a: A) = fx.pure(Some(a))
      def op[C](o: Human[C], k: C => Option[A] ! R2) = o match
        case Ask(action, reason) =>
          platform.ask(action, reason, v => runRest(k(v)))
          fx.pure(None)
    )

  /** The platform decides. An answer given at once resumes here; a later one resumes the rest of
    * the run from the callback. */
  private def decide[A](p: Option[A] ! R2): Option[A] ! R3 =
    // If the platform answers before decide returns, `waiting` is still false, so the verdict is
    // kept and resumed here. A later answer finds `waiting` set and runs the rest through wire and
    // journal itself, because this handler has already yielded None.
    fx.handle(p, new Clauses[Decide, Option[A], Option[A] ! R3]:
      def ret(a: Option[A]) = fx.pure(a)
      def op[C](o: Decide[C], k: C => Option[A] ! R3) = o match
        case Approved(call) =>
          platform.approved(call)
          k(())
        case On(call) =>
          var now: Option[Judged] = None
          var waiting             = false
          platform.decide(call, j =>
            if waiting       then run(wire(journal(k(j))))
            else now = Some(j)
          )
          waiting = true
          now match
            case Some(j) => k(j)
            case None    => fx.pure(None) // the answer comes later, through the callback
    )

  private def journal[A](p: A ! R3): A ! Wire =
    // Each entry takes the platform's time at the moment it is recorded.
    fx.handle(p, new TailClauses[Journal, A, A ! Wire]:
      def ret(a: A) = fx.pure(a)
      def answer[C](c: Journal[C]): C = c match
        case Journal.Record(kind, id, method, tool, body, note, ms) =>
          seq += 1
          platform.recorded(Entry(seq, platform.now, kind, id, method, tool, body, note, ms)))

  private def wire[A](p: A ! Wire): A ! Pure =
    fx.handle(p, new TailClauses[Wire, A, A ! Pure]:
      def ret(a: A) = fx.pure(a)
      def answer[C](c: Wire[C]): C = c match
        case ToAgent(line)  => platform.toAgent(line)
        case ToServer(line) => platform.toServer(line))

  /** Runs what is left below the human handler. */
  private def runRest[A](p: Option[A] ! R2): Option[A] = run(wire(journal(decide(p))))

  /** Runs a guard program; None while it waits for an answer. */
  def runGuard[A](p: A ! guard.G): Option[A] = runRest(human(clock(p)))

  /** A line from the agent. */
  def fromAgent(line: String): Unit  = runGuard(guard.fromAgent(line))

  /** A line from the tool server. */
  def fromServer(line: String): Unit = runGuard(guard.fromServer(line))

  /** Reports an entry through the guard. */
  def report(kind: Entry.Kind, body: Json, note: String): Unit =
    runGuard(guard.report(kind, body, note))

/** A service the guard can call. */
trait Adapter:
  /** The operations the service offers. */
  def operations: Vector[Json]
  /** Calls an operation; the result comes through `answer`. */
  def invoke(service: String, operation: String, arguments: Json)(answer: Either[String, Json] => Unit): Unit

/** A [[Gate]] that can also write lines to the agent and to the tool server. */
trait Platform extends Gate:
  def toAgent(line: String): Unit
  def toServer(line: String): Unit
