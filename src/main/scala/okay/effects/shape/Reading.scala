/*
 * Reads a value described by a Shape by folding the shape into reader functions that get their
 * input only through Fields operations (Get, Retry, Has, Size, Which), and returns every problem
 * found as a Left rather than stopping at the first. Reader walks the shape and extends the path
 * by field name, list index, or "value" for wrapped cases. A handler then answers the Fields
 * operations. FromJson looks each path up in one Json document. Answering hands out a queued list
 * of answers in the order the requests arrive.
 */
package okay.effects.shape

import okay.effects.*
import okay.effects.algebra.*
import okay.effects.json.Json

/**
 * Fixing F to the singleton type of the given Effects lets fx's path-dependent types (!, In,
 * Split) match between Reader, the handlers and callers.
 */
class Reading[F <: Effects & Singleton](using implementation: F):
  val fx: F = implementation
  import fx.{!, flatMap, map, pure}

  /**
   * A reader takes the path so far and the field shown to the answerer, and yields the value or
   * its problems inside effect row R.
   */
  type Rd[R[_], A] = (List[String], Schema.Field) => Either[Problems, A] ! R

  /**
   * Builds a field that carries only a name, a schema and the secret flag; the other options are
   * left as None.
   */
  private def anonymous(name: String, schema: Schema, secret: Boolean = false): Schema.Field =
    Schema.Field(name, schema, None, None, secret, None)

  private def problem[A](path: List[String], message: String): Either[Problems, A] =
    Left(List(Problem(path, message)))

  /**
   * The root field takes the last path segment as its name and the shape's erased schema.
   */
  def read[P, R[_]](shape: Shape[P], path: List[String] = Nil)(using in: fx.In[Fields, R]): Either[Problems, P] ! R =
    shape.fold[[A] =>> Rd[R, A]](using new Reader[R])(path, anonymous(path.lastOption.getOrElse(""), shape.erased))

  final class Reader[R[_]](using in: fx.In[Fields, R]) extends ShapeAlgebra[[A] =>> Rd[R, A]]:
    /**
     * Each helper performs one Fields operation with the identity continuation, so its result is
     * exactly what the handler answers.
     */
    private def get(path: List[String], shown: Schema.Field): Option[Json] ! R =
      fx.perform[Fields](Fields.Get(path, shown, j => j))
    private def retry(path: List[String], shown: Schema.Field, ps: Problems): Option[Json] ! R =
      fx.perform[Fields](Fields.Retry(path, shown, ps, j => j))
    private def has(path: List[String], shown: Schema.Field): Fields.Presence ! R =
      fx.perform[Fields](Fields.Has(path, shown, b => b))
    private def size(path: List[String], shown: Schema.Field): Option[Int] ! R =
      fx.perform[Fields](Fields.Size(path, shown, n => n))
    private def which(path: List[String], cases: List[String]): Option[String] ! R =
      fx.perform[Fields](Fields.Which(path, cases, c => c))

    def text(constraints: List[Constraint.OnText]): Rd[R, String] =
      leaf(Shape.Text(constraints))
    def integer(constraints: List[Constraint.OnNumber]): Rd[R, BigInt] =
      leaf(Shape.Integer(constraints))
    def number(constraints: List[Constraint.OnNumber]): Rd[R, BigDecimal] =
      leaf(Shape.Number(constraints))
    def bool: Rd[R, Boolean] = leaf(Shape.Bool)
    def date: Rd[R, Day] = leaf(Shape.Date)
    def choice[A](options: List[(String, A)]): Rd[R, A] = leaf(Shape.Choice(options))
    def loose(schema: Schema, defs: Map[String, Schema]): Rd[R, Json] = leaf(Shape.Loose(schema, defs))
    def any: Rd[R, Json] = leaf(Shape.AnyValue)

    /**
     * A leaf asks once with Get, then hands the answer to the decode-and-retry loop.
     */
    private def leaf[A](shape: Shape[A]): Rd[R, A] = { (path, shown) =>
      get(path, shown).flatMap { got => leafFrom(shape, path, shown, got) }
    }

    /**
     * attempt and again call each other. A missing value uses shape.absent or else fails as
     * "required". A decode failure sends its problems with Retry. A new answer is tried again, and
     * no answer returns the latest problems. The loop ends only when the handler answers None;
     * FromJson always does this, so it retries at most once.
     */
    private def leafFrom[A](shape: Shape[A], path: List[String], shown: Schema.Field,
                            got: Option[Json]): Either[Problems, A] ! R =
      def attempt(oj: Option[Json]): Either[Problems, A] ! R = oj match
        case None =>
          shape.absent match
            case Some(a) => pure(Right(a))
            case None => again(List(Problem(path, "required")))
        case Some(j) =>
          shape.decodeAt(j, path.reverse) match
            case Right(a) => pure(Right(a))
            case Left(ps) => again(ps)
      def again(ps: Problems): Either[Problems, A] ! R =
        retry(path, shown, ps).flatMap {
          case Some(j) => attempt(Some(j))
          case None => pure(Left(ps))
        }
      attempt(got)

    /**
     * The by-name reader is forced only when the result is applied, and again on each application.
     */
    def deferred[A](name: String)(of: => Rd[R, A]): Rd[R, A] = { (path, shown) =>
      of(path, shown)
    }

    /**
     * For a composite inner shape, the inner value is read first. A conversion failure then
     * becomes a single problem at this path, and it is not retried.
     */
    def mapped[A, B](self: Shape.Mapped[A, B])(of: Rd[R, A]): Rd[R, B] =
      if self.isLeaf then leaf(self) // we handle it with the decode-retry logic
      else { (path, shown) =>
        of(path, shown).flatMap {
          case Left(ps) => pure(Left(ps))
          case Right(a) => self.to(a) match
            case Right(b) => pure(Right(b))
            case Left(m)  => pure(Left(List(Problem(path, m))))
        }
      }

    /**
     * The composite case swaps in this shape's schema but keeps any label or doc already on the
     * shown field. So a record field's own label wins over the Described label.
     */
    def described[A](self: Shape.Described[A])(of: Rd[R, A]): Rd[R, A] =
      if self.isLeaf then leaf(self)
      else { (path, shown) =>
        of(path, shown.copy(schema = self.erased, label = shown.label.orElse(Some(self.label)),
          doc = shown.doc.orElse(self.doc)))
      }

    /**
     * Presence.Other does not count as absent, so the inner reader runs and reports the mismatch
     * itself. The schema is switched to the inner shape's.
     */
    def optional[A](self: Shape.Optional[A])(of: Rd[R, A]): Rd[R, Option[A]] =
      // an absent value reads as None; anything else is read with the inner schema
      (path, shown) => has(path, shown).flatMap {
        case Fields.Presence.Absent => pure(Right(None))
        case _ => of(path, shown.copy(schema = self.of.erased)).map(_.map(Some(_)))
      }

    /**
     * Every index from 0 to n-1 is read, even after a failure or a bounds miss, so all problems
     * are collected. Each item inherits the secret flag of the list. For example, with min 2 and n
     * = 1, item 0 is still read, and the result is Left with the bounds problem followed by any
     * item problems.
     */
    def many[A](self: Shape.Many[A])(of: Rd[R, A]): Rd[R, List[A]] = (path, shown) =>
      has(path, shown).flatMap {
        case Fields.Presence.Absent => pure(problem(path, "required"))
        case Fields.Presence.Other(kind) => pure(problem(path, s"expected a list, got $kind"))
        case Fields.Presence.Present => size(path, shown).flatMap {
          case None => pure(problem(path, "required"))
          case Some(n) =>
            val bounds: Problems =
              if n < self.min then List(Problem(path, s"at least ${self.min} items"))
              else if self.max.exists(_ < n) then List(Problem(path, s"at most ${self.max.get} items"))
              else Nil
            (0 until n).foldLeft(pure(Right(Vector.empty[A])): Either[Problems, Vector[A]] ! R) { (acc, i) =>
              acc.flatMap { sofar =>
                def combine(e: Either[Problems, A]): Either[Problems, Vector[A]] = (sofar, e) match
                  case (Right(as), Right(a)) => Right(as :+ a)
                  case (Left(ps), Right(_)) => Left(ps)
                  case (Right(_), Left(ps)) => Left(ps)
                  case (Left(ps), Left(qs)) => Left(ps ++ qs)
                of(path :+ i.toString, anonymous(i.toString, self.of.erased, secret = shown.secret)).map(combine)
              }
            }.map { e => (bounds, e) match
              case (Nil, Right(as)) => Right(as.toList)
              case (bs, Right(_)) => Left(bs)
              case (bs, Left(ps)) => Left(bs ++ ps)
            }
        }
      }

    /** A record's field, read with this reader. */
    private def field[A](f: Shape.Field[A]): Rd[R, A] = f.shape.fold[[X] =>> Rd[R, X]](using this)

    /**
     * Only a Left of exactly one "required" problem at this field's own path is replaced. A miss
     * at a deeper path, or one among several problems, passes through unchanged. With neither a
     * default nor an absent value, the same "required" problem is rebuilt.
     */
    private def orDefault[A](f: Shape.Field[A], at: List[String])(e: Either[Problems, A]): Either[Problems, A] =
      // a lone "required" miss at this field falls back to its default, else to the shape's absent value
      e match
        case Left(List(Problem(p, "required"))) if p == at => f.default.orElse(f.shape.absent).toRight(List(Problem(at, "required")))
        case other => other

    /**
     * Fields are combined with a Validated applicative, so problems from every field are
     * concatenated instead of stopping at the first failure.
     */
    def record[P](self: Shape.Record[P]): Rd[R, P] = (path, shown) =>
      has(path, shown).flatMap {
        case Fields.Presence.Absent => pure(problem(path, "required"))
        case Fields.Presence.Other(kind) => pure(problem(path, s"expected a record, got $kind"))
        case Fields.Presence.Present =>
          type Acc[T] = Validated[Problems, T] ! R
          // app runs the effect of f before that of a, so field requests are performed in
          // declaration order.
          val applicative = new Applicative[Acc] {
            def pure[A](a: A): Acc[A] = fx.pure(Validated.Valid(a))
            def app[A, B](f: Acc[A => B], a: Acc[A]): Acc[B] =
              fx.flatMap(f) { vf => fx.map(a)(va => Validated.applicative[Problems](using Monoid.list).app(vf, va)) }
          }
          val folded = self.fields.foldMap(new (Shape.Field ~> Acc) {
            def apply[A](f: Shape.Field[A]): Acc[A] =
              val at = path :+ f.name
              fx.map {
                if f.shape.isLeaf then
                  // a leaf field with a default: an absent answer takes the default,
                  // anything else is read as usual
                  f.default match
                    // With a default, an absent Get answer takes the default without any Retry. A
                    // present answer goes through the normal decode-and-retry loop.
                    case Some(d) => get(at, f.erased).flatMap {
                      case None => pure(Right(d))
                      case got => leafFrom(f.shape, at, f.erased, got)
                    }
                    // Without a default, field folds the leaf shape, which does its own Get.
                    case None => field(f)(at, f.erased)
                else
                  // a composite field (e.g. a nested record) is read in full;
                  // a "required" miss then falls back to the default
                  field(f)(at, f.erased).map(orDefault(f, at))
              }(Validated.fromEither)
          })(using applicative)
          folded.map(_.toEither)
      }

    /**
     * The case is chosen by Which. An unknown tag is reported at path :+ "type". A flat case is
     * read at the same path as the record, and any other case is read under "value" before being
     * injected.
     */
    def sum[A](self: Shape.OneOf[A]): Rd[R, A] = (path, shown) =>
      val names = self.cases.map(_.name)
      has(path, shown).flatMap {
        case Fields.Presence.Absent => pure(problem(path, "required"))
        case Fields.Presence.Other(kind) => pure(problem(path, s"expected a record with a 'type', got $kind"))
        case Fields.Presence.Present => which(path, names).flatMap {
          case None => pure(problem(path, s"a 'type' field naming one of ${names.mkString(", ")}"))
          case Some(t) => self.cases.find(_.name == t) match
            case None => pure(problem(path :+ "type", s"one of ${names.mkString(", ")}"))
            case Some(c) =>
              val at = if self.flat(c) then path else path :+ "value"
              c.shape.fold[[X] =>> Rd[R, X]](using this)(at, anonymous(c.name, c.shape.erased)).map(_.map(c.inject))
        }
      }
  end Reader

  /** Handles `Fields` from the nodes of `j` at each requested path; retries get no answer. */
  def fromJson(j: Json): FromJson = new FromJson(j)

  /**
   * Path segments select object keys. On an array, a segment is used only if it parses as an index
   * from 0 up to size minus one. Any other step, such as a key on a string or a bad index, gives
   * None.
   */
  final class FromJson(j: Json):
    private def at(path: List[String]): Option[Json] =
      path.foldLeft(Option(j)) { (x, s) =>
        x match
          case Some(o: Json.Obj) => o.get(s)
          case Some(a: Json.Arr) =>
            s.toIntOption.filter(i => i >= 0 && i < a.items.size).map(a.items)
          case _ => None
      }

    def apply[R[_], Rest[_], A](p: A ! R)(using sp: fx.Split[Fields, R, Rest]): A ! Rest =
      fx.handle(p, new okay.effects.TailClauses[Fields, A, A ! Rest]:
        def ret(a: A) = fx.pure(a)
        def answer[X](op: Fields[X]): X = op match
          case Fields.Get(path, _, k) => k(at(path))
          case Fields.Retry(_, _, _, k) => k(None)
          case Fields.Has(path, field, k) =>
            // a value of another kind than the schema expects is reported by its kind
            k(at(path) match
              case None        => Fields.Presence.Absent
              case Some(Json.Null) => Fields.Presence.Absent
              case Some(v) =>
                if compatible(field.schema, v) then Fields.Presence.Present
                else Fields.Presence.Other(Json.kind(v)))
          case Fields.Size(path, _, k) =>
            k(at(path) match
              case Some(Json.Arr(items)) => Some(items.size)
              case _                     => None)
          case Fields.Which(path, _, k) =>
            k(at(path).collect { case o: Json.Obj => o.get("type") }.flatten.collect { case Json.Str(t) => t })
      )
    /**
     * Only record, one-of and list schemas are checked against the Json kind, and Described is
     * unwrapped first. For example, a Many schema met by a Json.Obj gives Presence.Other with the
     * object's kind.
     */
    private def compatible(shape: Schema, v: Json): Boolean = shape match
      case Schema.Record(_) | Schema.OneOf(_) => v.isInstanceOf[Json.Obj]
      case Schema.Many(_, _, _)               => v.isInstanceOf[Json.Arr]
      case Schema.Described(of, _, _)         => compatible(of, v)
      case _                                  => true // any other schema accepts any value

  /** Handles `Fields` by answering each request from the next item of `answers`, where
    * `null` stands for "absent". */
  def answering(answers: List[Json]): Answering = new Answering(answers)

  /**
   * The state cell holds the answers not yet used. Every operation takes exactly one item whatever
   * its path, so the answers must be in the exact order of the requests. Once the list runs out,
   * Get and Retry give None, Has gives Absent, and Size and Which give None.
   */
  final class Answering(answers: List[Json]):
    def apply[R[_], Rest[_], A](p: A ! R)(using sp: fx.Split[Fields, R, Rest]): A ! Rest =
      fx.handle(p, answers, new okay.effects.StatefulTailClauses[Fields, List[Json], A, A ! Rest]:
        def ret(s: List[Json], a: A) = fx.pure(a)
        private def next(cell: Cell[List[Json]]): Option[Json] = cell.get match
          case j :: rest =>
            cell.set(rest)
            Some(j)
          case Nil => None
        def answer[X](cell: Cell[List[Json]], op: Fields[X]): X = op match
          case Fields.Get(_, _, k) => k(next(cell) match
            case Some(Json.Null) => None
            case other           => other)
          case Fields.Retry(_, _, _, k) => k(next(cell) match
            case Some(Json.Null) => None
            case other           => other)
          case Fields.Has(_, _, k) => next(cell) match
            case Some(Json.Bool(false)) | Some(Json.Null) | None => k(Fields.Presence.Absent)
            case Some(_)                                         => k(Fields.Presence.Present)
          case Fields.Size(_, _, k) => k(next(cell).collect { case Json.Num(n) => n.toInt })
          case Fields.Which(_, _, k) => k(next(cell).collect { case Json.Str(t) => t })
      )

end Reading

/**
 * apply captures the given Effects and uses its singleton type as Reading's F.
 */
object Reading:

  def apply()(using fx: Effects): Reading[fx.type] = new Reading[fx.type](using fx)
