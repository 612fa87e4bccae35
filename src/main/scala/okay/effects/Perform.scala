package okay.effects

/** Performing effectful computations. */ 
class Perform[F <: Effectful with Singleton, E[_]](val fx: F) extends AnyVal {

  /** Perform an effectful operation. */
  def apply[R[_], X](op: E[X])(implicit in: fx.In[E, R]): fx.![X, R] =
    // As a value class, this wrapper only fixes E before forwarding to fx.
    fx.perform[E, R, X](op)
}
