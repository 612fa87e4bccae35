package okay.effects

/**
 * Declares only type parameters and no members, so any meaning comes from subclasses.
 */
abstract class Sum[R, E, X]
