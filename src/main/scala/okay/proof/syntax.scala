/*
 * Builds sorted terms and formulas from plain Scala values. Symbol helpers make sorts, variables,
 * functions and predicates. Applying a function or predicate, an arithmetic operator or a
 * comparison turns each argument into a Term through term(x, s), which checks it against the
 * expected sort. Sorts of existing terms come from Logic.sortOf, and a sort mismatch, wrong arity
 * or ill-sorted term throws IllegalArgumentException. Operators take their sort from the left
 * operand and convert the right operand to match.
 */
package okay.proof

object syntax:
    type Arg = Term | Int | Long | BigInt | BigDecimal | Double | String

    // Basic symbol types
    // -------------------------------------------------------------------------------------------------

    def sort(name: String): Sort =
        Sort.Named(name)

    def v(name: String, sort: Sort): Term.V =
        Term.V(name, sort)

    /**
     * A constant is a function symbol that takes no arguments, applied to an empty argument list.
     */
    def const(name: String, sort: Sort): Term =
        Term.Ap(Fn(name, Nil, sort), Nil)

    def fn(name: String, args: Sort*)(result: Sort): Fn =
        Fn(name, args.toList, result)

    def pred(name: String, args: Sort*): Pred =
        Pred(name, args.toList)

    // Typed literals
    // -------------------------------------------------------------------------------------------------

    def int(n: BigInt): Term =
        Term.I(n)

    def dec(s: String): Term =
        Term.D(BigDecimal(s))

    def str(s: String): Term =
        Term.S(s)

    extension (f: Fn)
        def apply(xs: Arg*): Term =
            Term.Ap(f, args(f.name, f.args, xs))

    extension (p: Pred)
        def apply(xs: Arg*): Formula =
            Formula.P(p, args(p.name, p.args, xs))

    // Quantifier syntax
    // -------------------------------------------------------------------------------------------------

    def forall(xs: Term.V*)(f: Formula): Formula =
        Formula.all(xs*)(f)

    def exists(xs: Term.V*)(f: Formula): Formula =
        // Folds from the right so the first variable is outermost: exists(x, y)(f) gives Ex(x,
        // Ex(y, f)).
        xs.foldRight(f) { (x, y) => Formula.Ex(x, y) }

    // Type inference for terms
    // -------------------------------------------------------------------------------------------------

    private def fail(why: String): Nothing =
        throw new IllegalArgumentException(why)

    private def sortOf(t: Term): Sort =
        Logic.sortOf(t).getOrElse {
            fail(s"ill-sorted term: $t")
        }

    /**
     * Checked conversion: a Term must already have sort s, a String is accepted only where Str is
     * wanted, and every numeric type goes through number.
     */
    def term(x: Arg, s: Sort): Term =
        x match
            case t: Term =>
                if sortOf(t) == s then t
                else fail(s"$t is of sort ${sortOf(t)}, not $s")
            case n: Int =>
                number(BigDecimal(n), s, x)
            case n: Long =>
                number(BigDecimal(n), s, x)
            case n: BigInt =>
                number(BigDecimal(n), s, x)
            case n: BigDecimal =>
                number(n, s, x)
            case n: Double =>
                number(BigDecimal(n), s, x)
            case t: String =>
                if s == Sort.Str then Term.S(t)
                else fail(s"\"$t\" is a string, not $s")

    // A numeric literal becomes a decimal, or an integer when it is whole and an integer is wanted
    private def number(d: BigDecimal, s: Sort, x: Arg): Term =
        // Any number fits Dec, but Int accepts only whole values, so 3.0 becomes I(3) while 2.5
        // fails.
        if s == Sort.Dec then
            Term.D(d)
        else if s == Sort.Int && d.isWhole then
            Term.I(d.toBigInt)
        else
            fail(s"$x is not of sort $s")

    /**
     * Unchecked conversion that picks the sort from the Scala type: integral types give I,
     * BigDecimal and Double give D, and String gives S.
     */
    def term(x: Arg): Term = x match
        case t: Term => t
        case n: Int => Term.I(BigInt(n))
        case n: Long => Term.I(BigInt(n))
        case n: BigInt => Term.I(n)
        case d: BigDecimal => Term.D(d)
        case d: Double => Term.D(BigDecimal(d))
        case t: String => Term.S(t)

    private def args(name: String, sorts: List[Sort], xs: Seq[Arg]): List[Term] =
        // The arity check comes first because lazyZip stops at the shorter list and would
        // otherwise silently drop surplus arguments.
        if xs.length != sorts.length then
            fail(s"$name takes ${sorts.length} arguments, not ${xs.length}")

        xs.lazyZip(sorts).map((x, s) => term(x, s)).toList

    // Operators
    // -------------------------------------------------------------------------------------------------

    private def op(a: Term, b: Arg, sym: String)(int: Fn, dec: Fn, str: Fn | Null = null): Term =
        // The left operand's sort picks the function symbol, and the right operand is converted to
        // that sort. For example, x + 1 gives add(x, I(1)) when x is Int and dadd(x, D(1)) when x
        // is Dec. Strings are handled only when a str symbol is passed.
        sortOf(a) match
            case Sort.Int => Term.Ap(int, List(a, term(b, Sort.Int)))
            case Sort.Dec => Term.Ap(dec, List(a, term(b, Sort.Dec)))
            case Sort.Str if str != null => Term.Ap(str, List(a, term(b, Sort.Str)))
            case sort => fail(s"no $sym over $sort")

    extension (a: Term)
        def +(b: Arg): Term = op(a, b, "+")(Fns.add, Fns.dadd, Fns.concat)
        /**
         * - and * pass no string symbol, so they fail on Str operands.
         */
        def -(b: Arg): Term = op(a, b, "-")(Fns.sub, Fns.dsub)
        def *(b: Arg): Term = op(a, b, "*")(Fns.mul, Fns.dmul)

        def unary_- : Term = sortOf(a) match
            case Sort.Int => Term.Ap(Fns.neg, List(a))
            // Decimals are negated as 0 - a through dsub.
            case Sort.Dec => Term.Ap(Fns.dsub, List(Term.D(0), a))
            case sort => fail(s"no - over $sort")

    // Comparison operators
    // -------------------------------------------------------------------------------------------------

    extension (a: Term)
        def <(b: Arg): Formula =
            Formula.Lt(a, term(b, sortOf(a)))

        def <=(b: Arg): Formula =
            Formula.Le(a, term(b, sortOf(a)))

        def >(b: Arg): Formula =
            // > and >= swap their operands so they can reuse Lt and Le.
            Formula.Lt(term(b, sortOf(a)), a)

        def >=(b: Arg): Formula =
            Formula.Le(term(b, sortOf(a)), a)

        def ===(b: Arg): Formula =
            Formula.Eq(a, term(b, sortOf(a)))

        def =/=(b: Arg): Formula =
            // Inequality is built as negated equality.
            Formula.Not(Formula.Eq(a, term(b, sortOf(a))))
