package okay.guard.local

import okay.effects.json.*
import okay.guard.{Chain, Csv, Days, Paths}

/** The journal's day files, and the chain that runs through them. Append, list,
  * slice, prune, verify. The chain continues from the last record of the last
  * day that has one.
  *
  * `dir` is the journal's home; a policy is kept beside the days, so a record
  * that points at one can be found again. */
final class JournalFiles(os: Os, home: String) {
  val dir: String = os.join(home, "journal") // the journal's home

  private def file(day: String) = os.join(dir, s"$day.jsonl") // a day's records

  /** The days that have a file, in order. */
  def days: List[String] =
    // Only fixed-width day names count, so the plain string sort is also date order.
    os.list(dir)
      .filter(_.matches("\\d{4}-\\d{2}-\\d{2}\\.jsonl"))
      .map(_.take(10))
      .sorted

  /** A day's records; a line that does not parse is skipped.
    *
    * A file that is not there yet is a day with no records yet; a file that IS
    * there is read in one piece and cut at the newline. */
  private def parse(day: String): List[Json] =
    os.read(file(day)).toList
      .flatMap(_.split("\n").toList)
      .filter(_.trim.nonEmpty)
      .flatMap(l => Descent.parse(l).toOption)

  /** The last record on the line, and counting from there -- `(seq, hash)`. The
    * answer is held once it has been given: the files are asked once, and the
    * held value is kept up to date afterwards. */
  private var head: Option[(Long, String)] = None

  private def last: (Long, String) = head.getOrElse {
    // Scans days newest first and takes the last record of the first day that has any; with no
    // records at all the line starts at seq 0 and Chain.start, so the first append gets seq 1.
    val h = days.reverseIterator
      .map(parse)
      .find(_.nonEmpty)
      .map(_.last)
      .fold((0L, Chain.start))(r => (Chain.seqOf(r), Chain.hashOf(r)))
    head = Some(h)
    h
  }

  /** Seals a record to the line, and writes it to the day's file. */
  def append(record: Json, at: Long): Unit = {
    val (seq, prev) = last
    val linked      = Chain.link(seq + 1, prev, record)
    os.append(file(Days.day(at)), Json.print(linked) + "\n")
    // Advanced only after the write, so the next append links to this record without reading the
    // files again.
    head = Some((seq + 1, Chain.hashOf(linked)))
  }

  /** Keeps the text a decision was judged by, beside the journal, named by its
    * hash. Kept once: the same policy is the same file. */
  def keepPolicy(hash: String, text: String): Unit = {
    val f = os.join(os.join(dir, "policies"), s"${hash.stripPrefix("sha256:")}.txt")

    // written only if not there yet
    if (os.read(f).isEmpty) os.write(f, text)
  }

  /** The records, optionally from a day on; every record is one JSON object per
    * line, and every day is a file of its own. */
  def records(since: Option[String] = None): List[Json] =
    // The since day is inclusive; string comparison works because day names are fixed-width.
    days
      .filter(d => since.forall(d >= _))
      .flatMap(parse)

  /** The chain all the way, and the policy each record points at found where
    * the journal keeps them. */
  def verify: Either[String, String] = {
    val all = records()

    Chain.verify(all).flatMap { n =>
      val missing = all
        .flatMap(r => Paths.at(r, List("policy", "hash")).collect { case Json.Str(h) => h })
        .distinct
        .filter(h => os.read(os.join(os.join(dir, "policies"), s"${h.stripPrefix("sha256:")}.txt")).isEmpty)

      if (missing.nonEmpty)
        Left(s"""$n records, the chain whole; but the policies ${missing.mkString(", ")} are not in ${os.join(dir, "policies")}""")
      else
        Right(s"$n records in ${days.size} ${if (days.size == 1) "day" else "days"}, the chain whole, every policy found")
    }
  }

  /** A readable file: the JSON lines, or CSV. */
  def asFile(format: String, since: Option[String] = None): String = {
    val rs = records(since)

    if ("csv" == format) Csv(rs) else rs.map(Json.print(_) + "\n").mkString
  }

  /** Days older than `keep` days before `now` go. */
  def prune(keep: Int, now: Long): Unit = {
    // The Long literal keeps the product from overflowing Int: 30 days is 2,592,000,000 ms. Days
    // strictly before the cut go; the cut day itself stays.
    val oldest = Days.day(now - keep * 86400000L)
    days.filter(_ < oldest).foreach(d => os.remove(file(d)))
  }
}
