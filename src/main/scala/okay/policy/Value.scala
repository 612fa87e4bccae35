/*
 * Datalog values and their printed forms; entities print by name alone, dropping their sort.
 */
package okay.policy

/** Datalog values. */
enum Value:
	case I(v: BigInt)
	case D(v: BigDecimal)
	case T(v: String)
	case E(sort: String, name: String)

	override def toString: String = this match
		case I(v) =>
			v.toString

		case D(v) =>
			// Plain string avoids exponent notation, so 1E+3 prints as 1000.
			v.bigDecimal.toPlainString

		case T(v) =>
			Printer.quote(v)

		case E(_, n) =>
			n
