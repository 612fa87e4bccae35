/*
 * Tracks at the type level which effects a row holds and where each one sits. A row is nested `+`
 * applications ending in one effect or `Pure`. A `Place` witness records one effect's position
 * together with the row left once that effect is removed, and givens build these witnesses by
 * searching the row from the right. `In` and `Split` wrap a found witness, with fallback givens
 * that make failure a compile error. `Taken` compares two positions in one row, and `Sub` maps
 * positions of one row into another, which `Renamings` uses to move or append an effect at the
 * end.
 */
package okay.scala3

import scala.compiletime.error

/** `Rows` allows to specify which algebraic effects a computation is allowed to use.
  * These can be combined using the `+` type operator, with `Pure` signifying the empty
  * set. To express row polymorphism, include a type variable.
  */

type Pure[X] = Void[X]

/**
 * `A + B + C` parses as `(A + B) + C`, so the newest effect is the right operand, which is the one
 * `Last` points at.
 */
infix type +[R[_], E[_]] = [X] =>> Sum[R, E, X]

/**
 * Fixes the first parameter of a two-parameter effect, giving an effect of one parameter.
 */
infix type %[F[_, _], S] = [X] =>> F[S, X]

/**
 * The `?` forgets the leftover row, so only membership is known, unlike `Split`.
 */
opaque type In[E[_], R[_]] = Place[E, R, ?]

object In extends InMissing {

  given found[E[_], R[_]](using at: Place[E, R, ?]): In[E, R] = at

  def apply[E[_], R[_]](at: Place[E, R, ?]): In[E, R] = at

  extension [E[_], R[_]](in: In[E, R]) {
    def place: Place[E, R, ?] = in
  }
}

opaque type Split[E[_], R[_], Rest[_]] = Place[E, R, Rest]

object Split extends SplitMissing {
  given found[E[_], R[_], Rest[_]](using at: Place[E, R, Rest]): Split[E, R, Rest] = at

  extension [E[_], R[_], Rest[_]](s: Split[E, R, Rest]) {
    def place: Place[E, R, Rest] = s
  }
}

type Has[E[_]] = [R[_]] =>> E In R

/**
 * Rest is R with the effect at this position removed.
 */
trait At[E[_], R[_], Rest[_]] {

  def take[E2[_]](at: At[E2, R, ?]): Taken[E, E2, Rest]

  /**
   * Null means `at` is this same position and so has no place in Rest; otherwise the result is the
   * other position re-expressed in Rest.
   */
  def outside[E2[_]](at: At[E2, R, ?]): At[E2, Rest, ?] | Null = this.take(at) match {
    case Taken.Mine()      => null
    case e: Taken.Theirs[?, ?, ?]  => e.at.asInstanceOf[At[E2, Rest, ?]]
  }
}

trait Escape[P[_]] {
  def apply[E[_], X](at: At[E, P, ?], op: E[X]): Nothing
}

object Escape {

  /**
   * The only positions in `Pure` are `Only` or `Absurd` of `Void`, so `op` is a `Void` whose
   * `absurd` never returns.
   */
  val pure: Escape[Pure] = new Escape[Pure] {
    def apply[E[_], X](at: At[E, Pure, ?], op: E[X]): Nothing =
      at match { 
        case Place.Only() => op.absurd
        case Place.Absurd()  => op.absurd
      }
    
  }
}

enum Place[E[_], R[_], Rest[_]] extends At[E, R, Rest] {

  case Only[E[_]]() extends Place[E, E, Pure]
  case Last[R[_], E[_]]() extends Place[E, R + E, R]
  /**
   * Example: E at `Last` in `A + E` has Rest `A`; `Init` puts E in `A + E + G` with Rest `A + G`.
   */
  case Init[E[_], R[_], G[_], Rest[_]](at: Place[E, R, Rest])
      extends Place[E, R + G, Rest + G]
  /**
   * `Void` occupies no slot, so removing it leaves R unchanged.
   */
  case Absurd[R[_]]() extends Place[Void, R, R]

  def take[E2[_]](at: At[E2, R, ?]): Taken[E, E2, Rest] =
    Taken(this, at)

  override def outside[E2[_]](at: At[E2, R, ?]): At[E2, Rest, ?] | Null =
    Taken.outside(this, at)
}

/**
 * Givens here outrank `LastPlace`, which outranks `InitPlace`, so a rightmost match wins before
 * recursing left.
 */
object Place extends LastPlace {
  given only[E[_]]: Place[E, E, Pure] = Only()
}

trait LastPlace extends InitPlace {
  given last[R[_], E[_]]: Place[E, R + E, R] = Place.Last()
}

trait InitPlace {
  given init[E[_], R[_], G[_], Rest[_]](using
      at: Place[E, R, Rest]
  ): Place[E, R + G, Rest + G] =
    Place.Init(at)
}

/**
 * Maps each position of an effect in R to a position of that same effect in S.
 */
trait Sub[R[_], S[_]] {
  def apply[E[_]](at: At[E, R, ?]): At[E, S, ?]
}

object Sub extends SubMore {

  given pure[S[_]]: Sub[Pure, S] = new Sub[Pure, S] {
    def apply[E[_]](at: At[E, Pure, ?]): At[E, S, ?] = 
      at match { 
        case Place.Only() => Place.Absurd()
        case Place.Absurd()  => Place.Absurd()
      }
  }

  def same[R[_]]: Sub[R, R] = new Sub[R, R] {
    def apply[E[_]](at: At[E, R, ?]): At[E, R, ?] = at
  }
}

trait SubMore extends SubOne {
  /**
   * Peels the rightmost effect: `Last` goes to E's place in S, and positions further left recurse
   * through `r`.
   */
  given more[R[_], E[_], S[_]](using r: Sub[R, S], e: E In S): Sub[R + E, S] =
    new Sub[R + E, S] {
      def apply[X[_]](at: At[X, R + E, ?]): At[X, S, ?] =
        at match {
          case Place.Last()    => e.place
          case i: Place.Init[x, q, e, rest] => r(i.at)
          case Place.Absurd()  => Place.Absurd()
        }
    }
}

trait SubOne {
  given one[E[_], S[_]](using e: E In S): Sub[E, S] =
    new Sub[E, S] {
      def apply[X[_]](at: At[X, E, ?]): At[X, S, ?] =
        at match {
          case Place.Only()     => e.place
          case Place.Absurd()  => Place.Absurd()
        }
    }
}

enum Taken[E[_], E2[_], Rest[_]] {
  case Mine[E[_], Rest[_]]() extends Taken[E, E, Rest]
  case Theirs[E[_], E2[_], Rest[_]](at: At[E2, Rest, ?]) extends Taken[E, E2, Rest]
}

object Taken {

  /**
   * Both positions must be in the same row R; recursion walks them down in step.
   */
  def outside[E[_], R[_], Rest[_], E2[_]](
      mine: Place[E, R, Rest],
      at: At[E2, R, ?]
  ): At[E2, Rest, ?] | Null =
    mine match {
      case Place.Last() =>
        at match {
          case Place.Last()    => null
          case i: Place.Init[x, q, e, rest] => i.at
          case Place.Absurd()  => Place.Absurd()
        }
      case Place.Only() =>
        at match {
          case Place.Only()    => null
          case Place.Absurd()  => Place.Absurd()
        }
      // Both under `Init`: G is not involved, so recurse on the inner positions and rewrap; two
      // `Init(Last())` reduce to two `Last()`, giving null.
      case i: Place.Init[e, q, g, rest] =>
        at match {
          // `mine` lies left of G while `at` is G itself, which stays last in `Rest + G`.
          case Place.Last()    => Place.Last()
          case j: Place.Init[x, q, e, ?] =>
            outside(i.at, j.at) match {
              case null => null
              case q: Place[?, ?, ?] => Place.Init(q.asInstanceOf[Place[E2, rest, ?]])
            }
          case Place.Absurd()  => Place.Absurd()
        }
      // `Void` removes nothing, so `at` is already a position in Rest, which equals R.
      case Place.Absurd() => at
    }

  def apply[E[_], R[_], Rest[_], E2[_]](
      mine: Place[E, R, Rest],
      at: At[E2, R, ?]
  ): Taken[E, E2, Rest] =
    mine match {
      case Place.Last() =>
        at match
          case Place.Last()    => Mine()
          case i: Place.Init[q, r, e, rest] => Theirs(i.at)
          case Place.Absurd()  => Theirs(Place.Absurd())
      case Place.Only() =>
        at match
          case Place.Only()    => Mine()
          case Place.Absurd()  => Theirs(Place.Absurd())
      case i: Place.Init[e, r, g, rest] =>
        at match {
          case Place.Last()    => Theirs(Place.Last())
          case j: Place.Init[x, q, e, ?] =>
            // Same walk as `outside`, reporting `Mine` where that returns null.
            apply(i.at, j.at) match {
              case Mine()   => Mine()
              case o: Theirs[?, ?, ?] =>
                o.at match {
                  case q: Place[?, ?, ?] => Theirs(Place.Init(q.asInstanceOf[Place[E2, rest, ?]]))
                }
            }
          case Place.Absurd()  => Theirs(Place.Absurd())
        }
      case Place.Absurd() =>
        Theirs(at)
    }
}

object Renamings {

  /**
   * E's own position becomes `Last` of `Rest + E`; every other position is found in Rest and then
   * shifted under `Init`.
   */
  def toEnd[E[_], R[_], Rest[_]](at: Place[E, R, Rest]): Sub[R, Rest + E] =
    new Sub[R, Rest + E] {
      private val last = Place.Last[Rest, E]()

      def apply[X[_]](p: At[X, R, ?]): At[X, Rest + E, ?] =
        Taken(at, p) match {
          case Taken.Mine()               => last
          case t: Taken.Theirs[?, ?, ?] => further(t.at.asInstanceOf[At[X, Rest, ?]])
        }
    }

  /**
   * Appends E as a new last slot: the position `at` is redirected there, and all other positions
   * keep their place under `Init`.
   */
  def interposing[E[_], R[_]](at: Place[E, R, ?]): Sub[R, R + E] =
    new Sub[R, R + E] {
      private val last = Place.Last[R, E]()

      def apply[X[_]](p: At[X, R, ?]): At[X, R + E, ?] =
        Taken(at, p) match {
          case Taken.Mine()     => last
          case Taken.Theirs(_) => further(p)
        }
    }

  /**
   * `Absurd` stays put because `Void` has no slot; any other position is wrapped to skip the new
   * rightmost effect G.
   */
  private def further[E[_], R[_], G[_]](p: At[E, R, ?]): At[E, R + G, ?] =
    p match {
      case Place.Absurd() => Place.Absurd()
      case e: Place[?, ?, ?]   => Place.Init(e.asInstanceOf[Place[E, R, ?]])
    }
}

// Lower-priority fallback that turns a missing `In` into a compile error.
trait InMissing {
  /**
   * Being inline, the error is raised where the given is expanded, not when this trait compiles.
   */
  inline given missing[E[_], R[_]]: In[E, R] =
    error("Cannot prove that the effect is in the row.")
}

// Lower-priority fallback that turns a missing `Split` into a compile error.
trait SplitMissing {
  inline given missing[E[_], R[_], Rest[_]]: Split[E, R, Rest] =
    error("Cannot split the effect from the row.")
}

sealed trait Sum[R[_], E[_], X]

/**
 * Lets any operation of the empty row be discharged as `Nothing`.
 */
sealed trait Void[X] {
  def absurd: Nothing
}
