/*
 * a named fact applied to argument values, printed as name(arg, arg).
 */
package okay.policy

final case class FactRef(name: String, args: List[Value]):
  override def toString = s"$name(${args.mkString(", ")})"
