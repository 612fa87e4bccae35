package okay.proof
import okay.proof.Term.*
import okay.proof.Logic.{byCodePoints, plain}
import scala.util.Try
import java.math.MathContext

/** A theorem's proof is a dag of the inference rules that built it, from the axioms it rests on. We
  * write it out as text, so that a small program can read it and check the proof again, without
  * having to trust the whole prover.
  *
  * A proof is a certain number of primitive steps, each a rule of logic on the results of the steps
  * before it, and then a last step that is the very thing to be shown.
  *
  * The certificate is a JSON object with the theory's name, its axioms, their digest, the
  * hypotheses, the conclusion and the steps.
  *
  * Formulas are arrays with the operator's name in front.
  *
  * {{{
  *   ⊤          ["true"]     ⊥    ["false"]
  *   s = t      ["=", s, t]
  *   s < t      ["<", s, t]
  *   s <= t     ["<=", s, t]
  *   p(s,...)   ["p", p, [sorts], [s, ...]]
  *   ¬A         ["not", A]
  *   A ∧ B      ["and", A, B]
  *   A ∨ B      ["or", A, B]
  *   A ⇒ B      ["imp", A, B]
  *   ∀x.A       ["all", x, A]  x is a variable
  *   ∃x.A       ["ex", x, A]   x is a variable
  * }}}
  *
  * Terms are much the same; function symbols carry the sorts of their arguments and of their result,
  * variables their sort.
  *
  * {{{
  *   x          ["v", x, sort]
  *   integer    ["i", value]
  *   decimal    ["d", value]
  *   string     ["s", value]
  *   f(s,...)   ["ap", f, [sorts], result, [s, ...]]
  * }}}
  *
  * Sorts are strings:
  *
  * {{{
  *   "Int", "Dec", "Str" and "#name" for the named ones
  * }}}
  *
  * A theory is the list of the axioms with their names, the theory's `name`, and its `digest`; two
  * theories with the same axioms are the same theory, whatever their name.
  *
  * The proof is a list of steps, each an object with its `rule`, the indices (`of`) of its premises
  * among the steps before it, and the rule's own arguments.
  */
object Certificate:

  /** The certificate of the proof `t` */
  def of(t: Thm): String =
    // Keyed by theorem, so a premise shared by several steps is written once and cited by its
    // first index.
    val ids = scala.collection.mutable.LinkedHashMap.empty[Thm, Int]
    val steps = collection.mutable.ArrayBuffer.empty[Json]
    // Each theorem is written once, after its premises; the result is its index among the steps
    def visit(u: Thm): Int = ids.getOrElse(u, {
      // Premises get their indices before the step itself, so every index in "of" is smaller than
      // the step's own. The reader relies on this, since it only accepts earlier steps.
      val prem = premises(u.by).map(visit)
      val id = steps.length
      steps += node(u.by, prem); ids(u) = id
      id
    })
    // Because t is visited first, it is appended after all its premises and is always the last
    // step. The checker takes the last step as the proved theorem.
    visit(t)
    Json.Obj(List(
      "version" -> Json.Num("1"),
      "theory" -> Json.Str(t.kernel.theory.name),
      "axioms" -> axioms(t.kernel.theory),
      "digest" -> Json.Str(digest(t.kernel.theory)),
      "hypotheses" -> Json.Arr(t.hyps.toList.sortBy(f => Codec.formula(f).render)(using byCodePoints).map(f => Codec.formula(f))),
      "conclusion" -> Codec.formula(t.concl),
      "steps" -> Json.Arr(steps.toList))).render

  /** All the axioms of the theory, sorted by name, each as `[name, formula]` */
  def axioms(th: Theory): Json = Json.Arr(th.axioms.toList.sortBy(_._1)(using byCodePoints).map((n, f) => Json.Arr(List(Json.Str(n), Codec.formula(f)))))

  /** The 64-bit FNV-1a hash of the rendered axioms, in hexadecimal */
  def digest(th: Theory): String =
    var h = 0xcbf29ce484222325L
    // JVM bytes are signed, so the mask keeps bytes such as 0xC3 from sign-extending into the high
    // bits; the multiply wraps modulo 2^64, as FNV-1a expects.
    for b <- axioms(th).render.getBytes(java.nio.charset.StandardCharsets.UTF_8) do h = (h ^ (b & 0xff)) * 0x100000001b3L
    // A negative Long prints as its unsigned two's-complement value. Padding keeps every digest at
    // 16 digits.
    f"$h%016x"

  /** The theory that a certificate brings with it */
  def theory(text: String): Either[String, Theory] =
    for
      json <- Json.parse(text)
      name <- json.get("theory").collect { case Json.Str(n) => n }.toRight("no theory's name")
      list <- json.get("axioms").collect { case Json.Arr(xs) => xs }.toRight("no axioms")
      // Order is kept. The leftmost malformed axiom is the one reported.
      pairs <- list.foldRight[Either[String, List[(String, Formula)]]](Right(Nil)) {
        case (Json.Arr(List(Json.Str(n), f)), acc) => Codec.formula(f).flatMap(g => acc.map((n, g) :: _))
        case (other, _) => Left(s"not an axiom: ${other.render}")
      }
      // Whatever Theory's constructor throws becomes a Left with its message.
      th <- Try(Theory(name, pairs*)).toEither.left.map(_.getMessage)
      d <- json.get("digest").collect { case Json.Str(d) => d }.toRight("no digest")
      // The digest is recomputed from the parsed axioms, re-sorted and re-rendered. Axioms listed
      // in another order or with other spacing still match, but a changed axiom does not. The name
      // is not hashed.
      _ <- Either.cond(d == digest(th), (), s"the digest $d is not the axioms' ${digest(th)}")
    yield th

  /** A theorem according to a certificate: we make the theory that we carry, then check the proof
    * with it.
    */
  def checkAlone(text: String): Either[String, Thm] =
    // The axioms come from the certificate itself, so the theorem holds only relative to them.
    theory(text).flatMap(th => check(text, Kernel(th)))

  /** A theorem according to a certificate, if it has been correctly checked */
  def check(text: String, k: Kernel): Either[String, Thm] = for
    carried <- theory(text)
    _ <- Either.cond(
      carried.axioms == k.theory.axioms,
      (),
      s"the certificate's theory (${digest(carried)}) is not this kernel's (${digest(k.theory)})")
    json <- Json.parse(text)
    steps <- json.get("steps").collect { case Json.Arr(steps) => steps }.toRight("no steps")
    claimed <- json.get("conclusion").toRight("no conclusion").flatMap(j => Codec.formula(j))
    claimedHyps <- json.get("hypotheses").collect { case Json.Arr(xs) => xs }.toRight("no hypotheses")
      .flatMap(_.foldRight[Either[String, List[Formula]]](Right(Nil))((x, acc) => for f <- Codec.formula(x); l <- acc yield f :: l))
    // Each step is rebuilt by the kernel from the steps before it; the first step that fails stops
    // the whole check.
    thms <- steps.foldLeft[Either[String, Vector[Thm]]](Right(Vector())) { (acc, s) =>
      for
        done <- acc
        r <- rule(s, done)
        thm <- k.derive(r)
      yield done :+ thm
    }
    // A certificate with no steps proves nothing.
    last <- thms.lastOption.toRight("an empty proof")
    _ <- Either.cond(last.concl == claimed, (), s"the proof proves ${last.concl}, not the claimed $claimed")
    // Compared as sets, so the order and any repeats of the certificate's hypotheses do not
    // matter.
    _ <- Either.cond(last.hyps == claimedHyps.toSet, (), s"the proof rests on ${last.hyps.mkString(", ")}, not the claimed ${claimedHyps.mkString(", ")}")
  yield last

  /**
   * The order of the premises here must be the order in which rule() rebuilds each rule. For
   * example, OrE writes a, b, c and is read back as OrE(a, b, x). A rule with premises that is
   * missing here falls to Nil, and then fails to read back.
   */
  private def premises(r: Rule): List[Thm] = r match
    case Rule.AndI(a, b)       => List(a, b)
    case Rule.AndE1(a)         => List(a)
    case Rule.AndE2(a)         => List(a)
    case Rule.OrI1(a, _)       => List(a)
    case Rule.OrI2(_, a)       => List(a)
    case Rule.OrE(a, b, c)     => List(a, b, c)
    case Rule.ImpI(_, a)       => List(a)
    case Rule.ImpE(a, b)       => List(a, b)
    case Rule.NotI(_, a)       => List(a)
    case Rule.NotE(a, b)       => List(a, b)
    case Rule.Classic(a)       => List(a)
    case Rule.FalseE(a, _)     => List(a)
    case Rule.AllI(_, a)       => List(a)
    case Rule.AllE(a, _)       => List(a)
    case Rule.ExI(_, _, _, a)  => List(a)
    case Rule.ExE(a, _, b)     => List(a, b)
    case Rule.Subst(a, _, _, b) => List(a, b)
    case Rule.Induct(_, _, a, b) => List(a, b)
    case Rule.LinComb(ps)      => ps.map(_(0))
    case Rule.Antisym(a, b)    => List(a, b)
    case Rule.Tighten(a)       => List(a)
    case Rule.MulNonneg(a, b)  => List(a, b)
    case _                          => Nil

  private def node(r: Rule, p: List[Int]): Json =
    // The case name is the string that rule() matches on, so renaming a rule breaks certificates
    // already written.
    val name = r.productPrefix
    val fields: List[(String, Json)] = r match
      case Rule.Assume(f)          => List("f" -> Codec.formula(f))
      case Rule.Axiom(n)           => List("name" -> Json.Str(n))
      case Rule.Compute(f)           => List("f" -> Codec.formula(f))
      case Rule.OrI1(_, right)       => List("right" -> Codec.formula(right))
      case Rule.OrI2(left, _)        => List("left" -> Codec.formula(left))
      case Rule.ImpI(a, _)           => List("f" -> Codec.formula(a))
      case Rule.NotI(a, _)           => List("f" -> Codec.formula(a))
      case Rule.FalseE(_, f)         => List("f" -> Codec.formula(f))
      case Rule.AllI(x, _)           => List("x" -> Codec.variable(x))
      case Rule.AllE(_, by)          => List("by" -> Codec.term(by))
      case Rule.ExI(y, f, by, _)     => List("x" -> Codec.variable(y), "f" -> Codec.formula(f), "by" -> Codec.term(by))
      case Rule.ExE(_, y, _)         => List("y" -> Codec.variable(y))
      case Rule.Refl(t)              => List("t" -> Codec.term(t))
      case Rule.Subst(_, x, f, _)    => List("x" -> Codec.variable(x), "f" -> Codec.formula(f))
      case Rule.Induct(v, f, _, _)   => List("x" -> Codec.variable(v), "f" -> Codec.formula(f))
      case Rule.Norm(f)              => List("f" -> Codec.formula(f))
      case Rule.Square(t)            => List("t" -> Codec.term(t))
      // Coefficients are strings in plain notation, not JSON numbers, so they read back exactly
      // with the unlimited context.
      case Rule.LinComb(ps)          => List("by" -> Json.Arr(ps.map((_, c) => Json.Str(c.bigDecimal.toPlainString))))
      case _                         => Nil
    Json.Obj(("rule" -> Json.Str(name)) :: ("of" -> Json.Arr(p.map(i => Json.Num(i.toString)))) :: fields)

  private def rule(s: Json, done: Vector[Thm]): Either[String, Rule] =
    def field(k: String) = s.get(k).toRight(s"a step without '$k'")
    def fm(k: String) = field(k).flatMap(j => Codec.formula(j))
    // The premises, by their indices among the steps already checked
    val of = field("of").flatMap {
      case Json.Arr(xs) => xs.foldLeft[Either[String, List[Thm]]](Right(Nil)) { (acc, j) =>
        acc.flatMap { l =>
          j match
            // toIntOption rejects forms such as "1.0" or "1e0". The bound rejects self and forward
            // references, so a read proof can have no cycles.
            case Json.Num(n) => n.toIntOption.filter(i => i >= 0 && i < done.length).map(done)
              .toRight(s"a premise $n not proved before").map(l :+ _)
            case _           => Left("a premise that is not a number")
        }
      }
      case _ => Left("'of' not a list")
    }
    of.flatMap { p =>
      (field("rule").toOption, p) match
        case (Some(Json.Str("Assume")), Nil)      => fm("f").map(Rule.Assume(_))
        case (Some(Json.Str("Axiom")), Nil)       => field("name").flatMap { case Json.Str(n) => Right(Rule.Axiom(n)) ; case _ => Left("an axiom's name not a string")}
        case (Some(Json.Str("Compute")), Nil)     => fm("f").map(Rule.Compute(_))
        case (Some(Json.Str("AndI")), List(a, b))    => Right(Rule.AndI(a, b))
        case (Some(Json.Str("AndE1")), List(a))      => Right(Rule.AndE1(a))
        case (Some(Json.Str("AndE2")), List(a))      => Right(Rule.AndE2(a))
        case (Some(Json.Str("OrI1")), List(a))       => fm("right").map(Rule.OrI1(a, _))
        case (Some(Json.Str("OrI2")), List(a))       => fm("left").map(Rule.OrI2(_, a))
        case (Some(Json.Str("OrE")), List(a, b, x))  => Right(Rule.OrE(a, b, x))
        case (Some(Json.Str("ImpI")), List(a))       => fm("f").map(Rule.ImpI(_, a))
        case (Some(Json.Str("ImpE")), List(a, b))    => Right(Rule.ImpE(a, b))
        case (Some(Json.Str("NotI")), List(a))       => fm("f").map(Rule.NotI(_, a))
        case (Some(Json.Str("NotE")), List(a, b))    => Right(Rule.NotE(a, b))
        case (Some(Json.Str("Classic")), List(a))    => Right(Rule.Classic(a))
        case (Some(Json.Str("FalseE")), List(a))     => fm("f").map(Rule.FalseE(a, _))
        case (Some(Json.Str("AllI")), List(a))       => field("x").flatMap(j => Codec.variable(j)).map(Rule.AllI(_, a))
        case (Some(Json.Str("AllE")), List(a))       => field("by").flatMap(j => Codec.term(j)).map(Rule.AllE(a, _))
        case (Some(Json.Str("ExI")), List(a))        =>
          for x <- field("x").flatMap(j => Codec.variable(j))
              f <- fm("f")
              by <- field("by").flatMap(j => Codec.term(j)) yield Rule.ExI(x, f, by, a)
        case (Some(Json.Str("ExE")), List(a, b))     => field("y").flatMap(j => Codec.variable(j)).map(Rule.ExE(a, _, b))
        case (Some(Json.Str("Refl")), Nil)           => field("t").flatMap(j => Codec.term(j)).map(Rule.Refl(_))
        case (Some(Json.Str("Subst")), List(a, b))   =>
          for x <- field("x").flatMap(j => Codec.variable(j))
              f <- fm("f") yield Rule.Subst(a, x, f, b)
        case (Some(Json.Str("Induct")), List(a, b))  =>
          for x <- field("x").flatMap(j => Codec.variable(j))
              f <- fm("f") yield Rule.Induct(x, f, a, b)
        case (Some(Json.Str("Norm")), Nil)           => fm("f").map(Rule.Norm(_))
        // LinComb needs at least one premise, and exactly one coefficient for each.
        case (Some(Json.Str("LinComb")), ps) if ps.nonEmpty =>
          field("by").flatMap {
            case Json.Arr(cs) if cs.length == ps.length =>
              cs.foldRight[Either[String, List[BigDecimal]]](Right(Nil)) {
                case (Json.Str(c), acc) => acc.flatMap(l => Try(BigDecimal(c, MathContext.UNLIMITED)).toOption
                  .toRight(s"not a coefficient: $c").map(_ :: l))
                case _ => Left("a coefficient that is not a string")
              }.map(cs => Rule.LinComb(ps.zip(cs)))
            case _ => Left("as many coefficients as premises")
          }
        case (Some(Json.Str("Antisym")), List(a, b))   => Right(Rule.Antisym(a, b))
        case (Some(Json.Str("Tighten")), List(a))      => Right(Rule.Tighten(a))
        case (Some(Json.Str("MulNonneg")), List(a, b)) => Right(Rule.MulNonneg(a, b))
        case (Some(Json.Str("Square")), Nil)           => field("t").flatMap(j => Codec.term(j)).map(Rule.Square(_))
        case (r, _) => Left(s"not a step: ${r.map(_.render).getOrElse("no rule")} of ${p.length} premises")
    }

/** How a sort, a variable, a term or a formula is read from and written to JSON */
object Codec:
  /**
   * The "#" keeps a named sort apart from the built-ins. A sort named "Int" is written "#Int" and
   * read back as Named("Int").
   */
  def sort(s: Sort): Json = Json.Str(s match
    case Sort.Int => "Int"
    case Sort.Dec => "Dec"
    case Sort.Str => "Str"
    case Sort.Named(n) => s"#$n")

  def sort(j: Json): Either[String, Sort] = j match
    case Json.Str("Int") => Right(Sort.Int)
    case Json.Str("Dec") => Right(Sort.Dec)
    case Json.Str("Str") => Right(Sort.Str)
    case Json.Str(n) if n.startsWith("#") => Right(Sort.Named(n.drop(1)))
    case other => Left(s"not a sort: ${other.render}")

  def variable(x: V): Json = Json.Arr(List(Json.Str("v"), Json.Str(x.name), sort(x.sort)))

  /**
   * A variable is read as a term; any other kind of term is refused.
   */
  def variable(j: Json): Either[String, V] = term(j).flatMap {
    case x: V  => Right(x)
    case other => Left(s"not a variable: $other")
  }

  def term(t: Term): Json = t match
    case V(n, s) => Json.Arr(List(Json.Str("v"), Json.Str(n), sort(s)))
    case I(n) => Json.Arr(List(Json.Str("i"), Json.Str(n.toString)))
    case D(n) => Json.Arr(List(Json.Str("d"), Json.Str(plain(n.bigDecimal))))
    case S(s) => Json.Arr(List(Json.Str("s"), Json.Str(s)))
    case Ap(f, as) => Json.Arr(List(Json.Str("ap"), Json.Str(f.name), Json.Arr(f.args.map(s => sort(s))), sort(f.result), Json.Arr(as.map(u => term(u)))))

  def term(j: Json): Either[String, Term] = j match
    case Json.Arr(List(Json.Str("v"), Json.Str(name), s)) => sort(s).map(V(name, _))
    // Values that fit an Int take the quick path; larger ones such as "12345678901234567890" go
    // through BigInt.
    case Json.Arr(List(Json.Str("i"), Json.Str(n))) => n.toIntOption.map(BigInt(_)).orElse(Try(BigInt(n)).toOption)
      .map(I(_)).toRight(s"not an integer: $n")
    // The unlimited context keeps every digit, with no rounding.
    case Json.Arr(List(Json.Str("d"), Json.Str(n))) => Try(BigDecimal(n, MathContext.UNLIMITED)).toOption
      .map(D(_)).toRight(s"not a decimal: $n")
    case Json.Arr(List(Json.Str("s"), Json.Str(s))) => Right(S(s))
    case Json.Arr(List(Json.Str("ap"), Json.Str(f), Json.Arr(arity), result, Json.Arr(ts))) =>
      for a <- each(arity)(x => sort(x)); r <- sort(result); as <- each(ts)(x => term(x)) yield Ap(Fn(f, a, r), as)
    case other => Left(s"not a term: ${other.render}")

  def formula(f: Formula): Json =
    def op(name: String, xs: Json*) = Json.Arr(Json.Str(name) :: xs.toList)
    f match
      case Formula.True => op("true")
      case Formula.False => op("false")
      case Formula.Eq(a, b) => op("=", term(a), term(b))
      case Formula.Lt(a, b) => op("<", term(a), term(b))
      case Formula.Le(a, b) => op("<=", term(a), term(b))
      case Formula.P(p, as) => op("p", Json.Str(p.name), Json.Arr(p.args.map(s => sort(s))), Json.Arr(as.map(t => term(t))))
      case Formula.Not(g) => op("not", formula(g))
      case Formula.And(a, b) => op("and", formula(a), formula(b))
      case Formula.Or(a, b) => op("or", formula(a), formula(b))
      case Formula.Imp(a, b) => op("imp", formula(a), formula(b))
      case Formula.All(x, g) => op("all", variable(x), formula(g))
      case Formula.Ex(x, g) => op("ex", variable(x), formula(g))

  def formula(j: Json): Either[String, Formula] = j match
    case Json.Arr(Json.Str(name) :: xs) => (name, xs) match
      case ("true", Nil) => Right(Formula.True)
      case ("false", Nil) => Right(Formula.False)
      case ("=", List(a, b)) => for x <- term(a); y <- term(b) yield Formula.Eq(x, y)
      case ("<", List(a, b)) => for x <- term(a); y <- term(b) yield Formula.Lt(x, y)
      case ("<=", List(a, b)) => for x <- term(a); y <- term(b) yield Formula.Le(x, y)
      case ("p", List(Json.Str(n), Json.Arr(args), Json.Arr(ts))) =>
        for as <- each(args)(x => sort(x)); ss <- each(ts)(x => term(x)) yield Formula.P(Pred(n, as), ss)
      case ("not", List(a)) => formula(a).map(Formula.Not(_))
      case ("and", List(a, b)) => for x <- formula(a); y <- formula(b) yield Formula.And(x, y)
      case ("or", List(a, b)) => for x <- formula(a); y <- formula(b) yield Formula.Or(x, y)
      case ("imp", List(a, b)) => for x <- formula(a); y <- formula(b) yield Formula.Imp(x, y)
      case ("all", List(x, a)) => for v <- variable(x); g <- formula(a) yield Formula.All(v, g)
      case ("ex", List(x, a)) => for v <- variable(x); g <- formula(a) yield Formula.Ex(v, g)
      case _ => Left(s"not a formula: ${j.render}")
    case _ => Left(s"not a formula: ${j.render}")

  /**
   * Keeps the order, and reports the leftmost failure.
   */
  private def each[A](js: List[Json])(f: Json => Either[String, A]): Either[String, List[A]] =
    js.foldRight(Right(Nil): Either[String, List[A]])((j, acc) => for x <- f(j); ys <- acc yield x :: ys)

enum Json:
  case Null
  case Bool(b: Boolean)
  case Num(text: String)
  case Str(s: String)
  case Arr(xs: List[Json])
  case Obj(fields: List[(String, Json)])

  def get(k: String): Option[Json] = this match
    // The backquotes match the value of k rather than binding a new name. With duplicate keys, the
    // first one wins.
    case Json.Obj(fs) => fs.collectFirst { case (`k`, v) => v }
    case _            => None

  /** The compact JSON text of this value */
  def render: String =
    // The digest hashes this text, so any change to spacing, escaping or field order here changes
    // every theory's digest, and every certificate written before no longer checks.
    val sb = new StringBuilder
    def str(s: String): Unit =
      sb += '"'
      for c <- s do c match
        case '\\' => sb ++= "\\\\"
        case '"'  => sb ++= "\\\""
        case '\n' => sb ++= "\\n"
        case '\r' => sb ++= "\\r"
        case '\t' => sb ++= "\\t"
        case _ if c < ' ' => sb ++= "\\u%04x".format(c.toInt)
        case _ => sb += c
      sb += '"'
    def go(j: Json): Unit = j match
      case Json.Null => sb ++= "null"
      case Json.Bool(b) => sb ++= b.toString
      case Json.Num(n) => sb ++= n
      case Json.Str(s) => str(s)
      case Json.Arr(xs) => sb += '['; for (x, i) <- xs.zipWithIndex do { if i > 0 then sb += ','; go(x) }; sb += ']'
      case Json.Obj(fs) => sb += '{'; for ((k, v), i) <- fs.zipWithIndex do { if i > 0 then sb += ','; str(k); sb += ':'; go(v) }; sb += '}'
    go(this); sb.result()

object Json:
  /** The JSON value that is the whole text, or what is wrong with it */
  def parse(s: String): Either[String, Json] =
    import collection.mutable.ListBuffer
    var i = 0
    def ws = while i < s.length && " \n\r\t".indexOf(s(i)) >= 0 do i += 1
    // Parsing errors are thrown and turned into a Left at the end of parse, with the position
    // reached.
    def fail(what: String): Nothing = throw new IllegalArgumentException(s"$what at $i")
    def string: String =
      if s(i) != '"' then fail("'\"' expected")
      i += 1
      val sb = new StringBuilder
      while s(i) != '"' do
        if s(i) == '\\' then
          i += 1
          s(i) match
            case 'b' => sb += '\b'
            case 'f' => sb += '\f'
            case 'n' => sb += '\n'
            case 'r' => sb += '\r'
            case 't' => sb += '\t'
            // A short escape throws out of bounds. Bad hex throws NumberFormatException, an
            // IllegalArgumentException, so both become a Left below. The i += 4 and the i += 1
            // after it skip the four digits.
            case 'u' => sb += Integer.parseInt(s.substring(i + 1, i + 5), 16).toChar; i += 4
            // Any other escaped character stands for itself; "\/" gives "/".
            case c => sb += c
        else sb += s(i)
        i += 1
      i += 1
      sb.result()
    def value: Json =
      ws
      if i >= s.length then fail("end of text")
      val c = s(i)
      c match
        case '"' => Str(string)
        case '[' =>
          i += 1; ws
          val xs = ListBuffer.empty[Json]
          if s(i) == ']' then i += 1 else
            var more = true
            while more do
              xs += value; ws
              s(i) match
                case ',' => i += 1
                case ']' => i += 1; more = false
                case _ => fail("',' or ']' expected")
          Arr(xs.toList)
        case '{' =>
          i += 1; ws
          val fs = ListBuffer.empty[(String, Json)]
          if s(i) == '}' then i += 1 else
            var more = true
            while more do
              // This skips the whitespace after a comma before the next key.
              ws; val k = string; ws
              if s(i) != ':' then fail("':' expected")
              i += 1
              fs += (k -> value); ws
              s(i) match
                case ',' => i += 1
                case '}' => i += 1; more = false
                case _ => fail("',' or '}' expected")
          Obj(fs.toList)
        case 't' if s.startsWith("true", i) => i += 4; Bool(true)
        case 'f' if s.startsWith("false", i) => i += 5; Bool(false)
        case 'n' if s.startsWith("null", i) => i += 4; Null
        // Any run of these characters is taken as the number's text, unchecked. Readers convert it
        // themselves, as with toIntOption.
        case c if c == '-' || c.isDigit =>
          val start = i
          while i < s.length && "+-.eE0123456789".indexOf(s(i)) >= 0 do i += 1
          Num(s.substring(start, i))
        case _ => fail("a value expected")
    try
      // Only a single value, with nothing but whitespace after it, is accepted.
      val j = value; ws
      if i != s.length then Left(s"text after the JSON value at $i") else Right(j)
    catch
      case e: IllegalArgumentException => Left(e.getMessage)
      // Reading past the end of the text with s(i) lands here, whichever value was being read.
      case _: IndexOutOfBoundsException => Left("the text ends inside a value")
