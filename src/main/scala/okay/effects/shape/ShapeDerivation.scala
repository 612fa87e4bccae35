package okay.effects.shape

/** Where derived shapes would be added to [[Shape]]'s companion; it holds none. */
trait ShapeDerivation
