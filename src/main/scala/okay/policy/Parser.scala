/*
 * Turns policy text into a Policy, or test text into a TestFile, in two stages. Lexer cuts the
 * text into a vector of tokens, each with a line and column, and ends the vector with an End
 * token. Parsing walks that vector by recursive descent with one cursor. A parse error is thrown
 * as Fail and caught only in policy() or tests(), which return it as Left. Conditions nest as or,
 * then and, then not, then a comparison; expressions nest as + and -, then *, then a single value.
 */
package okay.policy

/**
 * Each token keeps the position of its first character, so a problem can point at where the token
 * starts.
 */
private[policy] enum Tok:
  case Name(text: String, pos: Pos)
  case IntNum(value: BigInt, pos: Pos)
  case DecNum(value: BigDecimal, pos: Pos)
  case Str(value: String, pos: Pos)
  case Sym(text: String, pos: Pos)
  case End(pos: Pos)

  /**
   * Each case supplies this through its own pos field, so the parser can read a position without
   * matching on the kind of token.
   */
  def pos: Pos

  /** The token as a message quotes it. */
  def show: String = this match
    case Tok.Name(t, _)   => s"'$t'"
    case Tok.IntNum(v, _) => v.toString
    case Tok.DecNum(v, _) => v.toString
    // Shows the decoded value, so escapes read in the lexer are not written back.
    case Tok.Str(v, _)    => s"\"$v\""
    case Tok.Sym(t, _)    => s"'$t'"
    // Lets a message read "expected ')', found the end".
    case Tok.End(_)       => "the end"

/** Cuts a text into tokens; `--` starts a comment to the end of the line. */
private[policy] object Lexer:

  // Longer symbols first, so that `<=` is not read as `<` and `=`.
  private val symbols = List(
    "!=", "<=", ">=", "+=", "-=", ".*", "(", ")", "[", "]", "{", "}", ",", ":",
    "=", "<", ">", "+", "-", "*", "?",
  )

  /**
   * Reads the text in one pass. It stops at the first problem and returns it as Left; otherwise it
   * returns the tokens followed by End.
   */
  def apply(text: String): Either[Problem, Vector[Tok]] =
    val out = scala.collection.mutable.ArrayBuffer.empty[Tok]
    var i = 0
    var line = 1
    var lineStart = 0
    var problem: Option[Problem] = None
    // A def, so it is worked out from the current i when called. Tokens therefore save it in `at`
    // before i moves. For example, i = 7 and lineStart = 4 give column 4.
    def pos = Pos(line, i - lineStart + 1)
    while problem.isEmpty && i < text.length do
      val c = text(i)
      // The next line's first character gets column 1 because lineStart is set just past the
      // newline.
      if c == '\n' then
        i += 1
        line += 1
        lineStart = i
      else if c.isWhitespace then i += 1
      else if text.startsWith("--", i) then
        // Stops before the newline and leaves it to the branch above, so the line count stays
        // right after a comment.
        while i < text.length && text(i) != '\n' do i += 1
      else if c.isLetter || c == '_' then
        val at = pos
        val start = i
        // A dot goes on a name when a letter or `_` follows it.
        while i < text.length && (text(i).isLetterOrDigit || text(i) == '_' ||
            text(i) == '.' && i + 1 < text.length && (text(i + 1).isLetter || text(i + 1) == '_')) do i += 1
        // "server.tool" becomes one Name. In "x.*" the dot is followed by '*', so the name ends at
        // x and ".*" becomes a Sym.
        out += Tok.Name(text.substring(start, i), at)
      else if c.isDigit then
        val at = pos
        val start = i
        while i < text.length && text(i).isDigit do i += 1
        // "3.5" becomes a DecNum, but "3." stays IntNum 3 because no digit follows the dot. A
        // leading '-' is never part of a number here; factor() joins it to the number.
        if i + 1 < text.length && text(i) == '.' && text(i + 1).isDigit then
          i += 1
          while i < text.length && text(i).isDigit do i += 1
          out += Tok.DecNum(BigDecimal(text.substring(start, i)), at)
        else out += Tok.IntNum(BigInt(text.substring(start, i)), at)
      else if c == '"' then
        val at = pos
        val b = new StringBuilder
        i += 1
        var closed = false
        while problem.isEmpty && !closed && i < text.length do
          text(i) match
            case '"' =>
              closed = true
              i += 1
            // A backslash as the last character of the text falls to the plain case below, and the
            // text is then reported as not closed.
            case '\\' if i + 1 < text.length =>
              text(i + 1) match
                case '"'   => b += '"'
                case '\\'  => b += '\\'
                case 'n'   => b += '\n'
                case 't'   => b += '\t'
                // This problem points at the backslash. The other text problems point at the
                // opening quote.
                case other => problem = Some(Problem(pos, s"an unknown escape \\$other"))
              i += 2
            // A text may not span lines. A newline ends the loop with this problem, because i is
            // not advanced.
            case '\n' => problem = Some(Problem(at, "a text not closed on its line"))
            case ch =>
              b += ch
              i += 1
        if problem.isEmpty && !closed then problem = Some(Problem(at, "a text not closed"))
        // The token is added even after a problem, but the Left returned at the end discards it.
        out += Tok.Str(b.toString, at)
      else symbols.find(text.startsWith(_, i)) match
        case Some(s) =>
          out += Tok.Sym(s, pos)
          i += s.length
        case None =>
          problem = Some(Problem(pos, s"an unexpected character '$c'"))
    // End takes the position just past the last character, so "found the end" points there.
    problem.toLeft(out.toVector :+ Tok.End(pos))

/** Reads a policy's text into a [[Policy]], or a file of tests into a
 *  [[TestFile]]. The first problem stops the reading. */
object Parser:

  /** The words that open a declaration. */
  private val declWords = Set(
    "type", "fact", "state", "call", "allow", "ask", "deny", "count", "test",
    "default", "webhook", "notify",
  )

  /** The words a name must not be. */
  private val keywords = declWords ++ Set(
    "policy", "when", "then", "because", "and", "or", "not", "in",
  )

  /**
   * A lexer problem skips parsing entirely, because flatMap only runs on Right.
   */
  def parse(text: String): Either[Problem, Policy] =
    Lexer(text).flatMap(toks => Parsing(toks).policy())

  def parseTests(text: String): Either[Problem, TestFile] =
    Lexer(text).flatMap(toks => Parsing(toks).tests())

  /** Carries a problem out of the descent to [[Parsing.policy]] or
   *  [[Parsing.tests]]; it is control flow, so it keeps no stack trace. */
  private final class Fail(val problem: Problem) extends RuntimeException(null, null, false, false)

  /**
   * Holds the cursor `at` over a token vector that ends in End. The cursor only moves forward,
   * except where negation() backtracks.
   */
  private final class Parsing(toks: Vector[Tok]):
    private var at = 0

    private def peek: Tok            = toks(at)
    /**
     * Clamps to the last index, so looking past End returns End rather than failing.
     */
    private def peekAt(n: Int): Tok  = toks(math.min(at + n, toks.size - 1))
    private def next(): Tok =
      val t = toks(at)
      // The cursor never moves past End, so calling next() again there keeps returning End, and
      // peek stays valid.
      if at < toks.size - 1 then at += 1
      t

    /**
     * Returns Nothing, so a call can stand in any branch, whatever type the branch needs.
     */
    private def fail(pos: Pos, message: String): Nothing =
      throw Fail(Problem(pos, message))

    private def expected(what: String): Nothing =
      fail(peek.pos, s"expected $what, found ${peek.show}")

    // Single words and symbols.
    private def isWord(w: String): Boolean = peek match
      case Tok.Name(s, _) => w == s
      case _              => false
    private def isSym(s: String): Boolean = peek match
      case Tok.Sym(q, _) => s == q
      case _             => false

    /**
     * These consume the expected token or fail. The accept variants below make the token optional
     * and report whether it was there.
     */
    private def word(w: String): Pos =
      if isWord(w) then next().pos else expected(s"'$w'")
    private def sym(s: String): Pos =
      if isSym(s) then next().pos else expected(s"'$s'")
    private def acceptWord(w: String): Boolean =
      if isWord(w) then { next(); true } else false
    private def acceptSym(s: String): Boolean =
      if isSym(s) then { next(); true } else false

    /** A name, never a keyword. */
    private def name(what: String): (String, Pos) = peek match
      // Words outside the keywords, such as "from", "per", "on" or "reads", are matched only where
      // the grammar expects them, so they can also be names.
      case Tok.Name(n, p) if !keywords(n) => next(); (n, p)
      case _                              => expected(what)

    /** A tool's name: a nonempty text in quotes, or a bare name. */
    private def tool(what: String): String = peek match
      // An empty quoted text falls to name(), which fails because the token is not a Name.
      case Tok.Str(v, _) if v.nonEmpty => next(); v
      case _                           => name(what)._1

    private def text(what: String): String = peek match
      case Tok.Str(v, _) => next(); v
      case _             => expected(what)

    // ── Declarations ────────────────────────────────────────────────────

    def policy(): Either[Problem, Policy] =
      // Reads the header, then declarations until End. Each decl() either consumes tokens or
      // throws, so the loop ends.
      try
        word("policy")
        val (n, _) = name("the policy's name")
        val decls  = scala.collection.mutable.ArrayBuffer.empty[Decl]
        while !peek.isInstanceOf[Tok.End] do decls += decl()
        Right(Policy(n, decls.toList))
      catch case e: Fail => Left(e.problem)

    def tests(): Either[Problem, TestFile] =
      try
        // The position of "tests" becomes the TestFile's position.
        val p = word("tests")
        word("for")
        val (n, _) = name("the policy's name")
        val out    = scala.collection.mutable.ArrayBuffer.empty[Decl.Test]
        while !peek.isInstanceOf[Tok.End] do peek match
          // A file of tests holds only test declarations. Any other word fails here.
          case Tok.Name("test", tp) => out += test(tp)
          case _                    => expected("a test")
        Right(TestFile(n, out.toList, p))
      catch case e: Fail => Left(e.problem)

    /**
     * p is the position of the opening word. Each branch consumes that word with next() before
     * reading the rest, except the rule branches, where rule() does it.
     */
    private def decl(): Decl = peek match
      case Tok.Name("type", p)  => next()
        val (n, np) = name("a type's name")
        // head is safe because the lexer never makes an empty Name.
        if !n.head.isUpper then fail(np, s"a type's name starts with a capital: $n")
        // With `=`, a record needs at least one field. `type T` alone gives an opaque Type.
        if acceptSym("=") then
          sym("{")
          val fields = scala.collection.mutable.ArrayBuffer(param())
          while acceptSym(",") do fields += param()
          sym("}")
          Decl.Record(n, fields.toList, p)
        else Decl.Type(n, p)

      case Tok.Name("fact", p)  => next()
        val (n, _) = name("a fact's name")
        val ps = params()
        val result = if acceptSym(":") then Some(sort()) else None
        if acceptWord("from") then
          // `from mcp server.tool(field: value, ...) at "path"`: the value is
          // fetched from an MCP tool's result.
          if isWord("mcp") && peekAt(1).isInstanceOf[Tok.Name] then
            val fp     = next().pos
            // The lexer joins "server.tool" into one Name, so this single name holds both parts.
            val (server, _) = name("an MCP tool: server.tool")
            sym("(")
            val as = scala.collection.mutable.ArrayBuffer.empty[(String, Expr)]
            if !isSym(")") then
              as += field()
              while acceptSym(",") do as += field()
            sym(")")
            word("at")
            val at = text("a path in the tool's result, in quotes")
            // The source is recorded as "mcp:" plus the dotted name, for example "mcp:files.read".
            // The Fetch keeps the arguments, the path and the position of "mcp".
            Decl.Fact(n, ps, result, Some(s"mcp:$server"), p,
                      Some(Fetch(server, as.toList, at, fp)))
          else
            val (src, _) = name("a source's name")
            Decl.Fact(n, ps, result, Some(src), p)
        else Decl.Fact(n, ps, result, None, p)

      case Tok.Name("state", p) => next()
        val (n, _) = name("a state's name")
        val ps = params()
        sym(":")
        val s1 = sort()
        // `per minute|hour|day` is optional and comes before the `=` that gives the initial
        // expression.
        val pw = if acceptWord("per") then Some(window()) else None
        sym("=")
        Decl.State(n, ps, s1, pw, expr(), p)

      case Tok.Name("count", p) => next()
        val tgt = target()
        val w   = if acceptWord("when") then Some(cond()) else None
        word("then")
        // A count needs at least one update after `then`.
        val updates = scala.collection.mutable.ArrayBuffer(update())
        while acceptSym(",") do updates += update()
        Decl.Count(tgt, w, updates.toList, p)

      case Tok.Name("call", p)  => next()
        val toolName = tool("a tool's name")
        val ps = params()
        // A trailing `reads` sets the flag. If the word is absent, the flag is false.
        Decl.Call(toolName, ps, p, acceptWord("reads"))

      case Tok.Name("allow", p) => rule(p)
      case Tok.Name("ask", p)   => rule(p)
      case Tok.Name("deny", p)  => rule(p)

      case Tok.Name("default", p) => next()
        Decl.Default(verdictWord(), p)

      // A test inside a policy is rejected with a pointer to the file of tests.
      case Tok.Name("test", p)  =>
        fail(p, "a test goes in the policy's file of tests (`tests for <policy>`), not in it")

      case Tok.Name("webhook", p) => next()
        val (n, _) = name("a webhook's name")
        sym("=")
        val ref =
          // `env "NAME"` names a variable. Any other text is taken as an address.
          if acceptWord("env") then Hook.Env(text("an environment variable's name, in quotes"))
          else Hook.Url(text("an address, in quotes, or env \"VARIABLE\""))
        Decl.Webhook(n, ref, p)

      case Tok.Name("notify", p) => next()
        val names = this.names("a webhook's name")
        word("on")
        val on = peek match
          case Tok.Name("ask", _)     => next(); NoticeOn.Ask
          case Tok.Name("deny", _)    => next(); NoticeOn.Deny
          case Tok.Name("allow", _)   => next(); NoticeOn.Allow
          case Tok.Name("refused", _) => next(); NoticeOn.Refused
          case Tok.Name("approved", _) => next(); NoticeOn.Approved
          // "timed out" is two words, so both are required.
          case Tok.Name("timed", _)   => next(); word("out"); NoticeOn.TimedOut
          case _ => expected("allow, ask, deny, approved, refused or timed out")
        val t = target()
        val w = if acceptWord("when") then Some(cond()) else None
        Decl.Notify(names, on, t, w, p)

      case _ => expected("a declaration: type, fact, state, call, allow, ask, deny, count, default, webhook or notify")

    private def window(): Window = peek match
      case Tok.Name("minute", _) => next(); Window.Minute
      case Tok.Name("hour", _)   => next(); Window.Hour
      case Tok.Name("day", _)    => next(); Window.Day
      case _                     => expected("minute, hour or day")

    /** `(a: T, b?: U)`: the parameters of a fact, a state or a call. */
    private def params(): List[Param] =
      // Empty parentheses are allowed. A trailing comma is not, since a comma must be followed by
      // another parameter.
      sym("(")
      val out = scala.collection.mutable.ArrayBuffer.empty[Param]
      if !isSym(")") then
        out += param()
        while acceptSym(",") do out += param()
      sym(")")
      out.toList

    private def param(): Param =
      val (n, p) = name("a parameter's name")
      // A `?` between the name and the colon marks the parameter as optional, as in `b?: U`.
      val optional = acceptSym("?")
      sym(":")
      Param(n, sort(), p, optional)

    /** A sort, written the way a reader says it: `Text`, `Int`, `Dec`, `Bool`,
     *  `List[Int]`, or a type's name. */
    private def sort(): Sort = peek match
      case Tok.Name("Int", _)    => next(); Sort.Int
      case Tok.Name("Dec", _)    => next(); Sort.Dec
      case Tok.Name("Bool", _)   => next(); Sort.Bool
      case Tok.Name("Text", _)   => next(); Sort.Text
      // The element sort is read recursively, so `List[List[Int]]` nests.
      case Tok.Name("List", _)   => next()
        sym("["); val e = sort(); sym("]"); Sort.ListOf(e)
      // A name with a capital is a type.
      case Tok.Name(t, _) if t.head.isUpper && !keywords(t) =>
        next(); Sort.Entity(t)
      case _ => expected("a sort: Int, Dec, Text or a type")

    /**
     * The parts come in a fixed order: target, `when`, `then` updates, `because` and `notify`.
     * Each part after the target is optional.
     */
    private def rule(p: Pos): Decl.Rule =
      val verdict = next() match
        case Tok.Name("allow", _) => Verdict.Allow
        case Tok.Name("ask", _)   => Verdict.Ask
        // decl() calls this only on allow, ask or deny, so the remaining case is deny.
        case _                    => Verdict.Deny
      val t = target()
      val w = if acceptWord("when") then Some(cond()) else None
      val updates = scala.collection.mutable.ArrayBuffer.empty[Update]
      if acceptWord("then") then
        updates += update()
        while acceptSym(",") do updates += update()
      val why = if acceptWord("because") then Some(text("a reason, in quotes")) else None
      val watchers = if acceptWord("notify") then names("a webhook's name") else Nil
      Decl.Rule(verdict, t, w, updates.toList, why, p, watchers)

    /** Names separated by commas — webhooks a `notify` is addressed to. */
    private def names(what: String): List[String] =
      // At least one name is required.
      val out = scala.collection.mutable.ArrayBuffer(name(what)._1)
      while acceptSym(",") do out += name(what)._1
      out.toList

    private def verdictWord(): Verdict = peek match
      case Tok.Name("allow", _) => next(); Verdict.Allow
      case Tok.Name("ask", _)   => next(); Verdict.Ask
      case Tok.Name("deny", _)  => next(); Verdict.Deny
      case _                    => expected("allow, ask or deny")

    /** A tool as a rule names it: `tool`, `server.*`, or `*` for all. */
    private def target(): Target =
      // `*` alone matches every tool.
      if acceptSym("*") then Target.Any
      else
        // A tool's name in quotes, or a bare name.
        peek match
          case Tok.Str(_, _) => Target.Tool(tool("a tool"))
          case _ =>
            val (n, _) = name("a tool, a server's `name.*`, or `*`")
            // The lexer leaves ".*" as its own Sym after the name, so `files.*` gives
            // Server("files").
            if acceptSym(".*") then Target.Server(n) else Target.Tool(n)

    private def update(): Update =
      val (n, p)   = name("a state to change")
      val key      = args()
      val change =
        if acceptSym("+=") then Change.Add
        else if acceptSym("-=") then Change.Sub
        else if acceptSym("=") then Change.Set
        else expected("'=', '+=' or '-='")
      // For example, `calls(user) += 1` gives Update("calls", [Var user], Add, IntLit 1, …).
      Update(n, key, change, expr(), p)

    // ── Tests ───────────────────────────────────────────────────────────

    private def test(p: Pos): Decl.Test =
      // Consumes "test", whose position the caller already passed as p.
      next()
      val n     = text("the test's name, in quotes")
      val givens = scala.collection.mutable.ArrayBuffer.empty[Given]
      if acceptWord("given") then
        givens += fact()
        while acceptSym(",") do givens += fact()
      word("when")
      val (caller, _) = name("who calls")
      word("calls")
      val toolName = tool("the tool called")
      sym("(")
      val as = scala.collection.mutable.ArrayBuffer.empty[Arg]
      if !isSym(")") then
        as += arg()
        while acceptSym(",") do as += arg()
      sym(")")
      word("expect")
      val verdict = peek match
        case Tok.Name("allow", _) => next(); Verdict.Allow
        case Tok.Name("ask", _)   => next(); Verdict.Ask
        case Tok.Name("deny", _)  => next(); Verdict.Deny
        case _                    => expected("allow, ask or deny")
      // An optional quoted reason may follow the expected verdict.
      val why = peek match
        case Tok.Str(v, _) => next(); Some(v)
        case _             => None
      Decl.Test(n, givens.toList, caller, toolName, as.toList, verdict, why, p)

    /** `name(args) = expr`, `name(args)`, or `not name(args)`. */
    private def fact(): Given =
      // `not` is allowed only on the form without a value: `not name(args)`.
      if acceptWord("not") then
        val (n, p) = name("a relation fact")
        Given.Holds(n, args(), truth = false, p)
      else
        val (n, p) = name("a fact or a state")
        val as = args()
        // With `= expr` the given sets a value. Without it, the given states that the relation
        // holds.
        if acceptSym("=") then Given.Value(n, as, expr(), p)
        else Given.Holds(n, as, truth = true, p)

    private def arg(): Arg =
      val (n, p) = name("an argument's name")
      sym(":")
      Arg(n, expr(), p)

    private def args(): List[Expr] =
      sym("(")
      val out = scala.collection.mutable.ArrayBuffer.empty[Expr]
      if !isSym(")") then
        out += expr()
        while acceptSym(",") do out += expr()
      sym(")")
      out.toList

    // ── Conditions ──────────────────────────────────────────────────────

    private def cond(): Cond =
      // `and` binds tighter, so `a or b and c` gives Or(a, And(b, c)). Repeated `or`s group from
      // the left.
      var c = conj()
      while acceptWord("or") do c = Cond.Or(c, conj())
      c

    private def conj(): Cond =
      var c = negation()
      while acceptWord("and") do c = Cond.And(c, negation())
      c

    private def negation(): Cond = peek match
      // `not` binds tighter than `and`, so `not a and b` gives And(Not(a), b).
      case Tok.Name("not", p) => next(); Cond.Not(negation(), p)
      // `has(...)` is a test on the call; `has` alone is a name.
      case Tok.Name("has", p) if peekAt(1) == Tok.Sym("(", peekAt(1).pos) =>
        next()
        sym("(")
        val (path, _) = name("an argument or a field")
        sym(")")
        Cond.Has(path, p)
      // For every thing a list holds, or for some.
      case Tok.Name(q @ ("every" | "some"), p) if peekAt(2) == Tok.Name("in", peekAt(2).pos) =>
        next()
        val (x, _) = name("an element's name")
        word("in")
        val (list, _) = name("a list")
        sym(":")
        val body = negation()
        if q == "every" then Cond.Every(x, list, body, p) else Cond.Exists(x, list, body, p)
      case Tok.Sym("(", _) =>
        // A parenthesis opens either a sub-condition or an operand: only
        // trying it can tell `(a or b) and c` from `(y - x) <= 1`.
        val start = at
        try
          next()
          val c = cond()
          sym(")")
          // An operator after the parenthesis means it held an operand:
          // read it again as one.
          if isComparison then { at = start; atom() }
          else c
        catch case _: Fail => { at = start; atom() }
      case _ => atom()

    /** Whether the next token goes on with an operand or a comparison; then a
     *  parenthesis read as a condition held an operand instead. */
    private def isComparison: Boolean = peek match
      // Arithmetic operators count too, because `(a) + 1 > 2` continues an operand.
      case Tok.Sym("=" | "!=" | "<" | "<=" | ">" | ">=" | "+" | "-" | "*", _) => true
      case Tok.Name("in" | "contains" | "starts" | "ends", _)                  => true
      case _                                                                  => false

    private def atom(): Cond =
      val a = expr()
      peek match
        // The last case covers ">=", since the other five are matched first.
        case Tok.Sym(s @ ("=" | "!=" | "<" | "<=" | ">" | ">="), p) =>
          next()
          val op = s match
            case "=" => Cmp.Eq; case "!=" => Cmp.Ne
            case "<" => Cmp.Lt; case "<=" => Cmp.Le
            case ">" => Cmp.Gt; case _    => Cmp.Ge
          Cond.Compare(a, op, expr(), p)
        case Tok.Name(w @ ("starts" | "contains" | "ends"), p) =>
          next()
          val op = w match
            case "starts" => TextOp.Starts
            case "ends"   => TextOp.Ends
            case _        => TextOp.Contains
          Cond.Text(a, op, expr(), p)
        case Tok.Name("in", p) =>
          next()
          sym("[")
          val options = scala.collection.mutable.ArrayBuffer(expr())
          while acceptSym(",") do options += expr()
          sym("]")
          Cond.In(a, options.toList, p)
        case _ => a match
          // A bare relation fact, a bare flag.
          case Expr.Apply(s, as, p) => Cond.Holds(s, as, p)
          case Expr.Var(s, p)       => Cond.Flag(s, p)
          case _ => expected("a comparison (=, !=, <, <=, >, >=), 'in', or a text test (starts, ends, contains)")

    // ── Expressions ─────────────────────────────────────────────────────

    private def expr(): Expr =
      // Left-associative, so `a - b + c` gives Add(Sub(a, b), c).
      var e = term()
      var going = true
      while going do peek match
        case Tok.Sym("+", p) => next(); e = Expr.Add(e, term(), p)
        case Tok.Sym("-", p) => next(); e = Expr.Sub(e, term(), p)
        case _               => going = false
      e

    private def term(): Expr =
      var e = factor()
      // `*` is read below + and -, so it binds tighter: `a + b * c` gives Add(a, Mul(b, c)).
      while isSym("*") do
        val p = next().pos
        e = Expr.Mul(e, factor(), p)
      e

    private def factor(): Expr = peek match
      case Tok.IntNum(v, p) => next(); Expr.IntLit(v, p)
      case Tok.DecNum(v, p) => next(); Expr.DecLit(v, p)
      case Tok.Str(v, p)    => next(); Expr.TextLit(v, p)
      // A unary minus applies only to a number literal, so `-x` fails. `- 3` gives IntLit(-3) at
      // the minus sign's position.
      case Tok.Sym("-", p)  => next(); peek match
        case Tok.IntNum(v, _) => next(); Expr.IntLit(-v, p)
        case Tok.DecNum(v, _) => next(); Expr.DecLit(-v, p)
        case _                => expected("a number after '-'")
      // Parentheses only group and leave no node of their own.
      case Tok.Sym("(", _)  => next(); val e = expr(); sym(")"); e

      // `count` is a keyword, but a value when a symbol follows it.
      case Tok.Name(n, p) if !keywords(n) || n == "count" && peekAt(1).isInstanceOf[Tok.Sym] =>
        next()
        // A name followed by '(' is applied to its arguments. Otherwise it is a variable.
        if isSym("(") then Expr.Apply(n, args(), p) else Expr.Var(n, p)

      case Tok.Sym("[", p) => next()
        val items = scala.collection.mutable.ArrayBuffer.empty[Expr]
        // The list may be empty, as in `[]`.
        if !isSym("]") then
          items += expr()
          while acceptSym(",") do items += expr()
        sym("]")
        Expr.ListLit(items.toList, p)

      case Tok.Sym("{", p) => next()
        val fields = scala.collection.mutable.ArrayBuffer.empty[(String, Expr)]
        // The record may be empty, as in `{}`.
        if !isSym("}") then
          fields += field()
          while acceptSym(",") do fields += field()
        sym("}")
        Expr.RecLit(fields.toList, p)

      case _ => expected("a value: a number, a text, a name, a fact")

    private def field(): (String, Expr) =
      // Used both for record literals and for the arguments of an MCP fetch.
      val (n, _) = name("a field's name")
      sym(":")
      (n, expr())
end Parser
