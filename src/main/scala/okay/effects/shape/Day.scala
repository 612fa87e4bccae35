/*
 * Models Gregorian calendar dates: `parse` matches `yyyy-mm-dd` text, and `of` accepts only a
 * month in 1..12 with a day within `daysIn`, returning a `Left` message otherwise. Dates order by
 * year, then month, then day.
 */
package okay.effects.shape

/** A calendar date: year, month (1..12) and day-of-month. */
final case class Day (year: Int, month: Int, day: Int) extends Ordered [Day]:
  override def toString: String = f"${ year }%04d-${ month }%02d-${ day }%02d"
  def compare (that: Day): Int =
    val y = year compare that.year
    if y != 0 then y
    else
      val m = month compare that.month
      if m != 0 then m else day compare that.day

object Day:
  /** `yyyy-MM-dd`. */
  private val Iso = """(\d{4})-(\d{2})-(\d{2})""".r

  /** Gregorian leap year. */
  def isLeap (y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

  /** Days in `m` of year `y`. */
  def daysIn (y: Int, m: Int): Int = m match
    // Year 2000 gives 29, but 1900 gives 28 because it divides by 100 and not by 400.
    case 2             => if isLeap (y) then 29 else 28
    case 4 | 6 | 9 | 11 => 30
    case _             => 31

  def valid (y: Int, m: Int, d: Int): Boolean =
    m >= 1 && m <= 12 && d >= 1 && d <= daysIn (y, m)

  def of (y: Int, m: Int, d: Int): Either [String, Day] =
    if valid (y, m, d) then Right (Day (y, m, d))
    else Left (s"not a date: $y-$m-$d")

  def parse (s: String): Either [String, Day] = s match
    // The pattern admits only digits, so `toInt` cannot fail here; "2023-02-30" still matches, but
    // `of` rejects it.
    case Iso (y, m, d) => of (y.toInt, m.toInt, d.toInt)
    case _             => Left (s"a date is yyyy-mm-dd, not '$s'")
