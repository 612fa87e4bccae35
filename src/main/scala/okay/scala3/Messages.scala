/*
 * Builds compile-time error messages for the effect-row macros and aborts compilation with them.
 * Both notIn and notSplit end in report.errorAndAbort, so neither returns. Both render rows
 * through written as `A + B` text.
 */
package okay.scala3

import scala.quoted.*

object Messages:
  def notIn[E[_]: Type, R[_]: Type](using Quotes): Expr[Nothing] =
    import quotes.reflect.*

    report.errorAndAbort(
      s"the effect ${written(TypeRepr.of[E])} is not in the row ${written(TypeRepr.of[R])}"
    )

  def notSplit[E[_]: Type, R[_]: Type, Rest[_]: Type](using Quotes): Expr[Nothing] =
    import quotes.reflect.*

    val e = written(TypeRepr.of[E])
    val r = written(TypeRepr.of[R])

    // the effect names of the written row, with grouping parentheses dropped
    val effects = r.replace("(", "").replace(")", "").split(" \\+ ").toSet

    // Splitting on " + " turns `A + (B + C)` into {A, B, C}, so a name absent from that set gets
    // the plain not-in message.
    if !effects(e) then
      report.errorAndAbort(
        s"the effect $e is not in the row $r"
      )

    // Reached only when the effect's name is in the row, so the mismatch lies with the Rest type.
    report.errorAndAbort(
      s"the row $r without the effect $e is not ${written(TypeRepr.of[Rest])}: a handler "
        + "leaves the row as it is written, its effect taken out — `Pure + B`, not `B`, if it was first"
    )

  def written(using Quotes)(t: quotes.reflect.TypeRepr): String =
    import quotes.reflect.*

    // renders a row as `A + B`, parenthesizing sums that stand on the right side
    def of(t: TypeRepr, nested: Boolean): String = t.dealias match
      case TypeLambda(List(_), _, body) =>
        body.dealias.simplified match
          case AppliedType(f, args: List[TypeRepr]) =>
            // Set only when the last type argument is a parameter reference, as in `[X] =>> Sum[A,
            // B, X]`; otherwise the applied cases fall through to show.
            val parameter = args.lastOption.collect { case p: ParamRef => p }

            (f.typeSymbol.fullName, args) match
              case ("okay.scala3.Sum", List(r, e, _)) if parameter.isDefined =>
                // The right operand is rendered as nested, so a sum there reads `A + (B + C)`,
                // while sums on the left stay unparenthesized.
                val sum = s"${of(r, nested = false)} + ${of(e, nested = true)}"

                if nested then s"($sum)" else sum
              case (_, List(r, _)) if parameter.isDefined =>
                s"${f.typeSymbol.name} % ${r.show(using Printer.TypeReprShortCode)}"
              case ("okay.scala3.Void", List(_)) if parameter.isDefined =>
                "Pure"
              case (_, List(_)) if parameter.isDefined =>
                f.typeSymbol.name
              case _ =>
                t.show(using Printer.TypeReprShortCode)
          case _ =>
            t.show(using Printer.TypeReprShortCode)
      case tpe if tpe.typeSymbol.fullName == "okay.scala3.Void" =>
        "Pure"
      case tpe =>
        tpe.typeSymbol.name

    of(t, nested = false)
