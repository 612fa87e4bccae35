package okay.guard

import okay.effects.json.Json
import okay.effects.json.Json.*

/** Why did it decide? — the decision's own account, as `Rules.decide`
 *  reached it: the rules it looked at in order, and the one that decided.
 */
object Why:

  /** A rule as words: what it does, to what tool, under what condition. */
  def words(r: Rule): String =
    s"${r.action.word} for ${r.tool}" + r.when.fold("")(c =>
      s" when ${c.path.mkString(".")} ${c.op.word} ${Json.print(c.value)}")

  /** The account as a response: the decision, and `why` — the rules
   *  before the deciding one, each with why it did not match; the
   *  deciding rule, its condition, and the actual value beside the
   *  expected.
   */
  def rules(rules: List[Rule], call: Call): Judged =
    val decision = Rules.decide(rules, call)
    val at = decision match
      case Decision.Pass(n)     => n
      case Decision.Ask(n, _)   => Some(n)
      case Decision.Block(n, _) => Some(n)
    // When no rule decided, every rule counts as looked at and skipped; otherwise it is only those
    // before the deciding one.
    val looked = at.fold(rules.zipWithIndex)(n => rules.zipWithIndex.take(n))
    val skipped = looked map { case (r, i) =>
      Json.obj("rule" -> num(i + 1), "text" -> Str(words(r)), "why" -> Str(notMatched(r, call)))
    }
    // at is a 0-based index into rules, and the record numbers rules from 1.
    val decided = at.map(rules) map { r =>
      Vector(
        "rule"    -> num(at.get + 1),
        "text"    -> Str(words(r)),
        "reason"  -> Str(r.reason),
        "matched" -> Arr(r.when.toVector map (c => met(c, call)))
      )
    }
    val fields: Vector[(String, Json)] = Vector("by" -> Str("rules")) ++
      decided.getOrElse(Vector.empty) ++
      (if at.isEmpty then Vector(
         "default" -> Str("pass"),
         "reason"  -> Str(if rules.isEmpty then "no rules: every call passes" else "no rule matched: the call passes")
       ) else Vector.empty) ++
      Vector("skipped" -> Arr(skipped.toVector))
    Judged(decision, Obj(fields))

  private def actual(c: Cond, call: Call): Json =
    Paths.at(call.arguments, c.path).getOrElse(Null)

  private def met(c: Cond, call: Call): Json =
    Json.obj(
      "path" -> Str(c.path.mkString(".")), "op" -> Str(c.op.word),
      "value" -> c.value, "actual" -> actual(c, call)
    )

  private def notMatched(r: Rule, call: Call): String =
    if !Names.matches(r.tool, call.name) then s"another tool (${r.tool})"
    else r.when.fold("matched") { c =>
      Paths.at(call.arguments, c.path) match
        case None    => s"no ${c.path.mkString(".")} in the arguments"
        case Some(v) =>
          s"${c.path.mkString(".")} = ${Json.print(v)}, not ${c.op.word} ${Json.print(c.value)}"
    }

/** Who the call came from, and under which policy. */
final case class Context(agent: String, source: String, client: Option[String], policy: Json)

/** A guard's decisions as records, one per decided call: an entry opens
 *  the call, later entries add the decision, the person's verdict and
 *  the webhooks told, and the closing entry writes the record.
 */
final class Ledger(context: Call => Context, emit: Json => Unit):

  import scala.collection.mutable.LinkedHashMap

  private final case class Open(
    call: Call, at: Long, ctx: Context,
    decision: Option[(String, Json, String)] = None,
    person: Option[Json] = None,
    asked: Option[Long] = None,
    hooked: Vector[String] = Vector.empty
  )

  private val open = LinkedHashMap.empty[String, Open]

  /** Fold one entry in; a closing entry writes the record. */
  def apply(e: Entry): Unit =
    // Calls are keyed by the printed id, so the id 1 and the id "1" are two different calls.
    // Entries without an id leave no record, except a permit.
    val key = e.id.map(j => Json.print(j))

    def update(f: Open => Open): Unit =
      // Entries for a call that is not open, never opened or already closed, are dropped.
      key.foreach(k => open.get(k).foreach(o => open(k) = f(o)))

    def s(f: String): String =
      Paths.at(e.body, List(f)).collect { case Str(x) => x }.getOrElse("")

    (e.kind, key) match
      case (Entry.Kind.Agent, Some(k)) if e.method == "tools/call" =>
        val call = Call(e.id.get, e.tool.getOrElse("?"),
          e.body match { case o: Obj => o.get("arguments").getOrElse(Obj.empty); case _ => Obj.empty },
          e.server.getOrElse(""))
        // A second call with the same key replaces the open one, and whatever it had gathered is
        // lost.
        open(k) = Open(call, e.at, context(call))

      case (Entry.Kind.Agent, Some(k)) if e.method == "action" =>
        // A typed action: operation, service, actor and context come from the body.
        val call = Call(e.id.get, s("operation"),
          Paths.at(e.body, List("arguments")).getOrElse(Obj.empty), s("service"),
          s("actor"),
          Paths.at(e.body, List("context")).getOrElse(Obj.empty))
        open(k) = Open(call, e.at, context(call))

      case (Entry.Kind.Decided, Some(_)) =>
        update(o => o.copy(decision = Some((e.method, e.body, e.note))))

      case (Entry.Kind.Waiting, Some(_)) =>
        update(_.copy(asked = Some(e.at)))

      case (Entry.Kind.Notify, Some(_)) =>
        update(o => o.copy(hooked = o.hooked ++ (e.body match
          case Arr(items) => items.collect { case Str(n) => n }
          case _          => Vector.empty)))

      case (Entry.Kind.Verdict, Some(_)) =>
        update(o => o.copy(person = Some(Obj(Vector[(String, Json)](
          "verdict" -> Str(e.method)) ++
          o.asked.map(a => "after_ms" -> Num(BigDecimal(e.at - a))) ++
          (if e.note.nonEmpty && e.method != "approved" then
             Vector("reason" -> Str(e.note)) else Vector.empty) ++
          (if e.method == "approved" && e.body != Null && e.body != o.call.arguments then
             Vector("arguments" -> e.body) else Vector.empty)))))

      case (Entry.Kind.Server, Some(k)) if e.method == "action" =>
        close(k, e, Obj(Vector[(String, Json)](
          "status" -> Str(if e.note.nonEmpty then "error" else "ok")) ++
          (if e.note.nonEmpty then Vector("error" -> Str(e.note)) else Vector.empty) ++
          e.ms.map(m => "ms" -> Num(BigDecimal(m))) ++
          Vector("result" -> Ledger.cut(e.body))))

      case (Entry.Kind.Server, Some(k)) if e.method == "tools/call" =>
        // A tools/call counts as an error if the guard noted one or the result says isError: true.
        val error = e.note.nonEmpty || (e.body match
          case o: Obj => o.get("isError").contains(Bool(true))
          case _      => false)
        close(k, e, Obj(Vector[(String, Json)](
          "status" -> Str(if error then "error" else "ok")) ++
          (if e.note.nonEmpty then Vector("error" -> Str(e.note)) else Vector.empty) ++
          e.ms.map(m => "ms" -> Num(BigDecimal(m))) ++
          Vector("result" -> Ledger.cut(e.body))))

      // The permit needs no open call and is emitted whole right away; its body's own action is
      // replaced by a masked copy.
      case (Entry.Kind.Permit, _) =>
        // A permit is written at once as a record of its own, attributed
        // like the permitted call.
        val act = Paths.at(e.body, List("action")).getOrElse(Obj.empty)
        def a(k: String): String =
          Paths.at(act, List(k)).collect { case Str(x) => x }.getOrElse("")
        val ctx = context(Call(
          e.id.getOrElse(Null), a("operation"),
          Paths.at(act, List("arguments")).getOrElse(Obj.empty),
          a("service"), a("actor")))
        val head = Vector[(String, Json)](
          "v" -> num(2), "at" -> Num(BigDecimal(e.at)), "kind" -> Str("permit"),
          "event" -> Str(e.method), "agent" -> Str(ctx.agent), "source" -> Str(ctx.source))
        val rest = e.body match
          case o: Obj => o.fields.filterNot(_._1 == "action")
          case _      => Vector.empty[(String, Json)]
        val action = "action" -> Obj(Vector[(String, Json)](
          "id" -> e.id.getOrElse(Null),
          "service" -> Str(a("service")),
          "operation" -> Str(a("operation")),
          "actor" -> Str(a("actor")),
          "arguments" -> Mask(Paths.at(act, List("arguments")).getOrElse(Obj.empty))
        ))
        emit(Obj(head ++ rest ++ Vector(action) ++
          (if e.note.nonEmpty then Vector("note" -> Str(e.note)) else Vector.empty)))

      case (Entry.Kind.Guard, Some(k)) =>
        // A guard that failed before deciding anything still leaves a
        // trace: the call never crossed, and the trace says so.
        close(k, e, Obj(Vector[(String, Json)](
          "status" -> Str("not done"), "told" -> Str(e.note)) ++
          e.ms.map(m => "ms" -> Num(BigDecimal(m)))))

      case _ => // other entries leave no record

  private def close(k: String, e: Entry, outcome: Json): Unit =
    // Removing first means a second closing entry for the same call emits nothing.
    open.remove(k).foreach { o =>
      // A call that closes with no Decided entry is recorded as a pass, with a null why.
      val (word, why, note) = o.decision.getOrElse(("pass", Null, ""))
      val hooks = ((why match
        case w: Obj => w.get("webhooks").collect { case Arr(xs) => xs.collect { case Str(n) => n } }.getOrElse(Vector.empty)
        case _      => Vector.empty) ++ o.hooked).distinct
      emit(Obj(Vector[(String, Json)](
        "v" -> num(2), "at" -> Num(BigDecimal(o.at)),
        "agent" -> Str(o.ctx.agent), "source" -> Str(o.ctx.source),
        "action" -> Obj(Vector[(String, Json)](
          "id" -> o.call.id, "service" -> Str(o.call.service),
          "operation" -> Str(o.call.operation)) ++
          Option(o.call.actor).filter(_.nonEmpty).orElse(o.ctx.client).map(a => "actor" -> Str(a)) ++
          Vector("arguments" -> Mask(o.call.arguments))),
        "policy" -> o.ctx.policy,
        "decision" -> Str(word),
        "why" -> (if note.nonEmpty then Ledger.noted(why, note) else why)) ++
        o.person.map(p => "person" -> p) ++
        Vector("outcome" -> outcome, "ended" -> Num(BigDecimal(e.at))) ++
        (if hooks.isEmpty then Vector.empty
         else Vector("webhooks" -> Arr(hooks.map(Str(_)))))))
    }

object Ledger:

  /** A field of a record's action: the `action` block first, else the
   *  same field in the `call` shape.
   */
  def action(r: Json, key: String): Option[Json] =
    // When the action block lacks the field, it is looked up where a call-shaped record keeps it:
    // actor under client, operation under call.tool, service under server.
    Paths.at(r, List("action", key)).orElse {
      key match
        case "actor"     => Paths.at(r, List("client"))
        case "operation" => Paths.at(r, List("call", "tool"))
        case "service"   => Paths.at(r, List("server"))
        case other       => Paths.at(r, List("call", other))
    }

  def actionText(r: Json, key: String): String =
    action(r, key) collect { case Str(s) => s } getOrElse ""

  /** A ledgered result stays a record, not a dam: past 4096 characters
   *  it is cut, plainly marked, to its size and its start.
   */
  def cut(j: Json): Json =
    // The limit is on the printed, masked text in Java characters. A 5000-character result becomes
    // {"cut": its first 4096 characters, "of": 5000}.
    val text = Json.print(Mask(j))
    if text.length <= 4096 then Mask(j)
    else obj("cut" -> Str(text.take(4096)), "of" -> num(text.length))

  /** The caller's note beside the decision's account, unless the account
   *  already carries a note or a reason.
   */
  private def noted(why: Json, note: String): Json =
    why match
      // A note or reason the account already carries wins over the caller's note; an account that
      // is neither an object nor null is kept unchanged.
      case o: Obj if o.get("note").isEmpty && o.get("reason").isEmpty =>
        Obj(o.fields :+ ("note" -> Str(note)))
      case Null => obj("note" -> Str(note))
      case other => other

  /** A record as a line a person reads: when, who, what it set out to
   *  do, what was decided and whose word made it, what came of it.
   */
  def line(r: Json): String =
    def show(path: String*): String =
      Paths.at(r, path.toList).fold("")(v => v match
        case Str(x)  => x
        case Num(n)  => n.toString
        case Null    => ""
        case other   => Json.print(other))
    val at = Paths.at(r, List("at")).collect { case Num(n) => n.toLong }.getOrElse(0L)
    // The first 19 characters drop the milliseconds, so "1970-01-01T00:00:00.000Z" reads
    // "1970-01-01 00:00:00Z". A record without at reads as the epoch.
    val when = Days.iso(at).take(19).replace('T', ' ') + "Z"
    val what = Ledger.actionText(r, "service") match
      case ""  => Ledger.actionText(r, "operation")
      case svc => s"$svc.${Ledger.actionText(r, "operation")}"
    if show("kind") == "permit" then
      // An issued permit reads as an event of its own.
      Seq(when, show("agent"), what, s"permit ${show("event")}", show("permit")).mkString("  ")
    else
      val why =
        if show("why", "rule").nonEmpty then
          s"rule ${show("why", "rule")}: ${show("why", "text")}" +
            Paths.at(r, List("why", "matched")).collect {
              case Arr(ms) if ms.nonEmpty =>
                def mark(m: Json): String =
                  // The path is printed as JSON and its outer quotes are stripped, so a string
                  // path shows bare.
                  s"${Paths.at(m, List("path")).fold("")(v => Json.print(v)).stripPrefix("\"").stripSuffix("\"")} = ${Paths.at(m, List("actual")).fold("?")(v => Json.print(v))}"
                ms.map(mark).mkString(" (", ", ", ")")
            }.getOrElse("")
        else if show("why", "default").nonEmpty then ""
        else if show("why", "policy").nonEmpty then
          "by the policy" +
            Paths.at(r, List("why", "rules")).collect {
              case Arr(xs) if xs.nonEmpty => xs.map(x => Json.print(x)).mkString(" (line ", ", ", ")")
            }.getOrElse("") +
            (if show("why", "certificate").nonEmpty then ", certified" else "")
        else show("why", "note")
      // A single reason wins; otherwise the list of reasons is joined with "; ".
      val reason = if show("why", "reason").nonEmpty then show("why", "reason") else
        Paths.at(r, List("why", "reasons")).collect {
          case Arr(xs) => xs.collect { case Str(x) => x }.mkString("; ")
        }.getOrElse("")
      val person = show("person", "verdict")
      val outcome = show("outcome", "status") +
        (if show("outcome", "ms").nonEmpty then s" ${show("outcome", "ms")} ms" else "")
      // The source is named unless it is "outside".
      val source = show("source")
      val from = if source == "outside" then show("agent") else s"${show("agent")} ($source)"
      Seq(
        when, from, what,
        show("decision") + (if person.nonEmpty then s" → $person" else ""),
        Seq(why, if reason.nonEmpty then s"“$reason”" else "").filter(_.nonEmpty).mkString(" — "),
        outcome
      ).mkString("  ")

  /** The policy as this record names it — and the exact text that was
   *  hashed: the agent's policy language if it has one, else the rules
   *  printed as JSON.
   */
  def policy(a: Option[AgentDef], rules: List[Rule]): (Json, String) =
    val (kind, text) = a.flatMap(_.language)
      .fold(("rules", Json.print(Rules.json(rules))))(l => ("language", l.policy))
    (obj("name" -> Str(a.fold("rules")(_.name)), "kind" -> Str(kind),
         "hash" -> Str("sha256:" + Sha256.hex(text))), text)

/** The audit chain: every record names what it followed and what it
 *  said, so a record taken out or put in later breaks what follows
 *  rather than passing quietly.
 */
object Chain:

  val start = "sha256:" + "0" * 64

  /** The record as it takes its place: seq, prev, hash beside the rest. */
  def link(seq: Long, prev: String, record: Json): Json = record match
    case o: Obj =>
      // seq and prev are placed ahead of the record's own fields, and the hash covers that printed
      // body. verify strips only the trailing hash and reprints, so a field order that changed in
      // storage fails the check.
      val body = Obj(Vector[(String, Json)]("seq" -> Num(BigDecimal(seq)), "prev" -> Str(prev)) ++ o.fields)
      Obj(body.fields :+ ("hash" -> Str("sha256:" + Sha256.hex(Json.print(body)))))
    case other => other

  def hashOf(record: Json): String = record match
    // A record without a hash gives the starting hash, so the next record linked after it begins
    // the chain anew.
    case o: Obj => o.get("hash").collect { case Str(h) => h }.getOrElse(start)
    case _      => start

  def seqOf(record: Json): Long = record match
    case o: Obj => o.get("seq").collect { case Num(n) => n.toLong }.getOrElse(0L)
    case _      => 0L

  /** A run of records, in order, from a known starting point: every
   *  hash recomputes, and every prev is their predecessor. `Right`
   *  counts the checked records; `Left` names the first break.
   */
  def verify(records: Seq[Json], from: String = start): Either[String, Int] =
    // The fold carries the hash each record must name as prev; after the first Left, every later
    // record is passed over unchecked.
    records.iterator.zipWithIndex.foldLeft[Either[String, String]](Right(from)) {
      case (Left(e), _) => Left(e)
      case (Right(prev), (r: Obj, i)) =>
        val body = Obj(r.fields.filterNot(_._1 == "hash"))
        val own = "sha256:" + Sha256.hex(Json.print(body))
        if !r.get("prev").contains(Str(prev)) then
          Left(s"record ${seqOf(r)} (${i + 1}): its prev is not the hash of the record before — a record taken out, or put in")
        else if !r.get("hash").contains(Str(own)) then
          Left(s"record ${seqOf(r)} (${i + 1}): changed after it was written")
        else Right(own)
      // Anything that is not a JSON object stops the check here.
      case (_, (_, i)) => Left(s"line ${i + 1}: not a record")
    }.map(_ => records.size)

/** A ledger as a spreadsheet: one row per record, its blocks flattened
 *  into cells, nulls empty. Nested values travel whole as compact JSON,
 *  quoted when the JSON itself carries commas and quotes; rows end CRLF.
 */
object Csv:

  val header = List("seq", "time", "agent", "source", "actor", "service", "operation", "decision",
    "rule", "reason", "person", "outcome", "ms", "arguments", "why", "policy", "hash")

  def apply(records: Seq[Json]): String =
    (line(header) +: records.map(r => line(row(r)))).mkString("", "\r\n", "\r\n")

  def row(r: Json): List[String] =
    def text(path: String*): String = Paths.at(r, path.toList).fold("")(_ match
      case Str(x)  => x
      case Null    => ""
      case Num(n)  => n.toString
      case other   => Json.print(other))
    val rule =
      if Paths.at(r, List("why", "rule")).isDefined then
        s"${text("why", "rule")}: ${text("why", "text")}"
      else if text("why", "default").nonEmpty then "none (default pass)"
      else Paths.at(r, List("why", "rules")).collect {
        case Arr(xs) => xs.map(x => Json.print(x)).mkString("policy, line ", ", ", "")
      }.getOrElse("")
    val reasons = Paths.at(r, List("why", "reasons")).collect {
      case Arr(xs) => xs.collect { case Str(x) => x }.toList
    }
    // The note stands in only when the account has no list of reasons. Empty and repeated parts
    // are dropped when the cell is joined.
    val reason = List(text("why", "reason")) ++ reasons.getOrElse(Nil) ++
      List(if reasons.isEmpty then text("why", "note") else "")
    List(
      text("seq"),
      Days.iso(Paths.at(r, List("at")).collect { case Num(n) => n.toLong }.getOrElse(0L)),
      text("agent"), text("source"),
      Ledger.actionText(r, "actor"), Ledger.actionText(r, "service"), Ledger.actionText(r, "operation"),
      if text("kind") == "permit" then s"permit ${text("event")}" else text("decision"),
      rule, if text("kind") == "permit" then text("permit") else reason.filter(_.nonEmpty).distinct.mkString("; "),
      text("person", "verdict"), text("outcome", "status"), text("outcome", "ms"),
      Ledger.action(r, "arguments").fold("")(x => Json.print(x)),
      Paths.at(r, List("why")).map {
        // The certificate is left out of the why cell.
        case w: Obj => Obj(w.fields.filterNot(_._1 == "certificate"))
        case w      => w
      }.fold("")(x => Json.print(x)),
      text("policy", "hash"), text("hash")
    )

  /** RFC 4180 quoting: a cell holding a comma, a quote, or a line
   *  break is wrapped in quotes, with internal quotes doubled.
   */
  def line(cells: List[String]): String =
    cells.map { c =>
      // Any cell holding a comma, a quote, CR or LF is quoted and its quotes are doubled, so a
      // value spans only one cell.
      if c.exists(ch => ch == ',' || ch == '"' || ch == '\n' || ch == '\r') then
        "\"" + c.replace("\"", "\"\"") + "\""
      else c
    }.mkString(",")

/** A day as a date: the proleptic Gregorian calendar read straight off
 *  the count of days since the epoch, by arithmetic alone.
 */
object Days:

  /** `yyyy-mm-dd` of the UTC day a millisecond count falls on. */
  def day(ms: Long): String =
    // floorDiv and floorMod keep times before the epoch on the right day: -1 ms is 1969-12-31 at
    // 23:59:59.999, not a negative time of day.
    val (y, m, d) = civil(Math.floorDiv(ms, 86400000L))
    f"$y%04d-$m%02d-$d%02d"

  /** `yyyy-mm-ddThh:mm:ss.mmmZ` — a record's `at`, said in words. */
  def iso(ms: Long): String =
    val t = Math.floorMod(ms, 86400000L)
    s"${day(ms)}T${f"${t / 3600000L}%02d"}:${f"${t / 60000L % 60}%02d"}:${f"${t / 1000L % 60}%02d"}.${f"${t % 1000L}%03d"}Z"

  /** Days since 1970-01-01, as year, month, day. */
  private def civil(days: Long): (Long, Int, Int) =
    // Days are shifted so the count starts on 0000-03-01 and years run March to February, which
    // puts a leap day last in its year; eras are 400 years of 146097 days each. Worked for days =
    // 0: z = 719468, era = 4, doe = 135080, yoe = 369, doy = 306, mp = 10, d = 1, m = 1, and the
    // year is 369 + 1600 + 1 = 1970.
    val z = days + 719468
    val era = Math.floorDiv(z, 146097L)
    val doe = z - era * 146097L
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt
    val m = (if mp < 10 then mp + 3 else mp - 9).toInt
    (yoe + era * 400 + (if m <= 2 then 1 else 0), m, d)

object Sha256:

  private val k = Array(
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
  )

  /** SHA-256 of the text's UTF-8 bytes, as lower-case hex. */
  def hex(text: String): String = bytes(text.getBytes("UTF-8")).map(b => f"${b & 0xff}%02x").mkString

  def bytes(message: Array[Byte]): Array[Byte] =
    val h = Array(
      0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    )
    val bits = message.length.toLong * 8L
    // The padded length is the next multiple of 64 that leaves room for the 0x80 byte and the
    // 8-byte length: 55 bytes pad to 64, but 56 bytes pad to 128.
    val m = new Array[Byte](((message.length + 9 + 63) / 64) * 64)
    System.arraycopy(message, 0, m, 0, message.length)
    m(message.length) = 0x80.toByte
    // The message length in bits goes into the last 8 bytes, big-endian.
    for i <- 0 until 8 do m(m.length - 1 - i) = (bits >>> (8 * i)).toByte
    val w = new Array[Int](64)
    for chunk <- 0 until m.length / 64 do
      for i <- 0 until 16 do
        val j = chunk * 64 + i * 4
        w(i) = ((m(j) & 0xff) << 24) | ((m(j + 1) & 0xff) << 16) | ((m(j + 2) & 0xff) << 8) | (m(j + 3) & 0xff)
      for i <- 16 until 64 do
        val s0 = java.lang.Integer.rotateRight(w(i - 15), 7) ^ java.lang.Integer.rotateRight(w(i - 15), 18) ^ (w(i - 15) >>> 3)
        val s1 = java.lang.Integer.rotateRight(w(i - 2), 17) ^ java.lang.Integer.rotateRight(w(i - 2), 19) ^ (w(i - 2) >>> 10)
        // Int addition wraps modulo 2^32, which is the word arithmetic SHA-256 is defined on.
        w(i) = w(i - 16) + s0 + w(i - 7) + s1
      var (a, b, c, d, e, f, g, hh) = (h(0), h(1), h(2), h(3), h(4), h(5), h(6), h(7))
      for i <- 0 until 64 do
        val S1 = java.lang.Integer.rotateRight(e, 6) ^ java.lang.Integer.rotateRight(e, 11) ^ java.lang.Integer.rotateRight(e, 25)
        val t1 = hh + S1 + ((e & f) ^ (~e & g)) + k(i) + w(i)
        val S0 = java.lang.Integer.rotateRight(a, 2) ^ java.lang.Integer.rotateRight(a, 13) ^ java.lang.Integer.rotateRight(a, 22)
        val t2 = S0 + ((a & b) ^ (a & c) ^ (b & c))
        hh = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2
      h(0) += a; h(1) += b; h(2) += c; h(3) += d; h(4) += e; h(5) += f; h(6) += g; h(7) += hh
    h.flatMap(x => Array[Byte]((x >>> 24).toByte, (x >>> 16).toByte, (x >>> 8).toByte, x.toByte))
