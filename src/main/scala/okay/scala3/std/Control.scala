/*
 * Delimited continuations as an effect: shift performs a Shift request, and reset handles it,
 * discharging Control from the effect row.
 */
package okay.scala3.std

import okay.scala3.*
import Prog.*

enum Control[P, X]:
  case Shift[P, X](f: (X => P) => P) extends Control[P, X]

object Control:
  def shift[A, B, R[_], Rr[_]](f: (A => B ! R) => B ! R)(using
    (Control % (B ! R)) In Rr
  ): A ! Rr =
    // The In evidence gives the position of Control within the row Rr.
    Perform(summon[(Control % (B ! R)) In Rr].place, Shift(f))

  // Each Shift gets the continuation captured up to the enclosing reset.
  def reset[B, R[_]](p: B ! (R + (Control % (B ! R)))): B ! R =
    // Plain results pass through unchanged; the value f returns becomes the result of the whole
    // reset.
    handle(
      p,
      Handler.general[Control % (B ! R), R, B, B](a => pure(a))(
        [x] =>
          (op: Control[B ! R, x], k: x => B ! R) =>
            op match
              case Shift(f) => f(k)
      )
    )
