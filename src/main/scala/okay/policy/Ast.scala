package okay.policy

/** A position in the source, for error messages. */
final case class Pos(line: Int, col: Int):
  /**
   * This prints as "line:col", for example "3:14", which is what `Problem` puts before its
   * message.
   */
  override def toString = s"$line:$col"

/** A problem found in a policy, with where it is. */
final case class Problem(pos: Pos, message: String):
  override def toString = s"$pos: $message"

/** The things a value can be. A `Rec` is a record type the policy declared; an `Entity` is a
  * named type.
  */
enum Sort:
  case Int, Dec, Text, Bool
  case Entity(name: String)
  case Rec(name: String)
  case ListOf(elem: Sort)

  override def toString = this match
    case Entity(n) => n
    case Rec(n)    => n
    case ListOf(e) => s"List[$e]"
    // Int, Dec, Text and Bool print their own case name. Entity and Rec print only the bare name,
    // so an entity and a record with the same name print alike.
    case other => other.productPrefix

/** A comparison between two values. */
enum Cmp:
  case Eq, Ne, Lt, Le, Gt, Ge

  def text = this match
    case Eq => "="
    case Ne => "!="
    case Lt => "<"
    case Le => "<="
    case Gt => ">"
    case Ge => ">="

/** An expression: an argument, a computation over arguments, or a literal value. */
enum Expr:
  case IntLit(value: BigInt, pos: Pos)
  case DecLit(value: BigDecimal, pos: Pos)
  case TextLit(value: String, pos: Pos)
  case Var(name: String, pos: Pos)
  case Apply(name: String, args: List[Expr], pos: Pos)
  case Add(a: Expr, b: Expr, pos: Pos)
  case Sub(a: Expr, b: Expr, pos: Pos)
  case Mul(a: Expr, by: Expr, pos: Pos)
  /** A list given inline. */
  case ListLit(items: List[Expr], pos: Pos)
  /** A record given inline, as named fields. */
  case RecLit(fields: List[(String, Expr)], pos: Pos)

  /**
   * Every case takes a `pos` field, which implements this member. A new case must have one too or
   * it will not compile.
   */
  def pos: Pos

/** A condition: what a rule matches on. */
enum Cond:
  case Compare(a: Expr, cmp: Cmp, b: Expr, pos: Pos)
  case In(a: Expr, options: List[Expr], pos: Pos)
  /** A fact used as a yes-or-no question. */
  case Holds(name: String, args: List[Expr], pos: Pos)
  /** Text starting with, ending with, or containing other text. */
  case Text(a: Expr, op: TextOp, b: Expr, pos: Pos)
  /**
   * And and Or carry no position of their own, which is why `Cond` has no shared `pos` member.
   */
  case And(a: Cond, b: Cond)
  case Or(a: Cond, b: Cond)
  case Not(c: Cond, pos: Pos)
  /** A flag, named by its path. */
  case Flag(path: String, pos: Pos)
  /** Whether something at the path is present. */
  case Has(path: String, pos: Pos)
  /** True when the body holds for every element of a list. `name` names the element within that
    * body. */
  case Every(name: String, list: String, body: Cond, pos: Pos)
  /** True when the body holds for at least one element. */
  case Exists(name: String, list: String, body: Cond, pos: Pos)

/** The text comparisons. */
enum TextOp:
  case Starts, Ends, Contains
  /**
   * The lower-cased case name, so Starts gives "starts". Renaming a case changes this text.
   */
  def word = productPrefix.toLowerCase

/** A resolution: what the rule decides. */
enum Verdict:
  case Allow, Ask, Deny
  def word = productPrefix.toLowerCase

/** Where a webhook is sent: an address given directly, or the name of an environment variable. */
enum Hook:
  case Url(url: String)
  case Env(variable: String)

/** Which resolutions a notice is sent for. */
enum NoticeOn:
  case Allow, Ask, Deny, Approved, Refused, TimedOut
  def words: String = this match
    // This is the only case whose text is not just the lower-cased name, which would read
    // "timedout".
    case TimedOut => "timed out"
    case other => other.productPrefix.toLowerCase

/** What a rule, a notice or a count applies to: one tool, any tool from one server, or any tool
  * from any server. */
enum Target:
  case Tool(name: String)
  case Server(name: String)
  case Any

  def word: String = this match
    case Tool(n)   => n
    // Server("fs") prints as "fs.*", and Any prints as "*".
    case Server(s) => s"$s.*"
    case Any       => "*"

/** The change an update makes. */
enum Change:
  case Set, Add, Sub

  def text = this match
    case Set => "="
    case Add => "+="
    case Sub => "-="

/** A change a rule or a count makes to a keyed state when it applies. */
final case class Update(state: String, key: List[Expr], change: Change, value: Expr, pos: Pos)

/** Where a fact's value is fetched from: a tool, its arguments, and a path `at` into its answer. */
final case class Fetch(tool: String, args: List[(String, Expr)], at: String, pos: Pos)

/** A typed name. */
final case class Param(name: String, sort: Sort, pos: Pos, optional: Boolean = false)

/** The period a `state` counts across. */
enum Window:
  case Minute, Hour, Day
  def word = productPrefix.toLowerCase
  /** The period in milliseconds. */
  def millis: Long = this match
    // Sixty seconds of 1000 ms each. An hour is 60 × 60_000 and a day is 24 × 3_600_000.
    case Minute => 60_000L
    case Hour   => 3_600_000L
    case Day    => 86_400_000L

/** One condition a test assumes before it runs. A `holds` gives a fact yes or no; a `value` gives
  * it a value. */
enum Given:
  case Holds(name: String, args: List[Expr], truth: Boolean, pos: Pos)
  case Value(name: String, args: List[Expr], value: Expr, pos: Pos)

/** A call's argument in a test, named. */
final case class Arg(name: String, value: Expr, pos: Pos)

/** A top-level declaration, as written. */
enum Decl:
  case Type(name: String, pos: Pos)
  /** A named collection of fields. */
  case Record(name: String, fields: List[Param], pos: Pos)
  case Fact(name: String, params: List[Param], result: Option[Sort], source: Option[String], pos: Pos, fetch: Option[Fetch] = None)
  case State(name: String, params: List[Param], sort: Sort, window: Option[Window], init: Expr, pos: Pos)
  case Call(tool: String, params: List[Param], pos: Pos, reads: Boolean = false)
  case Rule(verdict: Verdict, target: Target, when: Option[Cond], updates: List[Update],
            because: Option[String], pos: Pos, notifies: List[String] = Nil)
  case Default(verdict: Verdict, pos: Pos)
  case Webhook(name: String, at: Hook, pos: Pos)
  case Notify(names: List[String], on: NoticeOn, target: Target, when: Option[Cond], pos: Pos)
  /** Counts what matches, with the updates it makes; it has no verdict. */
  case Count(target: Target, when: Option[Cond], updates: List[Update], pos: Pos)
  /** A case bundled with the policy, with the verdict it expects. */
  case Test(name: String, givens: List[Given], caller: String, tool: String, args: List[Arg],
            expect: Verdict, because: Option[String], pos: Pos)

  /**
   * As with `Expr`, each case's `pos` field implements this, so every declaration can be placed in
   * an error message.
   */
  def pos: Pos

final case class Policy(name: String, decls: List[Decl]):
  /**
   * These are defs, so each call filters `decls` afresh. The result keeps the order the
   * declarations were written in.
   */
  def types       = decls.collect { case d: Decl.Type => d }
  def records     = decls.collect { case d: Decl.Record => d }
  def facts       = decls.collect { case d: Decl.Fact => d }
  def states      = decls.collect { case d: Decl.State => d }
  def calls       = decls.collect { case d: Decl.Call => d }
  def rules       = decls.collect { case d: Decl.Rule => d }
  def counts      = decls.collect { case d: Decl.Count => d }
  def defaults    = decls.collect { case d: Decl.Default => d }
  def webhooks    = decls.collect { case d: Decl.Webhook => d }
  def notices     = decls.collect { case d: Decl.Notify => d }

/** A test file: the policy it is for, and the cases. */
final case class TestFile(policy: String, tests: List[Decl.Test], pos: Pos)
