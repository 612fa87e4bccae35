/*
 * Tests a proof kernel over a small theory: every human person is mortal, and socrates is human.
 * It derives mortal(socrates) in two ways, by calling Kernel.derive with Rule values and by
 * running the Infer program mortalSocrates through a kernel. The theorem is then written as a
 * certificate and checked again. The last test covers the arithmetic deciders Linarith and Omega,
 * Auto, and the kernel's cached lemmas. A theorem is bound to the kernel that derived it, so even
 * a second Kernel over the same theory refuses it.
 */
package okay.proof

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import okay.scala3.{!, +, Pure, flatMap, map, run}
import okay.scala3.std.Choose
import syntax.*

class ProofTest:
  val person = sort("Person")
  val human = pred("human", person)
  val mortal = pred("mortal", person)
  val socrates = const("socrates", person)
  val p = v("p", person)
  /**
   * The axiom names are the keys that Rule.Axiom and Infer.axiom look up; an unknown name such as
   * "plato" is refused.
   */
  val greek = Theory("greek", "mortality" -> forall(p)(human(p) implies mortal(p)), "socrates" -> human(socrates))
  type I[X] = (Pure + Infer)[X]
  /**
   * Instantiating mortality at socrates gives human(socrates) implies mortal(socrates), and impE
   * with the socrates axiom then yields mortal(socrates). Nothing is derived until Infer.by or
   * Infer.checking runs it against a kernel.
   */
  val mortalSocrates: Thm ! I = for
    all <- Infer.axiom[I]("mortality")
    inst <- Infer.allE[I](all, socrates)
    is  <- Infer.axiom[I]("socrates")
    thm <- Infer.impE[I](inst, is)
  yield thm

  @Test def kernelDerivesAndRefuses(): Unit =
    val k = Kernel(greek)
    val is = k.derive(Rule.Axiom("socrates")).toOption.get
    val inst = k.derive(Rule.AllE(k.derive(Rule.Axiom("mortality")).toOption.get, socrates)).toOption.get
    assertEquals(mortal(socrates), k.derive(Rule.ImpE(inst, is)).toOption.get.concl)
    // This is refused because the first premise, human(socrates), is not an implication.
    assertTrue(k.derive(Rule.ImpE(is, is)).isLeft)
    assertTrue(k.derive(Rule.Axiom("plato")).isLeft)
    // The theory is the same, but the fresh kernel did not derive inst or is.
    assertTrue(Kernel(greek).derive(Rule.ImpE(inst, is)).isLeft, "a theorem of another kernel")
    assertEquals(Right(mortal(socrates)), run(Infer.by(k)(mortalSocrates)).map(_.concl))
    // Infer.checking returns the program's own value, here 2, instead of a theorem.
    assertEquals(Right(2), run(Infer.checking(k)(mortalSocrates.map(_ => 2))))
    // An assumed human(socrates) is not a forall, so allE fails and by returns Left.
    assertTrue(run(Infer.by(k)(Infer.assume[I](human(socrates)).flatMap(t => Infer.allE[I](t, socrates)))).isLeft)

  @Test def certificatesCheckedAndTamperingRefused(): Unit =
    val k = Kernel(greek)
    val thm = run(Infer.by(k)(mortalSocrates)).toOption.get
    val text = Certificate.of(thm)
    assertEquals(mortal(socrates), Certificate.check(text, k).toOption.get.concl)
    assertEquals(mortal(socrates), Certificate.checkAlone(text).toOption.get.concl)
    // Any edit to the certificate text makes it fail to check.
    assertTrue(Certificate.checkAlone(text.replace("socrates", "plato")).isLeft)
    // This kernel's theory lacks the axioms that the certificate cites.
    assertTrue(Certificate.check(text, Kernel(Theory("other"))).isLeft)

  @Test def arithmeticAutoLemmasAndSyntax(): Unit =
    val x = v("x", Sort.Int)
    val y = v("y", Sort.Int)
    val k = Kernel(Theory.empty)
    val goal = Formula.Lt(x, int(3))
    // From x < y and y <= 2 over Int, x <= 1 follows, so x < 3 holds and decide returns
    // Right(Some(theorem)).
    val proved = Linarith.decide(k, goal, List(Formula.Lt(x, y), Formula.Le(y, int(2)))).toOption.flatten.get
    assertEquals(goal, proved.concl)
    // When the goal does not follow, the result is Right(None), not an error.
    assertEquals(Right(None), Linarith.decide(k, goal, List(Formula.Lt(x, y))))
    assertTrue(Linarith.refute(List(Formula.Lt(x, y), Formula.Lt(y, x)), Nil, Sort.Int).isDefined)
    // 2x = 1 has a rational solution, but no integer one.
    val odd = List(Formula.Eq(Fns.mul(2, x), int(1)))
    // The refutation plan is data; Omega.emit replays it as Infer steps that derive False in k.
    val plan = Omega.refute(odd, Nil).get
    val falsum = run(Infer.by(k)(Omega.emit[I](plan))).toOption.get
    assertEquals(Formula.False, falsum.concl)
    assertEquals(Formula.False, Certificate.checkAlone(Certificate.of(falsum)).toOption.get.concl)
    assertEquals(Some(mortal(socrates)), Auto.prove(Kernel(greek), Nil, mortal(socrates)).toOption.flatten.map(_.concl))
    assertEquals(Right(None), Auto.prove(Kernel(greek), Nil, human(const("plato", person))))
    // The lemma has no hypotheses, belongs to k, and is cached: a second call returns the same
    // instance.
    val sym = k.lemmas.eqSym(Sort.Int)
    assertTrue(sym.hyps.isEmpty && k.owns(sym))
    assertSame(sym, k.lemmas.eqSym(Sort.Int))
    // Applying f to two arguments throws IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => fn("f", Sort.Int)(Sort.Int)(x, y))
