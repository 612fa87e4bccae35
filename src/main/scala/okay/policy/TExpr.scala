package okay.policy

/** A typed expression. */
enum TExpr:
  /**
   * Only literals and ToDec derive their sort; every other case returns the sort stored when it
   * was built, never checked against its operands.
   */
  def sort: Sort = this match
    case Lit(v) =>
      v match
        case Value.I(_)    => Sort.Int
        case Value.D(_)    => Sort.Dec
        case Value.T(_)    => Sort.Text
        case Value.E(s, _) => Sort.Entity(s)
    case Var(_, s)     => s
    case Fact(_, _, s) => s
    case State(_, _, s) => s
    case Add(_, _, s)  => s
    case Sub(_, _, s)  => s
    case Mul(_, _, s)  => s
    // Always Dec, whatever the operand's sort.
    case ToDec(_)      => Sort.Dec

  /** A constant value. */
  case Lit(v: Value)
  
  /** A variable. */
  case Var(name: String, of: Sort)
  
  /** A fact expression. */
  case Fact(name: String, args: List[TExpr], of: Sort)
  
  /** A current state expression. */
  case State(name: String, args: List[TExpr], of: Sort)
  
  /** Addition. */
  case Add(a: TExpr, b: TExpr, of: Sort)
  
  /** Subtraction. */
  case Sub(a: TExpr, b: TExpr, of: Sort)
  
  /** Multiplication. */
  case Mul(a: TExpr, by: Value, of: Sort)
  
  /** Conversion to a decimal. */
  case ToDec(a: TExpr)
