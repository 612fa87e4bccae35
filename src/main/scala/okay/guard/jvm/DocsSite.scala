/*
 * Builds a static HTML site from Markdown pages. It lists the `.md` files in `docs` and orders
 * them. For each page, it inlines example files and takes the first level-1 heading as the title.
 * It builds a navigation bar linking every page, fills the template's placeholders, and writes
 * `name.html` into `out`.
 */
package okay.guard.jvm

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import scala.jdk.CollectionConverters.*
import scala.util.Try
import okay.guard.Markdown

/** It makes the site: one wrapped HTML page per documentation page. */
object DocsSite {

  /** The reading order; anything else sorts after, alphabetically. */
  val order = List("start", "policy", "journal", "machine", "about")

  /** Reads the pages from `docs`, the files they pull in from `examples`, wraps
    * each in `template` and writes it to `out`. */
  def main(args: Array[String]): Unit = {
    def read(p: Path): String = new String(Files.readAllBytes(p), StandardCharsets.UTF_8)

    // Exactly four arguments are expected; any other count fails with a MatchError.
    args.map(Paths.get(_)) match {
      case Array(docs, examples, template, out) =>
        val pages = Files
          .list(docs)
          .iterator()
          .asScala
          .map(_.getFileName.toString)
          .filter(_.endsWith(".md"))
          .toList
          .map(_.stripSuffix(".md"))
          .sortBy { n =>
            // Pages named in `order` sort by their position; others get 99, so "faq" becomes (99,
            // "faq") and lands after "about", then alphabetically.
            val i = order.indexOf(n)
            (if (-1 == i) 99 else i, n)
          }
        val wrap = read(template)
        Files.createDirectories(out)
        pages.foreach { name =>
          val blocks = Markdown.withFiles(
            Markdown.parse(read(docs.resolve(s"$name.md"))),
            f => Try(read(examples.resolve(f))).toOption
          )
          val title =
            blocks
              .collectFirst { case Markdown.Block.Heading(1, in, _) => Markdown.plain(in) }
              .getOrElse(name)
          val nav = pages
            .map { p =>
              // Every page is re-read for each page built; a page with no level-1 heading, or one
              // that fails to read, shows its file name.
              val t = Try(
                Markdown
                  .parse(read(docs.resolve(s"$p.md")))
                  .collectFirst { case Markdown.Block.Heading(1, in, _) => Markdown.plain(in) }
              ).toOption.flatten.getOrElse(p)
              // Marks the link to the page being written with class "here".
              s"""<a href="$p.html"${if (p == name) " class=\"here\"" else ""}>$t</a>"""
            }
            .mkString
          Files.write(
            out.resolve(s"$name.html"),
            wrap
              .replace("{{title}}", title)
              .replace("{{nav}}", nav)
              .replace("{{body}}", Markdown.html(blocks))
              .getBytes(StandardCharsets.UTF_8)
          )
        }
    }
  }
}
