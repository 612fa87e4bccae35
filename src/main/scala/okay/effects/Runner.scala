package okay.effects

trait Runner extends Effects:
  def run[A](p: A ! Pure): A
  /**
   * The row is exactly the lifted G, so splitOne supplies the Split.
   */
  def lower[G[_], A](p: A ! ({ type L[x] = Std.Lift[G, x] })#L)(implicit G: Std.Lowering[G]): G[A] =
    lowerLast(p)(using splitOne[({ type L[x] = Std.Lift[G, x] })#L], G)
  def lowerLast[G[_], R[_], A](p: A ! R)(implicit s: Split[({ type L[x] = Std.Lift[G, x] })#L, R, Pure], G: Std.Lowering[G]): G[A] =
    // each lifted operation is sequenced in G, running the rest of the program inside it
    run(handle(p, new Handler[({ type L[x] = Std.Lift[G, x] })#L, Pure, A, G[A]] {
      def ret(a: A): G[A] ! Pure = pure(G.pure(a))
      def op[X](op: Std.Lift[G, X], k: X => G[A] ! Pure): G[A] ! Pure = op match
        // Each continuation is run to completion inside G's flatMap, one nested run per operation.
        case Std.Lift.Of(ga) => pure(G.flatMap(ga)(x => run(k(x))))
    }))
