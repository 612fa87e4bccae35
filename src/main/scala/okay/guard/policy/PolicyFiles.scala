package okay.guard.policy

import okay.policy.{Compiled, Outcome, Tests}

/** Loads and checks policy text, with the problems found joined into one message. */
object PolicyFiles:

  def load(policy: String): Either[String, Compiled] =
    Compiled(policy).left.map(_.mkString("\n"))

  def check(policy: String, tests: String): Either[String, List[Outcome]] =
    // Tests run only when the policy compiles; otherwise only its compile errors return.
    load(policy).flatMap(p => Tests.run(p, tests).left.map(_.mkString("\n")))
