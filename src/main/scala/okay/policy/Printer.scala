/*
 * Turns policy and test-file trees back into source text with no shared state. Each `apply` puts a
 * header line first, then each declaration rendered by `decl`, with blank lines between them and a
 * final newline. `decl` picks the text for each declaration kind and hands conditions to `cond`
 * and expressions to `expr`. Those two add parentheses only where precedence or grouping would
 * otherwise change the tree. `quote` escapes string literals, and `toolName` decides whether a
 * tool name may appear bare.
 */
package okay.policy

/** Canonical printer: renders policies, test files and their parts back to
 *  source text, with clauses spread over their own lines.
 */
object Printer:

  /**
   * For two declarations this yields the header, a blank line, the first declaration, a blank
   * line, the second, then a newline, because `mkString` puts "\n\n" only between items.
   */
  def apply(p: Policy): String =
    (s"policy ${p.name}" :: p.decls.map(decl)).mkString("", "\n\n", "\n")

  def apply(f: TestFile): String =
    (s"tests for ${f.policy}" :: f.tests.map(decl)).mkString("", "\n\n", "\n")

  def decl(d: Decl): String = d match
    case Decl.Type(n, _)              => s"type $n"

    case Decl.Record(n, fs, _)        => s"type $n = { ${params(fs)} }"

    // A present fetch takes precedence: when `fetch` is `Some`, `src` is not printed at all.
    case Decl.Fact(n, ps, r, src, _, fetch) =>
      val sig = s"fact $n(${params(ps)})${ r.fold("")(s => s": $s") }"
      sig + (fetch match
        case Some(f) =>
          val as = f.args.map((k, v) => s"$k: ${expr(v)}").mkString(", ")
          s" from mcp ${f.tool}($as) at ${quote(f.at)}"
        case None    => src.fold("")(s => s" from $s"))

    case Decl.State(n, ps, s, w, init, _) =>
      s"state $n(${params(ps)}): $s${ w.fold("")(w => s" per ${w.word}") } = ${expr(init)}"

    case Decl.Call(tool, ps, _, reads) =>
      s"call ${toolName(tool)}(${params(ps)})${if reads then " reads" else ""}"

    case Decl.Rule(verdict, target, when, updates, because, _, notifies) =>
      // Each optional clause starts its own line indented two spaces, and is left out when its
      // option is empty or its list is empty.
      s"${verdict.word} ${targetWord(target)}" +
        when.fold("")(c => s"\n  when ${cond(c)}") +
        (if updates.isEmpty then "" else updates.map(update).mkString("\n  then ", ", ", "")) +
        because.fold("")(b => s"\n  because ${quote(b)}") +
        (if notifies.isEmpty then "" else notifies.mkString("\n  notify ", ", ", ""))

    case Decl.Default(verdict, _)     => s"default ${verdict.word}"

    case Decl.Webhook(n, hook, _)     => hook match
      case Hook.Url(u) => s"webhook $n = ${quote(u)}"
      case Hook.Env(v) => s"webhook $n = env ${quote(v)}"

    case Decl.Notify(ns, on, tgt, when, _) =>
      s"notify ${ns.mkString(", ")} on ${on.words} ${targetWord(tgt)}" +
        when.fold("")(c => s"\n  when ${cond(c)}")

    // Unlike a rule, the `then` prefix here is emitted whether or not `updates` has entries.
    case Decl.Count(target, when, updates, _) =>
      s"count ${targetWord(target)}" +
        when.fold("")(c => s"\n  when ${cond(c)}") +
        updates.map(update).mkString("\n  then ", ", ", "")

    case Decl.Test(n, givens, caller, tool, args, expect, because, _) =>
      s"test ${quote(n)}" +
        (if givens.isEmpty then "" else s"\n  given ${givens.map(givenText).mkString(", ")}") +
        s"\n  when $caller calls ${toolName(tool)}(${args.map(a => s"${a.name}: ${expr(a.value)}").mkString(", ")})" +
        s"\n  expect ${expect.word}" + because.fold("")(b => s" ${quote(b)}")

  end decl

  /** Something that appears after `agent calls`.
   *
   *  Plain when it is an identifier (dots allowed after the first character),
   *  quoted otherwise.
   */
  def toolName(t: String): String =
    // A name is plain only if it starts with a letter or underscore and contains only letters,
    // digits, underscores and dots. For example, `fs.read` stays bare and `my-tool` comes out as
    // "my-tool" in quotes.
    val plain = !t.isEmpty &&
      (t.head.isLetter || t.head == '_') &&
      t.forall(c => c.isLetterOrDigit || c == '_' || c == '.')
    if plain then t else quote(t)

  private def targetWord(t: Target) = t match
    case Target.Tool(n) => toolName(n)
    case other          => other.word

  private def params(ps: List[Param]): String =
    ps.map(p => s"${p.name}${if p.optional then "?" else ""}: ${p.sort}").mkString(", ")

  private def update(u: Update): String =
    s"${u.state}(${u.key.map(expr).mkString(", ")}) ${u.change.text} ${expr(u.value)}"

  private def givenText(g: Given): String = g match
    case Given.Holds(n, as, truth, _) =>
      s"${if truth then "" else "not "}$n(${as.map(expr).mkString(", ")})"
    case Given.Value(n, as, e, _)     =>
      s"$n(${as.map(expr).mkString(", ")}) = ${expr(e)}"

  /** Render a string literal in double quotes, escaping newline, tab, the
   *  double quote and the backslash.
   */
  def quote(s: String): String = "\"" + s.flatMap {
    case '\n' => "\\n"
    case '\t' => "\\t"
    case '"'  => "\\\""
    case '\\' => "\\\\"
    // Characters other than the four listed, including other control characters, are copied as
    // they are. For example, a"b becomes "a\"b" in quotes.
    case c    => String.valueOf(c)
  } + "\""

  // === Conditions and expressions ===

  /** Parenthesise where precedence would otherwise change the reading. */
  def cond(c: Cond): String = c match
    // `or` binds loosest, so both of its sides print without parentheses.
    case Cond.Or(a, b)                => s"${cond(a)} or ${cond(b)}"
    // The left side goes through `tight` and the right side is wrapped only when it is an `or`. So
    // And(Or(x, y), z) prints "(x or y) and z".
    case Cond.And(a, b)               =>
      val r = b match
        case _: Cond.Or => s"(${cond(b)})"
        case _          => cond(b)
      s"${tight(a)} and $r"
    // `atomic` wraps a compound body. So Not(And(p, q)) prints "not (p and q)" rather than "not p
    // and q", which would read as (not p) and q.
    case Cond.Not(a, _)               => s"not ${atomic(a)}"

    case Cond.Compare(a, op, b, _)    => s"${expr(a)} ${op.text} ${expr(b)}"
    case Cond.In(a, xs, _)            => s"${expr(a)} in [${xs.map(expr).mkString(", ")}]"
    case Cond.Holds(n, as, _)          => s"$n(${as.map(expr).mkString(", ")})"
    case Cond.Text(subj, op, b, _)     => s"${expr(subj)} ${op.word} ${expr(b)}"
    case Cond.Has(path, _)            => s"has($path)"
    case Cond.Flag(path, _)           => path

    // The quantifier body is also passed through `atomic`, so a compound body is parenthesised
    // after the colon.
    case Cond.Every(x, l, body, _)     => s"every $x in $l: ${atomic(body)}"
    case Cond.Exists(x, l, body, _)    => s"some $x in $l: ${atomic(body)}"

  /** An operand of `and`: a disjunction needs parens, anything else does not. */
  private def tight(c: Cond) = c match
    case _: Cond.Or => s"(${cond(c)})"
    case _          => cond(c)

  /** A position that accepts only an atom: `not` binds to one. */
  private def atomic(c: Cond) = c match
    case _: Cond.Or | _: Cond.And | _: Cond.Every | _: Cond.Exists => s"(${cond(c)})"
    case other                                                    => cond(other)

  def expr(e: Expr): String = e match
    case Expr.IntLit(v, _)          => v.toString
    // `toPlainString` avoids exponent notation, so a value held as 1E+3 prints as 1000.
    case Expr.DecLit(v, _)          => v.bigDecimal.toPlainString
    case Expr.TextLit(s, _)         => quote(s)
    case Expr.Var(n, _)             => n
    case Expr.Apply(f, args, _)     => s"$f(${args.map(expr).mkString(", ")})"

    // The left operand prints bare and the right goes through `right`. So Sub(Sub(a, b), c) prints
    // "a - b - c", while Sub(a, Sub(b, c)) prints "a - (b - c)".
    case Expr.Add(a, b, _)          => s"${expr(a)} + ${right(b)}"
    case Expr.Sub(a, b, _)          => s"${expr(a)} - ${right(b)}"
    // Both operands go through `factor`, so Mul(Add(a, b), c) prints "(a + b) * c".
    case Expr.Mul(a, b, _)          => s"${factor(a)} * ${factor(b)}"
    case Expr.ListLit(es, _)        => es.map(expr).mkString("[", ", ", "]")
    case Expr.RecLit(fs, _)         =>
      fs.map((n, v) => s"$n: ${expr(v)}").mkString("{ ", ", ", " }")

  /** A same-precedence right operand gets parens: `a - b - c` and
   *  `a - (b - c)` are different trees even though they read alike. */
  private def right(e: Expr) = e match
    case _: Expr.Add | _: Expr.Sub => s"(${expr(e)})"
    case _                         => expr(e)

  /** `*` binds tighter, so sums and differences need parens there. */
  private def factor(e: Expr) = e match
    case _: Expr.Add | _: Expr.Sub => s"(${expr(e)})"
    case _                         => expr(e)

end Printer
