package okay.effects

object Places:
  type +[R[_], E[_]] = [X] =>> Sum[R, E, X]

  /**
   * Place tells an operation where the effect it works on
   * stands in the effect row.
   */
  enum Place[E[_], R[_], Rest[_]]:

    /** There is exactly one effect E[?]. */
    case Only[E[_]]() extends Place[E, E, Void]

    /** The row is R[?] + E[?] and E is its last effect. */
    case Last[R[_], E[_]]() extends Place[E, [X] =>> Sum[R, E, X], R]

    /** The row is R[?] + G[?] and E stands somewhere in R[?],
      * leaving Rest[?] there.
      */
    case Init[E[_], R[_], G[_], Rest[_]](s: Place[E, R, Rest])
        extends Place[E, [X] =>> Sum[R, G, X], [X] =>> Sum[Rest, G, X]]

    /** The effect is Void, so it never fits anywhere in R[?]. */
    case Absurd[R[_]]() extends Place[Void, R, R]

  /**
    * Transformation for all effects in a program with effect row R1[?],
    * which will mean a program with row R2[?]
    */
  trait Renaming[R1[_], R2[_]]:

    /** Here E stands for the effect being transformed */
    def apply[E[_]](at: Place[E, R1, ?]): Place[E, R2, ?]

  /**
   * Moves the effect at `at` to the end of the row,
   * renaming the rest accordingly so that the row type
   * operations are consistent.
   */
  def toEnd[E[_], R[_], Rest[_]](
      at: Place[E, R, Rest]
  ): Renaming[R, [X] =>> Sum[Rest, E, X]] = at match
    case _: Place.Only[e] =>
      onlyToEnd[e]
    // E is already at the end, so nothing moves.
    case _: Place.Last[r, e] =>
      same[r + e]
    case Place.Init(s) =>
      initToEnd(s)
    // With E as Void, toEnd only appends Void to the row.
    case _: Place.Absurd[r] =>
      further[r]

  /**
   * Place a new effect E at the end of the row,
   * assuming there is already an instance at Place at.
   */
  def interposing[E[_], R[_]](
      at: Place[E, R, ?]
  ): Renaming[R, [X] =>> Sum[R, E, X]] =
    new:
      private val last = Place.Last[R, E]()

      def apply[X[_]](p: Place[X, R, ?]): Place[X, R + E, ?] =
        // Only the place equal to `at` goes to the new copy at the end; every other place moves
        // under one Init for the added E.
        take(at, p) match
          case Taken.Mine() =>
            last
          case Taken.Theirs(_) =>
            p match
              // Absurd stays unwrapped rather than going under Init.
              case _: Place.Absurd[x] => Place.Absurd()
              case _ => Place.Init(p)

  def further[R[_]]: Renaming[R, [X] =>> Sum[R, Void, X]] =
    new:
      def apply[X[_]](at: Place[X, R, ?]): Place[X, R + Void, ?] =
        at match
          case _: Place.Absurd[e] => Place.Absurd()
          case _ => Place.Init(at)

  def same[R[_]]: Renaming[R, R] =
    new:
      def apply[E[_]](at: Place[E, R, ?]): Place[E, R, ?] = at

  private def onlyToEnd[E[_]]: Renaming[E, [X] =>> Sum[Void, E, X]] =
    new:
      private val last = Place.Last[Void, E]()

      def apply[X[_]](at: Place[X, E, ?]): Place[X, [A] =>> Sum[Void, E, A], ?] =
        at match
          case _: Place.Only[e] => last
          case _: Place.Absurd[e] => Place.Absurd()

  private def initToEnd[E[_], R[_], G[_], Rest[_]](
      s: Place[E, R, Rest]
  ): Renaming[R + G, Rest + G + E] =
    new:
      // In Rest + G + E, that is Sum[Sum[Rest, G], E], G is last of the inner sum, so its place is
      // Last wrapped in one Init.
      private val gNow = Place.Init[G, Rest + G, E, Rest](Place.Last[Rest, G]())
      private val eNow = Place.Last[Rest + G, E]()
      private val inner = toEnd(s)

      def apply[X[_]](
          at: Place[X, [A] =>> Sum[R, G, A], ?]
      ): Place[X, Rest + G + E, ?] =
        at match
          // G was last in R + G and now stands just before E.
          case _: Place.Last[r, x] =>
            gNow
          case _: Place.Absurd[r] =>
            Place.Absurd()
          case old: Place.Init[X, R, G, rest] =>
            (inner(old.s): @unchecked) match
              case Place.Last() =>
                eNow
              case Place.Init(s) =>
                Place.Init(Place.Init(s))
              case _: Place.Absurd[r] =>
                Place.Absurd()

  def subPure[S[_]]: Renaming[Void, S] =
    new:
      def apply[E[_]](at: Place[E, Void, ?]): Place[E, S, ?] =
        at match
          // Only here means E is Void itself, which maps to Absurd in S.
          case _: Place.Only[e] => Place.Absurd()
          case _: Place.Absurd[_] => Place.Absurd()

  def subOne[E[_], S[_]](e: Place[E, S, ?]): Renaming[E, S] =
    new:
      def apply[X[_]](at: Place[X, E, ?]): Place[X, S, ?] =
        at match
          case _: Place.Only[x] => e
          case _: Place.Absurd[_] => Place.Absurd()

  def subMore[R[_], E[_], S[_]](
      r: Renaming[R, S],
      e: Place[E, S, ?]
  ): Renaming[R + E, S] =
    new:
      def apply[X[_]](at: Place[X, R + E, ?]): Place[X, S, ?] =
        at match
          case _: Place.Last[ra, ea] => e
          case o: Place.Init[x, ri, _, _] => r(o.s)
          case _: Place.Absurd[_] => Place.Absurd()

  enum Taken[E[_], E2[_], Rest[_]]:
    case Mine[E[_], Rest[_]]() extends Taken[E, E, Rest]
    case Theirs[E[_], E2[_], Rest[_]](at: Place[E2, Rest, ?]) extends Taken[E, E2, Rest]

  /** Here E is the effect placed by s, leaving Rest[?] of R[?],
    * and we look for an effect E2 at position at: Place[E2, R, ?].
    * It is either E itself or gets a place in Rest[?].
    */
  def take[E[_], R[_], Rest[_], E2[_]](
      s: Place[E, R, Rest],
      at: Place[E2, R, ?]
  ): Taken[E, E2, Rest] =
    (s: @unchecked) match
      case _: Place.Last[r, e] =>
        (at: @unchecked) match
          case _: Place.Last[r, e2] =>
            Taken.Mine[E, Rest]()
          case Place.Init(s) =>
            Taken.Theirs(s)
          case _: Place.Absurd[r] =>
            Taken.Theirs(Place.Absurd())
      case _: Place.Only[e] =>
        (at: @unchecked) match
          case _: Place.Only[e2] =>
            Taken.Mine[E, Rest]()
          case _: Place.Absurd[r] =>
            Taken.Theirs(Place.Absurd())
      case s: Place.Init[e, r, g, rest] =>
        (at: @unchecked) match
          case _: Place.Last[r, e2] =>
            // `at` is the last effect of R, which stays last in Rest.
            Taken.Theirs(Place.Last[rest, e2]())
          case at: Place.Init[e2, r, g, rest2] =>
            take[e, r, rest, e2](s.s, at.s) match
              case Taken.Mine() => Taken.Mine[E, Rest]()
              // The inner place lies in rest, and Init lifts it into Rest.
              case Taken.Theirs(a) => Taken.Theirs(Place.Init(a))
          case _: Place.Absurd[r] =>
            Taken.Theirs(Place.Absurd())
      case _: Place.Absurd[r] =>
        // When s is Absurd, Rest is R, so `at` already places E2 in Rest.
        Taken.Theirs(at)
