package okay.effects

/** The API to algebraic effects. */
trait Effects extends Effectful { fx =>
  /** Pre-defined effects. */
  val std : Std[fx.type] = newStd

  /** Functions for delimited control, such as `shift` and `reset`. */
  val delimited : Delimited[fx.type] = newDelimited
  
  /**
   * These are called while std and delimited initialise, so overrides must not read subclass
   * fields.
   */
  protected def newStd : Std[fx.type] = new Std[fx.type](fx)
  protected def newDelimited : Delimited[fx.type] = new Delimited.ByCps[fx.type](fx)
}
