package okay.guard

import okay.effects.json.*
import Json.*, Op.*, RuleAction.*

/**
 * The policy as text: written from rules and seen calls, and edited line by line, so that comments and hand-written
 * parts of the text stay as they are.
 */
object PolicyText:

  // --- First writing ---

  /** A policy text without rules. */
  def empty(name: String, default: String = "allow"): String = of(name, Nil, default)

  /** The policy as text: header, call declarations, default, then one block per rule. */
  def of(name: String, rules: List[Rule], default: String = "allow"): String =
    val written                        = rules.map(line)
    val calls                          = declarations(rules)
    (List(s"policy ${plain(name)}", "", "type User", "") ++
      (if calls.isEmpty then Nil else calls :+ "") ++
      List(s"default $default") ++
      written.flatMap(l => List("", l))
    ).mkString("", "\n", "\n")

  /** The rule as source lines: verdict and target, "when" only with conditions, "because" only with a reason. */
  def line(r: Rule): String =
    val verdict = r.action match
      case Pass  => "allow"
      case Ask   => "ask"
      case Block => "deny"
    // A tool prefix becomes a name condition; other conditions are written by their argument's sort.
    val (target, byName) =
      if r.tool == "*" then ("*", None)
      else if r.tool.endsWith("*") then ("*", Some("tool starts " + quote(r.tool.dropRight(1))))
      else (toolName(r.tool), None)
    val cond = r.when.filter(_ => byName.isEmpty).flatMap(condition) // under a prefix only the name condition is written
    val when = (byName.toList ++ cond.toList).mkString(" and ")
    // A condition that is not written as "when" is kept as a comment line.
    val skipped = r.when.filter(c => byName.nonEmpty || condition(c).isEmpty)
      .map(c => s"\n  -- not carried: ${c.path.mkString(".")} ${c.op.word} ${print(c.value)}")
    verdict + s" $target" +
      (if when.isEmpty then "" else s"\n  when $when") +
      (if r.reason.isEmpty then "" else s"\n  because ${quote(r.reason)}") +
      skipped.getOrElse("")

  /** One call declaration per named tool, with the parameters whose sort follows from a literal condition value. */
  def declarations(rules: List[Rule]): List[String] =
    // Prefix targets and "*" both end in "*", so they never get a call declaration.
    rules.filter(r => !r.tool.endsWith("*")).groupBy(_.tool).toList.sortBy(_._1).map: (tool, rs) =>
      // Only single-step paths give parameters. When conditions disagree on a name's sort, the
      // first one seen in rule order wins, so "amount > 5" then "amount < 2.5" declares amount as
      // Int.
      val params = rs.flatMap(_.when).filter(_.path.size == 1).flatMap(c => sort(c).map(s => c.path.head -> s)).distinct.groupBy(_._1).map((k, v) => k -> v.head._2).toList.sortBy(_._1)
      s"call ${toolName(tool)}(${params.map((k, s) => s"$k: $s").mkString(", ")})"

  private def condition(c: Cond): Option[String] = c.path match
    case List(arg) =>
      val v = literal(c.value)
      (c.op, sort(c)) match
        case (_, None)        => None // no literal sort for the value
        case (Gt, _)          => Some(s"$arg > $v")
        case (Ge, _)          => Some(s"$arg >= $v")
        case (Lt, _)          => Some(s"$arg < $v")
        case (Le, _)          => Some(s"$arg <= $v")
        case (Eq, _)          => Some(s"$arg = $v")
        case (Ne, _)          => Some(s"$arg != $v")
        case (Contains, Some("Text")) => Some(s"$arg contains $v")
        case _                => None
    case _ => None // only single-step paths are written as conditions

  /** The argument's sort from the condition value — None where it has no literal sort. */
  private def sort(c: Cond): Option[String] = c.value match
    case Num(n)  => Some(if n.isWhole then "Int" else "Dec")
    case Str(_)  => Some("Text")
    // Booleans only get a sort under = and !=, so an ordering on a boolean is kept as a "not
    // carried" comment.
    case Bool(_) if c.op == Eq || c.op == Ne => Some("Bool")
    case _       => None

  private def literal(j: Json): String = j match
    // Whole numbers lose their decimal point (3.0 becomes 3), and the plain string avoids exponent
    // form.
    case Num(n)  => if n.isWhole then n.toBigInt.toString else n.bigDecimal.toPlainString
    case Str(s)  => quote(s)
    case Bool(b) => b.toString
    case other   => quote(print(other)) // objects, arrays and null are written as quoted JSON text

  def quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  /** The tool name as an identifier — bare where it is a valid identifier, quoted otherwise. */
  def toolName(t: String): String =
    // Dots are allowed, so a name like fs.read stays bare, while my-tool is quoted.
    if t.nonEmpty && (t.head.isLetter || t.head == '_') && t.forall(c => c.isLetterOrDigit || c == '_' || c == '.') then t
    else quote(t)

  private def plain(name: String): String =
    // Other characters become '_' and leading non-letters are dropped, so "2 my-policy" becomes
    // my_policy.
    val cleaned = name.map(c => if c.isLetterOrDigit || c == '_' then c else '_').dropWhile(!_.isLetter)
    if cleaned.isEmpty then "policy" else cleaned

  /**
   * The seen calls as tests: one per distinct call with its decision. With a policy, only the arguments its call
   * declaration names are written; without one, all arguments are.
   */
  def tests(name: String, seen: List[(String, Json, String)], policy: String = ""): String =
    // The parameter names of each declared call.
    val declared: Map[String, Set[String]] = policy.linesIterator.map(_.trim).filter(_.startsWith("call ")).map: l =>
      // Quotes are stripped so a quoted declaration matches the raw tool name in seen calls. A ':'
      // type and a '?' marker are cut from each parameter.
      val head = l.drop(5).takeWhile(_ != '(').trim.stripPrefix("\"").stripSuffix("\"")
      val params = l.dropWhile(_ != '(').drop(1).takeWhile(_ != ')').split(",").map(_.trim.takeWhile(c => c != ':' && c != '?').trim).filter(_.nonEmpty).toSet
      head -> params
    .toMap
    // Duplicates are judged by tool and printed arguments, and the first decision seen is kept.
    val one = seen.distinctBy((tool, args, _) => (tool, print(args))).zipWithIndex.map: (call, i) =>
      val (tool, args, decided) = call
      val verdict = decided match
        case "block" => "deny"
        case "ask"   => "ask"
        // Any decision other than block or ask becomes allow.
        case _       => "allow"
      val args1 = args match
        case Obj(fields) if policy.isEmpty => fields.map((k, v) => s"$k: ${value(v)}").mkString(", ")
        // Only the arguments the call's declaration knows.
        case Obj(fields) => fields.filter((k, _) => declared.get(tool).exists(_.contains(k))).map((k, v) => s"$k: ${value(v)}").mkString(", ")
        case _           => ""
      s"test \"${i + 1}: $tool, as it was decided\"\n  when agent calls ${toolName(tool)}(${args1})\n  expect $verdict"
    (("tests for " + plain(name)) :: one.flatMap(t => List("", t))).mkString("", "\n", "\n")

  /** Appends the tests for seen calls whose "when" line is not in the text yet, numbered after the existing ones. */
  def addTests(tests: String, name: String, seen: List[(String, Json, String)], policy: String): String =
    val have  = tests.linesIterator.count(_.trim.startsWith("test "))
    val known = tests.linesIterator.map(_.trim).filter(_.startsWith("when ")).toSet
    // The first block is the "tests for" header and is dropped. A new test is skipped when its
    // "when" line already appears anywhere in the text, so a call that is already tested is not
    // added again.
    val blocks = PolicyText.tests(name, seen, policy).split("\n\n").toVector.drop(1).map(_.trim).filter(_.nonEmpty)
      .filterNot(b => b.linesIterator.map(_.trim).exists(l => l.startsWith("when ") && known(l))).zipWithIndex
      .map: (b, i) =>
        "test \"\\d+: ".r.replaceFirstIn(b, s"""test "${have + i + 1}: """)
    if blocks.isEmpty then tests
    else ((if tests.trim.isEmpty then s"tests for ${plain(name)}" else tests.stripTrailing()) +: blocks).mkString("", "\n\n", "\n")

  private def value(j: Json): String = j match
    case Obj(fields) => fields.map((k, v) => s"$k: ${value(v)}").mkString("{", ", ", "}")
    case Arr(xs)     => xs.map(value).mkString("[", ", ", "]")
    case Null        => "\"\"" // null is written as empty text
    case other       => literal(other)

  // --- The editing operations: each returns the new text. ---

  /** Appends the rule as a new block, declaring its call where needed. */
  def add(text: String, r: Rule): String =
    val lines    = text.linesIterator.toVector
    val withCall = declarations(List(r)).headOption.fold(lines)(declare(lines, _))
    // Exactly one blank line before the new block.
    val t = withCall.reverse.dropWhile(_.trim.isEmpty).reverse ++ Vector("", line(r))
    t.mkString("", "\n", "\n")

  /** Inserts the call declaration after the last declaration, or extends an existing one with the parameters it lacks. */
  private def declare(lines: Vector[String], decl: String): Vector[String] =
    val head   = decl.takeWhile(_ != '(') + "("
    val params = decl.drop(head.length).stripSuffix(")").split(",").map(_.trim).filter(_.nonEmpty).toVector
    lines.indexWhere(_.trim.startsWith(head)) match
      case -1 =>
        val at = lines.lastIndexWhere(_.trim.startsWith("call ")) match
          // Without a policy or type line this is -1 + 1, which inserts at the top.
          case -1 => lines.lastIndexWhere(l => l.startsWith("type ") || l.startsWith("policy ")) + 1
          case k  => k + 1
        lines.patch(at, Vector(decl), 0)
      case i =>
        // Existing parameters stay; only names not declared yet are added.
        val have  = lines(i).trim.drop(head.length).takeWhile(_ != ')').split(",").map(_.trim).filter(_.nonEmpty)
        val names = have.map(_.takeWhile(c => c != ':' && c != '?').trim).toSet
        // Parameters are compared by name only, so a name declared with another sort is not added
        // twice.
        val more  = params.filterNot(p => names(p.takeWhile(_ != ':').trim))
        if more.isEmpty then lines else lines.updated(i, head + (have ++ more).mkString(", ") + ")")

  /** Sets the default line, or inserts it after the declarations. */
  def withDefault(text: String, verdict: String): String =
    val lines = text.linesIterator.toVector
    lines.indexWhere(_.trim.matches("""default\s+\w+.*""")) match
      case i if i >= 0 => lines.updated(i, s"default $verdict").mkString("", "\n", "\n")
      case _           =>
        val decls = lines.lastIndexWhere(l => List("policy ", "type ", "call ", "fact ", "state ", "webhook ").exists(l.startsWith))
        // If no declaration line is found, decls is -1 and the default goes at the very top. Lines
        // are not trimmed here, so indented declarations do not count.
        lines.patch(decls + 1, Vector("", s"default $verdict"), 0).mkString("", "\n", "\n")

  /**
   * The kept state values as readable rows, each with whether it still holds in its window, taken from the policy's
   * state declarations.
   */
  def stateRows(policy: String, kept: String, now: Long): List[(String, String)] =
    def millis(w: String): Long = w match
      case "minute" => 60000L
      case "hour"   => 3600000L
      // The state regex only allows minute, hour or day, so anything else here is day.
      case _        => 86400000L

    def word(j: Json): String = j match
      case Obj(fs) =>
        val m = fs.toMap
        if m.contains("i") then text(m("i"))
        else if m.contains("d") then text(m("d"))
        else if m.contains("t") then quote(text(m("t")))
        else if m.contains("e") then m.get("name").map(text).getOrElse("?")
        else print(j)
      case other => print(other)

    def text(j: Json): String = j match
      case Str(s) => s
      case other  => print(other)

    val StateLine = """^state\s+(\w+)\s*\(.*\)\s*:\s*\w+(?:\s+per\s+(minute|hour|day))?""".r
    val windows   = policy.linesIterator.map(_.trim).flatMap: l =>
      StateLine.findFirstMatchIn(l).map(m => m.group(1) -> Option(m.group(2)))
    .toMap
    // Unparsable or non-array kept text gives no rows, and entries that are not objects are
    // skipped.
    Descent.parse(kept).toOption.collect { case Arr(xs) => xs.toList }.getOrElse(Nil).flatMap {
      case Obj(fs) =>
        val m       = fs.toMap
        val name    = m.get("name").map(text).getOrElse("?")
        val args    = m.get("args").collect { case Arr(as) => as.map(word).mkString(", ") }.getOrElse("")
        val since   = m.get("since").collect { case Num(n) => n.toLong }.getOrElse(0L)
        val window  = windows.get(name).flatten
        // Current when the value was set at the start of the window that now falls in.
        val current = window.forall(w => now - Math.floorMod(now, millis(w)) == since)
        Some(s"$name($args) = ${m.get("value").map(word).getOrElse("?")}" -> (window match
          case None                      => "kept"
          case Some(w) if current        => s"this $w"
          case Some(w)                   => s"a $w past: back to its initial value"))
      case _ => None
    }

  /** The verdict of the text's default line — deny where there is none. */
  def defaultOf(text: String): String =
    text.linesIterator.map(_.trim).collectFirst:
      // Only allow, ask or deny are accepted. A default line with any other word is passed over,
      // whereas withDefault replaces such a line.
      case l if l.matches("""default\s+(allow|ask|deny)\b.*""") => l.split("\\s+")(1)
    .getOrElse("deny")

  /**
   * Removes the given lines and collapses double blank lines into one.
   *
   * @param from
   *   first line (1-based)
   * @param to
   *   last line (1-based, inclusive)
   */
  def remove(text: String, from: Int, to: Int): String =
    val lines = text.linesIterator.toVector
    val kept  = lines.take(from - 1) ++ lines.drop(to)
    // Never more than one blank line in a row.
    val collapsed = kept.foldLeft(Vector.empty[String]) { (acc, l) =>
      // This also collapses runs that were already in the text, not just the one left where lines
      // were cut.
      if l.trim.isEmpty && acc.lastOption.exists(_.trim.isEmpty) then acc else acc :+ l
    }
    collapsed.mkString("", "\n", "\n")
