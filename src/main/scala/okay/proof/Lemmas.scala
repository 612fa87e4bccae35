package okay.proof

import okay.proof.Formula._
import okay.proof.Kernel.Thm
import okay.scala3.*

/** Standard lemmas, each proved once through the kernel and cached by name and key.
  *  * Arithmetic ([[leRefl]] … [[subNonneg]], [[ltSuccLe]], [[leOfLtSucc]]):
  *    the ∀/→ chain is assembled by the kernel around a linear-arithmetic
  *    certificate from [[Linarith]].
  *  * Equality ([[eqRefl]], [[eqSym]], [[eqTrans]]): built from reflexivity
  *    and substitution.
  *  * Propositional ([[excludedMiddle]], [[contrapositive]],
  *    [[deMorganAnd]], [[deMorganOr]]): built from the inference rules and
  *    case analysis.
  */
final class Lemmas private[proof] (val kernel: Kernel):

  private val kept = scala.collection.mutable.Map.empty[(String, Any), Thm]
  private def keep(name: String, key: Any)(proof: => Prog[Infer, Thm]): Thm =
    // getOrElseUpdate runs the proof only on a miss. A failed proof throws, tagged with the lemma
    // name, and leaves nothing cached, so the next call tries again.
    kept.getOrElseUpdate((name, key), run(Infer.by(kernel)(proof)).fold(e => throw new IllegalStateException(s"$name: $e"), identity))

  private def vars(s: Sort, names: String*): List[Term.V] = names.toList.map(n => Term.V(n, s))

  /** A linear-arithmetic lemma: ∀xs. (⋀hyps) → concl, the ∀/→ chain assembled by the kernel from one certificate. */
  private def arith(name: String, s: Sort, xs: List[Term.V], hyps: List[Formula], c: Formula): Thm =
    // The cache key is the name and sort only. Each name must therefore stand for one fixed
    // statement per sort, or a later call gets the earlier theorem back.
    keep(name, s) {
      val body: Prog[Infer, Thm] =
        if hyps == Nil then
          // With no hypotheses the certificate proves the conclusion outright, so no assumption or
          // →-introduction is needed.
          Linarith.prove(c, Nil).getOrElse(Infer.refuse(s"$name: no certificate"))
        else
          // reduceLeft nests to the left, e.g. [a, b, c] becomes (a ∧ b) ∧ c, which is the shape
          // conjuncts takes apart.
          val h = hyps.reduceLeft(Formula.And.apply)
          Infer.assume(h).flatMap(ha =>
            conjuncts(ha, hyps.length).flatMap(parts =>
              Linarith.prove(c, Nil, parts).getOrElse(Infer.refuse(s"$name: no certificate")).flatMap(r => Infer.impI(h, r))))
      // foldRight generalises the last variable first, so List(x, y, z) yields ∀x ∀y ∀z in list
      // order.
      xs.foldRight(body)((x, p) => p.flatMap(t => Infer.allI(x, t)))
    }
  // Splits a left-nested conjunction of n parts back into its parts, in order.
  private def conjuncts[R[_]](t: Thm, n: Int)(using Place[Infer, R, ?]): Prog[R, List[Thm]] =
    // For (a ∧ b) ∧ c with n = 3, AndE2 gives c and the left part recurses to [a, b], giving [a,
    // b, c], matching the order of hyps.
    if n <= 1 then pure(List(t))
    else for { l <- Infer.step(Rule.AndE1(t)); r <- Infer.step(Rule.AndE2(t)); ls <- conjuncts(l, n - 1) } yield ls :+ r

  /**
   * Every numeric lemma calls this first. add, sub and zero treat any sort other than Int as Dec.
   */
  private def num(s: Sort): Unit = require(s == Sort.Int || s == Sort.Dec, s"not a numeric sort: $s")
  private def add(s: Sort, a: Term, b: Term): Term = Term.Ap(if s == Sort.Int then Fns.add else Fns.dadd, List(a, b))
  private def sub(s: Sort, a: Term, b: Term): Term = Term.Ap(if s == Sort.Int then Fns.sub else Fns.dsub, List(a, b))
  private def zero(s: Sort): Term = if s == Sort.Int then Term.I(0) else Term.D(BigDecimal(0))

  /* ── order ── */

  def leRefl(s: Sort): Thm    = { num(s); val List(x)       = vars(s, "x");  arith("leRefl", s, List(x), Nil, Le(x, x)) }
  def leTrans(s: Sort): Thm   = { num(s); val List(x, y, z) = vars(s, "x", "y", "z"); arith("leTrans", s, List(x, y, z), List(Le(x, y), Le(y, z)), Le(x, z)) }
  def ltLeTrans(s: Sort): Thm = { num(s); val List(x, y, z) = vars(s, "x", "y", "z"); arith("ltLeTrans", s, List(x, y, z), List(Lt(x, y), Le(y, z)), Lt(x, z)) }
  def leLtTrans(s: Sort): Thm = { num(s); val List(x, y, z) = vars(s, "x", "y", "z"); arith("leLtTrans", s, List(x, y, z), List(Le(x, y), Lt(y, z)), Lt(x, z)) }
  def ltIrrefl(s: Sort): Thm  = { num(s); val List(x)       = vars(s, "x");  arith("ltIrrefl", s, List(x), Nil, Not(Lt(x, x))) }
  def ltToLe(s: Sort): Thm    = { num(s); val List(x, y)    = vars(s, "x", "y"); arith("ltToLe", s, List(x, y), List(Lt(x, y)), Le(x, y)) }
  def leAntisym(s: Sort): Thm = { num(s); val List(x, y)    = vars(s, "x", "y"); arith("leAntisym", s, List(x, y), List(Le(x, y), Le(y, x)), Eq(x, y)) }
  // Negated order atoms are certified directly, not by contraposition.
  def notLe(s: Sort): Thm     = { num(s); val List(x, y)    = vars(s, "x", "y"); arith("notLe", s, List(x, y), List(Not(Le(x, y))), Lt(y, x)) }
  def notLt(s: Sort): Thm     = { num(s); val List(x, y)    = vars(s, "x", "y"); arith("notLt", s, List(x, y), List(Not(Lt(x, y))), Le(y, x)) }

  /** Totality of order: ∀x y. (x ≤ y) ∨ (y ≤ x). Case split on x ≤ y; the
    *  ¬(x ≤ y) branch gets y ≤ x from a linear-arithmetic certificate. Then generalised. */
  def leTotal(s: Sort): Thm = keep("leTotal", s) { num(s)
    val List(x, y) = vars(s, "x", "y"); val p = Le(x, y); val g = Or(p, Le(y, x))
    for
      // This uses excludedMiddleP, not excludedMiddle, so the split stays inside this proof
      // instead of making its own kernel run and cache entry.
      em <- excludedMiddleP(p)                                              // p ∨ ¬p
      left <- Infer.assume(p).flatMap(pa => Infer.step(Rule.OrI1(pa, Le(y, x))))            // p ⊢ g
      // Here a missing certificate throws from the Option's get, not through Infer.refuse as in
      // arith.
      right <- Linarith.prove(Le(y, x), List(Not(p))).get
                    .flatMap(py => Infer.step(Rule.OrI2(p, py)))                            // ¬p ⊢ g
      t <- Infer.step(Rule.OrE(em, left, right))                                          // ⊢ g
      // y is generalised first, so the result reads ∀x ∀y.
      gy <- Infer.allI(y, t); gx <- Infer.allI(x, gy)
    yield { assert(t.concl == g); gx }
  }

  /* ── addition, uniform over Sort.Int and Sort.Dec ── */

  // additive commutative group
  def addComm(s: Sort): Thm  = { num(s); val List(x, y)    = vars(s, "x", "y");      arith("addComm", s, List(x, y), Nil, Eq(add(s, x, y), add(s, y, x))) }
  def addAssoc(s: Sort): Thm = { num(s); val List(x, y, z) = vars(s, "x", "y", "z"); arith("addAssoc", s, List(x, y, z), Nil, Eq(add(s, add(s, x, y), z), add(s, x, add(s, y, z)))) }
  def addZero(s: Sort): Thm  = { num(s); val List(x)       = vars(s, "x");            arith("addZero", s, List(x), Nil, Eq(add(s, x, zero(s)), x)) }
  def subSelf(s: Sort): Thm  = { num(s); val List(x)       = vars(s, "x");            arith("subSelf", s, List(x), Nil, Eq(sub(s, x, x), zero(s))) }
  // addition monotone both sides
  def addLeAdd(s: Sort): Thm = { num(s); val List(a, b, c, d) = vars(s, "a", "b", "c", "d")
    arith("addLeAdd", s, List(a, b, c, d), List(Le(a, b), Le(c, d)), Le(add(s, a, c), add(s, b, d))) }
  // nonneg closure (a≥0, b≥0)+: a+b≥0 ; (a≤b)-: b-a ≥0
  def addNonneg(s: Sort): Thm = { num(s); val List(a, b) = vars(s, "a", "b")
    arith("addNonneg", s, List(a, b), List(Le(zero(s), a), Le(zero(s), b)), Le(zero(s), add(s, a, b))) }
  def subNonneg(s: Sort): Thm = { num(s); val List(a, b) = vars(s, "a", "b")
    arith("subNonneg", s, List(a, b), List(Le(a, b)), Le(zero(s), sub(s, b, a))) }

  // ── integer successor ──
  // Stated over Sort.Int only: over the decimals, x < y does not give x+1 ≤ y.
  /** `x < y ⊢ x+1 ≤ y`  (strict → integer successor). */
  def ltSuccLe(): Thm = { val List(x, y) = vars(Sort.Int, "x", "y")
    arith("ltSuccLe", Sort.Int, List(x, y), List(Lt(x, y)), Le(add(Sort.Int, x, Term.I(1)), y)) }
  /** `x < y+1 ⊢ x ≤ y`  (the converse). */
  def leOfLtSucc(): Thm = { val List(x, y) = vars(Sort.Int, "x", "y")
    arith("leOfLtSucc", Sort.Int, List(x, y), List(Lt(x, add(Sort.Int, y, Term.I(1)))), Le(x, y)) }

  /* ── equality ── */

  /** ∀ x. x = x. */
  def eqRefl(s: Sort): Thm = keep("eqRefl", s) {
    val x = Term.V("x", s)
    Infer.refl(x).flatMap(self => Infer.allI(x, self))
  }

  /** ∀ x y. x = y → y = x. */
  def eqSym(s: Sort): Thm = keep("eqSym", s) {
    // z is only the substitution hole. With z := x the template Eq(z, x) matches x = x, and
    // rewriting along x = y gives y = x. z must differ from x and y.
    val List(x, y, z) = vars(s, "x", "y", "z")
    for {
      e    <- Infer.assume(Eq(x, y))
      self <- Infer.refl(x)
      back <- Infer.subst(e, z, Eq(z, x), self)      // y = x
      i    <- Infer.impI(Eq(x, y), back)
      t1   <- Infer.allI(y, i)
      r    <- Infer.allI(x, t1)
    } yield r
  }

  /** ∀ x y z. (x = y ∧ y = z) → x = z. */
  def eqTrans(s: Sort): Thm = keep("eqTrans", s) {
    // w is the hole. Eq(x, w) with w := y is x = y, and rewriting along y = z gives x = z.
    val List(x, y, z, w) = vars(s, "x", "y", "z", "w")
    val h = And(Eq(x, y), Eq(y, z))
    for {
      both <- Infer.assume(h)
      xy   <- Infer.step(Rule.AndE1(both))           // x = y
      yz   <- Infer.step(Rule.AndE2(both))           // y = z
      xz   <- Infer.subst(yz, w, Eq(x, w), xy)       // x = z
      i    <- Infer.impI(h, xz)
      t2   <- Infer.allI(z, i)
      t1   <- Infer.allI(y, t2)
      r    <- Infer.allI(x, t1)
    } yield r
  }

  /* ── propositional ── */

  /** p ∨ ¬p for an arbitrary formula. */
  def excludedMiddle(f: Formula): Thm = keep("excludedMiddle", f) { excludedMiddleP(f) }

  /**
   * This is generic in R so that larger proofs can embed the split without a separate run or cache
   * entry.
   */
  private def excludedMiddleP[R[_]](f: Formula)(using Place[Infer, R, ?]): Prog[R, Thm] = Infer.cases(f)

  /** (p → q) → (¬q → ¬p). */
  def contrapositive(f: Formula, g: Formula): Thm = keep("contrapositive", (f, g)) {
    for {
      imp  <- Infer.assume(Imp(f, g))
      notG <- Infer.assume(Not(g))
      fh   <- Infer.assume(f)
      gh   <- Infer.impE(imp, fh)                    // g
      c    <- Infer.step(Rule.NotE(notG, gh))        // ⊥
      // NotI discharges f. The two impI steps below then discharge ¬g and f → g in that order, the
      // reverse of the assumptions.
      notF <- Infer.step(Rule.NotI(f, c))            // ¬f
      i1   <- Infer.impI(Not(g), notF)
      r    <- Infer.impI(Imp(f, g), i1)
    } yield r
  }

  /** ¬(f ∧ g) → (¬f ∨ ¬g). */
  def deMorganAnd(f: Formula, g: Formula): Thm = keep("deMorganAnd", (f, g)) {
    val goal = Or(Not(f), Not(g))
    for {
      notBoth  <- Infer.assume(Not(And(f, g)))
      emF      <- excludedMiddleP(f)
      // f branch: f∧g contradiction ⇒ ¬g ⇒ ¬f∨¬g
      fh       <- Infer.assume(f)
      gh       <- Infer.assume(g)
      both     <- Infer.andI(fh, gh)
      c        <- Infer.step(Rule.NotE(notBoth, both))
      // NotI discharges g, leaving only f, which OrE discharges below.
      notG     <- Infer.step(Rule.NotI(g, c))
      whenF    <- Infer.step(Rule.OrI2(Not(f), notG))
      // ¬f branch ⇒ ¬f∨¬g
      nf       <- Infer.assume(Not(f))
      whenNotF <- Infer.step(Rule.OrI1(nf, Not(g)))
      cases    <- Infer.step(Rule.OrE(emF, whenF, whenNotF))   // ¬f∨¬g
      r        <- Infer.impI(Not(And(f, g)), cases)
    } yield {
      assert(cases.concl == goal)
      r
    }
  }

  /** ¬(f ∨ g) → (¬f ∧ ¬g). */
  def deMorganOr(f: Formula, g: Formula): Thm = keep("deMorganOr", (f, g)) {
    for {
      notEither <- Infer.assume(Not(Or(f, g)))
      // ¬f: f would give f∨g
      fh   <- Infer.assume(f)
      l    <- Infer.step(Rule.OrI1(fh, g))
      c1   <- Infer.step(Rule.NotE(notEither, l))
      notF <- Infer.step(Rule.NotI(f, c1))
      // ¬g: g would give f∨g
      gh   <- Infer.assume(g)
      r    <- Infer.step(Rule.OrI2(f, gh))
      c2   <- Infer.step(Rule.NotE(notEither, r))
      notG <- Infer.step(Rule.NotI(g, c2))
      both <- Infer.andI(notF, notG)
      t    <- Infer.impI(Not(Or(f, g)), both)
    } yield t
  }

  /** Every lemma instance, with its name. */
  def all: List[(String, Thm)] = {
    // These are the two sorts num accepts. The successor lemmas hold only over Int and are added
    // once below.
    val ns   = List(Sort.Int, Sort.Dec)
    val core = ns.flatMap { s => List(
      s"leRefl $s"     -> leRefl(s), s"leTrans $s"    -> leTrans(s),
      s"ltLeTrans $s"  -> ltLeTrans(s), s"leLtTrans $s" -> leLtTrans(s),
      s"ltIrrefl $s"   -> ltIrrefl(s), s"ltToLe $s"   -> ltToLe(s),
      s"leAntisym $s"  -> leAntisym(s), s"notLe $s"    -> notLe(s),
      s"notLt $s"      -> notLt(s), s"leTotal $s"    -> leTotal(s),
      s"addComm $s"    -> addComm(s), s"addAssoc $s"  -> addAssoc(s),
      s"addZero $s"    -> addZero(s), s"subSelf $s"   -> subSelf(s),
      s"addLeAdd $s"   -> addLeAdd(s), s"addNonneg $s" -> addNonneg(s),
      s"subNonneg $s"  -> subNonneg(s), s"eqRefl $s"   -> eqRefl(s),
      s"eqSym $s"      -> eqSym(s), s"eqTrans $s"   -> eqTrans(s)) }
    core ++ List("ltSuccLe" -> ltSuccLe(), "leOfLtSucc" -> leOfLtSucc())
  }

end Lemmas
