/*
 * Type-level tag joining an effect row `R` with one more effect `E`.
 */
package okay.effects

/**
 * Has no members; Effectful's `+` alias is written in terms of it.
 */
abstract class Sum[R[_], E[_], X]
