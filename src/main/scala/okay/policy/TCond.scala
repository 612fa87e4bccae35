/*
 * Represents a condition as a tree of expression tests (compare, membership, named predicate,
 * text), joined by And, Or, Not, Every and Exists.
 */
package okay.policy

enum TCond:
  case Compare(a: TExpr, cmp: Cmp, b: TExpr)
  case In(a: TExpr, options: List[TExpr])
  case Holds(name: String, args: List[TExpr])
  case Text(a: TExpr, op: TextOp, b: TExpr)
  case And(a: TCond, b: TCond)
  case Or(a: TCond, b: TCond)
  case Not(c: TCond)
  case Every(x: String, list: TList, body: TCond)
  case Exists(x: String, list: TList, body: TCond)
