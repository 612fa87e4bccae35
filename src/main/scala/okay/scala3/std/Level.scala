package okay.scala3.std

/** Severity for `Log`. */
enum Level { case Debug, Info, Warn, Error }
