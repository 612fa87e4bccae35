package okay.guard

/** The product mark, as an inline SVG data URL: a shield with a check. */
object Brand:
  /**
   * Percent-encoded so the SVG can sit in a data URL. Keep escapes such as %3C and %23 when
   * editing.
   */
  val logo: String =
    "data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'%3E" +
    "%3Cdefs%3E%3ClinearGradient id='g' x1='0' y1='0' x2='1' y2='1'%3E" +
    "%3Cstop offset='0' stop-color='%233b5bdb'/%3E%3Cstop offset='1' stop-color='%237c3aed'/%3E" +
    "%3C/linearGradient%3E%3C/defs%3E" +
    "%3Cpath d='M32 4 L54 12 V30 C54 44 44 54 32 60 C20 54 10 44 10 30 V12 Z' fill='url%28%23g%29'/%3E" +
    "%3Cpath d='M21 32 L29 40 L44 24' fill='none' stroke='%23fff' stroke-width='6' " +
    "stroke-linecap='round' stroke-linejoin='round'/%3E%3C/svg%3E"
