package okay.policy

/** A single layer's decision: either it said something, or it stayed quiet. **/
enum Said {
  case Rule(verdict: Verdict)
  case Nothing
}

object Layers {

  def said(d: Decision): Said = if (d.byDefault) Said.Nothing else Said.Rule(d.verdict)

  /** The harshest opinion wins, and the layers that voted for it are the
    * ones that get to say why. If no layer spoke, the last layer's default stands. **/
  def combine(layers: List[Decision]): (Verdict, List[Decision]) = {
    // layers.last below needs at least one layer, so an empty list fails here.
    require(layers.nonEmpty, "no layer")
    val spoken = layers.filterNot(_.byDefault)

    def withVerdict(v: Verdict) = spoken.filter(_.verdict == v)

    // Deny outranks Ask, which outranks Allow; layers left at their default never vote.
    if (withVerdict(Verdict.Deny).nonEmpty) (Verdict.Deny, withVerdict(Verdict.Deny))
    else if (withVerdict(Verdict.Ask).nonEmpty) (Verdict.Ask, withVerdict(Verdict.Ask))
    else if (withVerdict(Verdict.Allow).nonEmpty) (Verdict.Allow, withVerdict(Verdict.Allow))
    else (layers.last.verdict, layers.last :: Nil)
  }
}
