package okay.scala3

// Mutable cell holding a piece of handler state.
class Cell[S](var state: S):
    final def get: S = state
    final def set(s: S) = state = s

    /**
     * New cell seeded with current state; later sets leave this unchanged.
     */
    def fresh: Cell[S] = Cell(state)
