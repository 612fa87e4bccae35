/*
 * Builds a Shape for a record type P from one to twelve named fields, with one overload per field
 * count, all mixed in through a trait. Each overload produces a Shape.Record with two halves that
 * must agree. The first half is a free applicative that lifts a curried form of make and applies
 * each field's free description to it. The second half is an encoding function that splits a value
 * with unmake and encodes each part with its field's shape under that field's name. The caller
 * supplies make and unmake as inverses, and the fields, the make arguments and the unmake tuple
 * must line up position by position.
 */
package okay.effects.shape

import okay.effects.algebra.FreeAp

// Each field is applied in order to the curried constructor, so f1 sits innermost.
trait RecordWords {

  /**
   * With a single field no currying is needed, because make already takes one argument. For the
   * same reason unmake returns the bare A1 rather than a one-element tuple.
   */
  def record[A1, P](f1: Shape.Field[A1])(make: (A1 => P))(unmake: (P => A1)): Shape[P] = {
    // The first argument describes how to build a P from field values. The second describes how to
    // turn a P back into named, encoded entries.
    Shape.Record(
      FreeAp.Ap(
        FreeAp.pure[Shape.Field, A1 => P](make),
        f1.free
      ),
      { (p: P) =>
        // unmake runs once per encoded value, and its result goes straight to the field's own
        // encoder.
        val t = unmake(p)
        // The result holds exactly one entry, keyed by f1.name.
        Vector(
          f1.name -> f1.shape.encode(t)
        )
      }
    )
  }

  /**
   * Take a Point with fields named x and y. make = Point.apply and unmake = p => (p.x, p.y) line
   * up because position 1 of both belongs to f1.
   */
  def record[A1, A2, P](f1: Shape.Field[A1], f2: Shape.Field[A2])(make: ((A1, A2) => P))(unmake: (P => (A1, A2))): Shape[P] = {
    // pure lifts A1 => A2 => P. Applying f1.free leaves A2 => P, and applying f2.free leaves P,
    // which is the type Shape.Record receives.
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.pure[Shape.Field, A1 => A2 => P]((a1: A1) => (a2: A2) => make(a1, a2)),
          f1.free
        ),
        f2.free
      ),
      { (p: P) =>
        // Tracing the Point example, encoding Point(1, 2) gives t = (1, 2), so t._1 goes to f1's
        // shape and t._2 goes to f2's.
        val t = unmake(p)
        // Entries follow field order, so that trace yields x paired with the encoding of 1, then y
        // paired with the encoding of 2.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2)
        )
      }
    )
  }

  /**
   * With three fields, make is wrapped as a1 => a2 => a3 => make(a1, a2, a3), because each Ap
   * layer supplies exactly one argument.
   */
  def record[A1, A2, A3, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3])(make: ((A1, A2, A3) => P))(unmake: (P => (A1, A2, A3))): Shape[P] = {
    // The type arguments on pure are written out, so the lifted curried function is typed over
    // Shape.Field from the start. The Ap layers around it then peel off one arrow each.
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.pure[Shape.Field, A1 => A2 => A3 => P]((a1: A1) => (a2: A2) => (a3: A3) => make(a1, a2, a3)),
            f1.free
          ),
          f2.free
        ),
        f3.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // Tuple positions must match field positions. If A1 and A2 were both String and unmake
        // swapped them, the types would still check, but each value would be encoded under the
        // other field's name.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3)
        )
      }
    )
  }

  /**
   * Four fields nest four Ap layers, with f4.free at the outermost layer; in every overload here
   * the Ap depth equals the field count.
   */
  def record[A1, A2, A3, A4, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4])(make: ((A1, A2, A3, A4) => P))(unmake: (P => (A1, A2, A3, A4))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => make(a1, a2, a3, a4)),
              f1.free
            ),
            f2.free
          ),
          f3.free
        ),
        f4.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // Nothing checks that field names differ. Two fields with the same name both appear here
        // as separate entries, in order.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4)
        )
      }
    )
  }

  /**
   * Five fields follow the same pattern, and the Vector has five entries because each tuple
   * component is encoded exactly once.
   */
  def record[A1, A2, A3, A4, A5, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5])(make: ((A1, A2, A3, A4, A5) => P))(unmake: (P => (A1, A2, A3, A4, A5))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => make(a1, a2, a3, a4, a5)),
                f1.free
              ),
              f2.free
            ),
            f3.free
          ),
          f4.free
        ),
        f5.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // Each encode call receives only its own tuple component, not the whole record.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5)
        )
      }
    )
  }

  /**
   * The six-field overload differs from the five-field one only in three places: the added A6
   * parameter, the extra Ap layer around f6.free, and the extra encoded entry. Every larger arity
   * repeats this pattern.
   */
  def record[A1, A2, A3, A4, A5, A6, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6])(make: ((A1, A2, A3, A4, A5, A6) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => make(a1, a2, a3, a4, a5, a6)),
                  f1.free
                ),
                f2.free
              ),
              f3.free
            ),
            f4.free
          ),
          f5.free
        ),
        f6.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // If unmake or any field's encode throws, the exception propagates out of this encoder
        // before the Vector is built, so no partial result is returned.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6)
        )
      }
    )
  }

  /**
   * With seven fields, pure lifts a value of type A1 => A2 => A3 => A4 => A5 => A6 => A7 => P,
   * built by wrapping make seven levels deep.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7])(make: ((A1, A2, A3, A4, A5, A6, A7) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => make(a1, a2, a3, a4, a5, a6, a7)),
                    f1.free
                  ),
                  f2.free
                ),
                f3.free
              ),
              f4.free
            ),
            f5.free
          ),
          f6.free
        ),
        f7.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // The seven entries keep the order f1 to f7, matching the tuple order t._1 to t._7.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7)
        )
      }
    )
  }

  /**
   * Overload resolution picks this version by the count of Field arguments in the first parameter
   * list. The expected types of make and unmake then follow from those fields.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, A8, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7], f8: Shape.Field[A8])(make: ((A1, A2, A3, A4, A5, A6, A7, A8) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7, A8))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.Ap(
                      FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => A8 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => (a8: A8) => make(a1, a2, a3, a4, a5, a6, a7, a8)),
                      f1.free
                    ),
                    f2.free
                  ),
                  f3.free
                ),
                f4.free
              ),
              f5.free
            ),
            f6.free
          ),
          f7.free
        ),
        f8.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // The accessors _1 to _8 all read from the single unmake result, so unmake runs once no
        // matter how many fields there are.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7),
          f8.name -> f8.shape.encode(t._8)
        )
      }
    )
  }

  /**
   * With nine fields, the explicit lambda parameter types let the curried wrapper check against
   * the type written on pure.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, A8, A9, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7], f8: Shape.Field[A8], f9: Shape.Field[A9])(make: ((A1, A2, A3, A4, A5, A6, A7, A8, A9) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7, A8, A9))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.Ap(
                      FreeAp.Ap(
                        FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => A8 => A9 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => (a8: A8) => (a9: A9) => make(a1, a2, a3, a4, a5, a6, a7, a8, a9)),
                        f1.free
                      ),
                      f2.free
                    ),
                    f3.free
                  ),
                  f4.free
                ),
                f5.free
              ),
              f6.free
            ),
            f7.free
          ),
          f8.free
        ),
        f9.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // The last entry is keyed by f9.name and holds f9's encoding of t._9.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7),
          f8.name -> f8.shape.encode(t._8),
          f9.name -> f9.shape.encode(t._9)
        )
      }
    )
  }

  /**
   * With ten fields, make is only invoked once all ten curried arguments have been supplied, so no
   * partially built P is made here.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7], f8: Shape.Field[A8], f9: Shape.Field[A9], f10: Shape.Field[A10])(make: ((A1, A2, A3, A4, A5, A6, A7, A8, A9, A10) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7, A8, A9, A10))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.Ap(
                      FreeAp.Ap(
                        FreeAp.Ap(
                          FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => A8 => A9 => A10 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => (a8: A8) => (a9: A9) => (a10: A10) => make(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10)),
                          f1.free
                        ),
                        f2.free
                      ),
                      f3.free
                    ),
                    f4.free
                  ),
                  f5.free
                ),
                f6.free
              ),
              f7.free
            ),
            f8.free
          ),
          f9.free
        ),
        f10.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // There are ten entries, one per field, in the same order as the Ap nesting from innermost
        // to outermost.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7),
          f8.name -> f8.shape.encode(t._8),
          f9.name -> f9.shape.encode(t._9),
          f10.name -> f10.shape.encode(t._10)
        )
      }
    )
  }

  /**
   * Eleven fields follow the same scheme, with an eleven-element tuple from unmake.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7], f8: Shape.Field[A8], f9: Shape.Field[A9], f10: Shape.Field[A10], f11: Shape.Field[A11])(make: ((A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.Ap(
                      FreeAp.Ap(
                        FreeAp.Ap(
                          FreeAp.Ap(
                            FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => A8 => A9 => A10 => A11 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => (a8: A8) => (a9: A9) => (a10: A10) => (a11: A11) => make(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11)),
                            f1.free
                          ),
                          f2.free
                        ),
                        f3.free
                      ),
                      f4.free
                    ),
                    f5.free
                  ),
                  f6.free
                ),
                f7.free
              ),
              f8.free
            ),
            f9.free
          ),
          f10.free
        ),
        f11.free
      ),
      { (p: P) =>
        val t = unmake(p)
        // The encoder builds a new Vector on each call and keeps no state between calls.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7),
          f8.name -> f8.shape.encode(t._8),
          f9.name -> f9.shape.encode(t._9),
          f10.name -> f10.shape.encode(t._10),
          f11.name -> f11.shape.encode(t._11)
        )
      }
    )
  }

  /**
   * Twelve fields is the largest arity in this trait. A call with more Field arguments matches no
   * overload here.
   */
  def record[A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12, P](f1: Shape.Field[A1], f2: Shape.Field[A2], f3: Shape.Field[A3], f4: Shape.Field[A4], f5: Shape.Field[A5], f6: Shape.Field[A6], f7: Shape.Field[A7], f8: Shape.Field[A8], f9: Shape.Field[A9], f10: Shape.Field[A10], f11: Shape.Field[A11], f12: Shape.Field[A12])(make: ((A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12) => P))(unmake: (P => (A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12))): Shape[P] = {
    Shape.Record(
      FreeAp.Ap(
        FreeAp.Ap(
          FreeAp.Ap(
            FreeAp.Ap(
              FreeAp.Ap(
                FreeAp.Ap(
                  FreeAp.Ap(
                    FreeAp.Ap(
                      FreeAp.Ap(
                        FreeAp.Ap(
                          FreeAp.Ap(
                            FreeAp.Ap(
                              FreeAp.pure[Shape.Field, A1 => A2 => A3 => A4 => A5 => A6 => A7 => A8 => A9 => A10 => A11 => A12 => P]((a1: A1) => (a2: A2) => (a3: A3) => (a4: A4) => (a5: A5) => (a6: A6) => (a7: A7) => (a8: A8) => (a9: A9) => (a10: A10) => (a11: A11) => (a12: A12) => make(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12)),
                              f1.free
                            ),
                            f2.free
                          ),
                          f3.free
                        ),
                        f4.free
                      ),
                      f5.free
                    ),
                    f6.free
                  ),
                  f7.free
                ),
                f8.free
              ),
              f9.free
            ),
            f10.free
          ),
          f11.free
        ),
        f12.free
      ),
      { (p: P) =>
        // For twelve fields, unmake must return a twelve-element tuple whose components line up
        // with f1 through f12.
        val t = unmake(p)
        // Twelve entries are produced, so the encoded record has as many entries as the Shape has
        // fields.
        Vector(
          f1.name -> f1.shape.encode(t._1),
          f2.name -> f2.shape.encode(t._2),
          f3.name -> f3.shape.encode(t._3),
          f4.name -> f4.shape.encode(t._4),
          f5.name -> f5.shape.encode(t._5),
          f6.name -> f6.shape.encode(t._6),
          f7.name -> f7.shape.encode(t._7),
          f8.name -> f8.shape.encode(t._8),
          f9.name -> f9.shape.encode(t._9),
          f10.name -> f10.shape.encode(t._10),
          f11.name -> f11.shape.encode(t._11),
          f12.name -> f12.shape.encode(t._12)
        )
      }
    )
  }

}
