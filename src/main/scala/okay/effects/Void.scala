package okay.effects

/**
 * Because absurd returns Nothing, holding an instance lets code produce any type.
 */
trait Void[X] {
  /** This is the proof that this type has no instances. */
  def absurd: Nothing
}
