package okay.effects.shape

import scala.util.matching.Regex

/**
 * Restriction on the value admissible in the shape.
 */
sealed trait Constraint

object Constraint {

  /** Text constraint, checked against a string value. */
  sealed trait OnText extends Constraint {
    /**
     * None means the value is accepted; Some carries the failure message.
     */
    def check(s: String): Option[String]
  }
  final case class MinLength(n: Int) extends OnText {
    /**
     * Length counts UTF-16 code units, so a character outside the BMP counts as two. The bound is
     * inclusive: MinLength(3) accepts "abc".
     */
    def check(s: String) = if (s.length < n) Some(s"at least $n characters") else None
  }
  final case class MaxLength(n: Int) extends OnText {
    def check(s: String) = if (s.length > n) Some(s"at most $n characters") else None
  }
  final case class Pattern(regex: String, hint: String) extends OnText {
    /** Compiled lazily; throws only on first use with a malformed regex. */
    @transient private lazy val compiled: Regex = regex.r
    def check(s: String) =
      // The whole string must match, not a substring: "a+" rejects "ab".
      if (compiled.matches(s)) None
      else Some(s"not $hint")
  }

  /** Numeric constraint, checked against a decimal value. */
  sealed trait OnNumber extends Constraint {
    def check(n: BigDecimal): Option[String]
  }
  final case class Min(n: BigDecimal) extends OnNumber {
    def check(x: BigDecimal) = if (x < n) Some(s"at least $n") else None
  }
  final case class Max(n: BigDecimal) extends OnNumber {
    def check(x: BigDecimal) = if (x > n) Some(s"at most $n") else None
  }
}
