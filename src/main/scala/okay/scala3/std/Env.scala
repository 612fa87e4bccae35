package okay.scala3.std

import okay.scala3.*

/** The Env capability — read environment variables and secrets.
  *
  * A `Var` returns `Option[String]` (absent → `None`); a `Secret` is kept
  * distinct so interpreters can source it differently. `system` wires the
  * real environment; a test hands a `Map`.
  *
  * {{{
  *   for
  *     u  <- Env.variable("APP_URL")
  *     k  <- Env.secret("API_KEY")
  *   yield (u, k)
  * }}}
  *
  * @category Capabilities
  */
enum Env[A]:
  /** Read a (non-secret) environment variable. */
  case Var(name: String)    extends Env[Option[String]]

  /** Read a secret. Same shape as `Var`, kept distinct so it can be
    * sourced separately.
    */
  case Secret(name: String) extends Env[Option[String]]

object Env:

  /** Read environment variable `name`; `None` if unset. */
  def variable[R[_]](name: String)(using Env In R): Prog[R, Option[String]] =
    Prog.Perform(summon[Env In R].place, Env.Var(name))

  /** Read secret `name`; `None` if unset. */
  def secret[R[_]](name: String)(using Env In R): Prog[R, Option[String]] =
    Prog.Perform(summon[Env In R].place, Env.Secret(name))

  /** Interpret `Env` from in-memory maps:
    *
    *     val cfg = for { a <- variable("REGION"); s <- secret("KEY") } yield a -> s
    *     Env.of(Map("REGION" -> "eu-1"), Map("KEY" -> "value"))(cfg)   // (Some("eu-1"), Some("value"))
    */
  def of[R[_], Rest[_], A](
      vars:    Map[String, String],
      secrets: Map[String, String] = Map.empty
  )(p: Prog[R, A])(using Place[Env, R, Rest]): Prog[Rest, A] =
    // Var reads only vars and Secret only secrets, so a name in one map is unseen by the other.
    // With the default empty secrets, every secret reads None. Unset names give None, never an
    // exception.
    handle(
      p,
      Handler.tail[Env, Rest, A, A]((a: A) => pure(a))(
        [X] => (op: Env[X]) =>
          op match
            case Env.Var(n)    => vars.get(n)
            case Env.Secret(n) => secrets.get(n)
      )
    )

  /** Interpret `Env` from the real process environment, which is also the
    * source for secrets.
    */
  def system[R[_], Rest[_], A](p: Prog[R, A])(using Place[Env, R, Rest]): Prog[Rest, A] =
    // The same map serves both, so variable(n) and secret(n) agree for any n. sys.env is read
    // once, when system is called.
    of(sys.env, sys.env)(p)
