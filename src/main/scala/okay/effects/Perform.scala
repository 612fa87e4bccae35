package okay.effects

/** Performing effectful computations. */ 
class Perform[F <: Effectful with Singleton, E](val fx: F) extends AnyVal {

  /** Perform an effectful operation. */
  def apply[R, X](op: E, in: fx.Sub[E, R]): fx.On[X, R] =
    // As a value class, this wrapper only fixes E before forwarding to fx.
    fx.perform[E, R, X](op, in)
}
