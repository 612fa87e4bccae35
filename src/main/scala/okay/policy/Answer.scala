/*
 * a fact's answer: a truth for a flag fact, else a typed value.
 */
package okay.policy

enum Answer:
  case Holds(truth: Boolean)
  case Is(value: Value)
