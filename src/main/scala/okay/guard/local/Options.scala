package okay.guard.local

/** Every choice the command line makes, in one place.
 *
 *  @param home   the home directory, from `--home`.
 *  @param rules  an extra policy file of the user's own, from `--rules`.
 *  @param studio set by `--studio`.
 *  @param headless set by the `test` sub-command.
 *  @param agents   which agents to test: the names after `test`.
 *  @param check    the policy file given to `check`.
 *  @param graduate the policy file given to `graduate`.
 *  @param keep     how many days of journals to keep, from `--keep`;
 *                  always positive when present.
 *  @param journal  present when the `journal` sub-command was given: its
 *                  sub-command and flags, in the order they came.
 */
final case class Options(
    port: Int = 0,
    rules: Option[String] = None,
    waitSeconds: Int = 50,
    open: Boolean = false,
    command: List[String] = Nil,
    lan: Boolean = false,
    studio: Boolean = false,
    home: Option[String] = None,
    headless: Boolean = false,
    agents: List[String] = Nil,
    check: Option[String] = None,
    graduate: Option[String] = None,
    keep: Option[Int] = None,
    journal: Option[List[String]] = None)

/** The grammar of the command line: the arguments in, the options or the
 *  reason they could not be read out.
 */
object Options:

  def parse(
      args: List[String],
      o: Options = Options(),
  ): Either[String, Options] =
    args match
      // Sub-commands count only while the options still equal the defaults, which in practice
      // means as the first word. After any option that changed a value, `test` falls through and
      // becomes a server's command.
      case "test" :: rest if o == Options() => tests(rest, o.copy(headless = true))
      // Exactly one file is required. `check a b` does not match here and ends up as a server's
      // command.
      case "check" :: f :: Nil if o == Options() => Right(o.copy(check = Some(f)))
      case "graduate" :: f :: Nil if o == Options() => Right(o.copy(graduate = Some(f)))
      // `journal` starts as `Some(Nil)` so that the appends below, which map over it, take effect.
      case "journal" :: rest if o == Options() => journal(rest, o.copy(journal = Some(Nil)))
      case "--" :: Nil => Left("no server's command after --")
      // Everything after `--` is kept as the command verbatim, options included.
      case "--" :: command => Right(o.copy(command = command))
      case "--port" :: n :: rest => n.toIntOption.toRight(s"not a port: $n").flatMap(p => parse(rest, o.copy(port = p)))
      case "--rules" :: f :: rest => parse(rest, o.copy(rules = Some(f)))
      case "--home" :: d :: rest => parse(rest, o.copy(home = Some(d)))
      case "--wait" :: n :: rest =>
        n.toIntOption.toRight(s"not seconds: $n").flatMap(s => parse(rest, o.copy(waitSeconds = s)))
      case "--open" :: rest => parse(rest, o.copy(open = true))
      case "--keep" :: n :: rest =>
        // Zero and negative numbers are refused, which keeps `keep` positive.
        n.toIntOption.filter(_ > 0).toRight(s"not days: $n").flatMap(d => parse(rest, o.copy(keep = Some(d))))
      case "--lan" :: rest => parse(rest, o.copy(lan = true))
      case "--studio" :: rest => parse(rest, o.copy(studio = true))
      // The first word that is not an option starts the server's command. Later words, even `--x`,
      // belong to that command.
      case server :: _ if !server.startsWith("--") => Right(o.copy(command = args))
      // This is also reached by an option missing its value, such as a trailing `--port`.
      case unknown :: _ => Left(s"unknown option: $unknown")
      case Nil => Right(o)

  /** The arguments after `journal`: `--home` is taken for the options, the
   *  rest is collected in order into `journal`.
   */
  private def journal(args: List[String], o: Options): Either[String, Options] =
    args match
      case "--home" :: d :: rest => journal(rest, o.copy(home = Some(d)))
      case "replay" :: rest => journal(rest, o.copy(journal = o.journal.map(_ :+ "replay")))
      case "audit" :: rest => journal(rest, o.copy(journal = o.journal.map(_ :+ "audit")))
      // A flag with no value after it is reported as unknown below.
      case (flag @ ("--agent" | "--since" | "--decision" | "--tool" | "--policy")) :: value :: rest =>
        journal(rest, o.copy(journal = o.journal.map(_ ++ List(flag, value))))
      case flag :: rest if Set("--csv", "--json", "--verify")(flag) =>
        journal(rest, o.copy(journal = o.journal.map(_ :+ flag)))
      case unknown :: _ => Left(s"unknown option of journal: $unknown")
      case Nil => Right(o)

  /**
   * Only `--home` may come before the names. Once the names start, later `--` words count as agent
   * names.
   */
  private def tests(args: List[String], o: Options): Either[String, Options] =
    args match
      case "--home" :: d :: rest => tests(rest, o.copy(home = Some(d)))
      case owned if owned.headOption.exists(_.startsWith("--")) => Left(s"unknown option: ${owned.head}")
      case names => Right(o.copy(agents = names))

  /** The usage text, covering every sub-command.
   */
  def usage(run: String): String =
    s"usage: $run [--home DIR] [--port N] [--rules FILE] [--wait SECONDS] [--open] [--lan] [--studio] " +
      s"[--keep DAYS] [-- <a server's command>]\n" +
      s"       $run test [--home DIR] [AGENT…]\n" +
      s"       $run check POLICY\n" +
      s"       $run graduate POLICY.json\n" +
      s"       $run journal [--home DIR] [--since DAY|Nd] [--agent A] [--decision D] [--csv | --json | --verify]\n" +
      s"       $run journal replay --policy POLICY [--home DIR] [--since DAY|Nd] [--agent A]\n" +
      s"       $run journal audit --policy POLICY [--home DIR] [--since DAY|Nd] [--agent A]"
