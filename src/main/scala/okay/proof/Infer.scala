package okay.proof

import okay.scala3.*

enum Infer[X]:
  case Step(rule: Rule) extends Infer[Thm]
  /**
   * Typed as Infer[Nothing], so a continuation can never be resumed after a refusal.
   */
  case Refuse(reason: String) extends Infer[Nothing]

object Infer:

  // One inference = ask the host, validate the answer before trusting it.
  def step[R[_]: Has[Infer]](rule: Rule): Thm ! R =
    Prog.Perform(summon[In[Infer, R]].place, Step(rule)).flatMap: t =>
      // Identity, not equality: a theorem whose `by` is an equal but separate rule value is still
      // refused.
      if t.by eq rule then pure(t)
      else refuse(s"an answer to a step that was not made from it: ${t.concl}")

  // A step can be turned down, with a reason.
  def refuse[R[_]: Has[Infer]](reason: String): Nothing ! R =
    Prog.Perform(summon[In[Infer, R]].place, Refuse(reason))

  // Steps are validated by the kernel and collected: either one of the
  // kernel's theorems, or the first reason any step was refused.
  def by[R[_], Rest[_]](k: Kernel)
      (p: Thm ! R)
      (using Split[Infer, R, Rest]): Either[String, Thm] ! Rest =
    handle(p, Handler.general[Infer, Rest, Thm, Either[String, Thm]](t =>
      pure(if k.owns(t) then Right(t) else Left(s"a theorem of another kernel: ${t.concl}"))
    ) { [X] => (op: Infer[X], kx: X => Either[String, Thm] ! Rest) =>
      op match
        case Step(rule) =>
          k.derive(rule) match
            case Right(t) => kx(t)
            // A kernel rejection drops the continuation, so no later step runs.
            case Left(why) => pure(Left(why))
        case Refuse(why) => pure(Left(why))
    })

  // Like `by`, for any result: each step goes through the kernel, and the
  // first refusal ends the program with its reason.
  def checking[R[_], Rest[_], A](k: Kernel)
      (p: A ! R)
      (using Split[Infer, R, Rest]): Either[String, A] ! Rest =
    // Unlike `by`, the result is not checked for ownership.
    handle(p, Handler.general[Infer, Rest, A, Either[String, A]](a =>
      pure(Right(a))
    ) { [X] => (op: Infer[X], kx: X => Either[String, A] ! Rest) =>
      op match
        case Step(rule) =>
          k.derive(rule) match
            case Right(t) => kx(t)
            case Left(why) => pure(Left(why))
        case Refuse(why) => pure(Left(why))
    })

  // Excluded middle, f or not f, derived by contradiction from assuming
  // its negation.
  def cases[R[_]: Has[Infer]](f: Formula): Thm ! R =
    val goal = Formula.Or(f, Formula.Not(f))
    for
      notGoal <- assume(Formula.Not(goal))
      yes <- assume(f)
      left <- step(Rule.OrI1(yes, Formula.Not(f)))
      // Each NotE sets the assumed negation against one disjunct, giving the contradiction that
      // the following NotI discharges.
      c1 <- step(Rule.NotE(notGoal, left))
      notF <- step(Rule.NotI(f, c1))
      right <- step(Rule.OrI2(f, notF))
      c2 <- step(Rule.NotE(notGoal, right))
      // Discharging Not(goal) leaves not-not-goal, which Classic then turns into goal.
      nn <- step(Rule.NotI(Formula.Not(goal), c2))
      t <- step(Rule.Classic(nn))
    yield t

  // The rules themselves, as calls — each is exactly `step` of its name,
  // and the host cannot tell a call from being sent the rule.
  def axiom[R[_]: Has[Infer]](name: String): Thm ! R = step(Rule.Axiom(name))
  def assume[R[_]: Has[Infer]](f: Formula): Thm ! R = step(Rule.Assume(f))
  def compute[R[_]: Has[Infer]](f: Formula): Thm ! R = step(Rule.Compute(f))
  def andI[R[_]: Has[Infer]](a: Thm, b: Thm): Thm ! R =
    step(Rule.AndI(a, b))
  def impI[R[_]: Has[Infer]](f: Formula, t: Thm): Thm ! R =
    step(Rule.ImpI(f, t))
  def impE[R[_]: Has[Infer]](imp: Thm, arg: Thm): Thm ! R =
    step(Rule.ImpE(imp, arg))
  def allI[R[_]: Has[Infer]](x: Term.V, t: Thm): Thm ! R =
    step(Rule.AllI(x, t))
  def allE[R[_]: Has[Infer]](t: Thm, by: Term): Thm ! R =
    step(Rule.AllE(t, by))
  def refl[R[_]: Has[Infer]](t: Term): Thm ! R = step(Rule.Refl(t))
  def subst[R[_]: Has[Infer]](eq: Thm, x: Term.V, f: Formula, t: Thm): Thm ! R =
    step(Rule.Subst(eq, x, f, t))
