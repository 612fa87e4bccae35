/*
 * Converts a small Markdown subset into a tree of block and inline nodes, then renders that tree
 * to HTML. parse walks the text line by line with a shared index, picks one block kind from each
 * leading line, and hands inline text to spans. html and spansHtml turn the nodes into tags,
 * escaping text through esc and rewriting links through href. withFiles can run between parsing
 * and rendering to fill empty code blocks tagged file= from a caller-supplied reader.
 */
package okay.guard

object Markdown:

  enum Inline:
    case Txt(s: String)
    case Code(s: String)
    case Strong(in: List[Inline])
    case Em(in: List[Inline])
    case Link(in: List[Inline], url: String)

  enum Block:
    case Heading(level: Int, in: List[Inline], id: String)
    case Para(in: List[Inline])
    case Code(lang: String, text: String)
    case Items(ordered: Boolean, items: List[List[Inline]])
    case Table(head: List[List[Inline]], rows: List[List[List[Inline]]])
    case Quote(in: List[Inline])
    case Rule

  def anchor(s: String): String =
    // Every character that is not a letter or digit becomes a dash, then dash runs collapse and
    // edge dashes vanish: "Hello, World!" gives "hello-world".
    s.toLowerCase.map(c => if c.isLetterOrDigit then c else '-').split("-+").filter(_.nonEmpty).mkString("-")

  def plain(in: List[Inline]): String = in.map {
    case Inline.Txt(s)     => s
    case Inline.Code(s)    => s
    case Inline.Strong(i)  => plain(i)
    case Inline.Em(i)      => plain(i)
    case Inline.Link(i, _) => plain(i)
  }.mkString

  def parse(text: String): List[Block] =
    // CRLF is normalised first, and the -1 limit keeps trailing empty lines.
    val lines = text.replace("\r\n", "\n").split("\n", -1).toVector
    val out = List.newBuilder[Block]
    var i = 0
    def blank(l: String) = l.trim.isEmpty
    def item(l: String): Option[(Boolean, String)] =
      // Yields whether the marker is numbered plus the text after it: "12. foo" gives (true,
      // "foo") and "- x" gives (false, "x").
      raw"^\s*([-*]|\d+\.)\s+(.*)$$".r.findFirstMatchIn(l).map { m =>
        (m.group(1).last == '.', m.group(2))
      }
    // Lines that would start another block end a running paragraph.
    def special(l: String) = l.startsWith("#") || l.startsWith("```") || l.startsWith(">") || l.startsWith("|") ||
      item(l).nonEmpty || l.trim.matches("-{3,}|\\*{3,}")
    // Outer pipes are stripped and the -1 limit keeps empty cells, so "| a | | b |" gives three
    // cells.
    def cells(r: String) = r.trim.stripPrefix("|").stripSuffix("|").split("\\|", -1).toList.map(c => spans(c.trim))
    while i < lines.length do
      val l = lines(i)
      if blank(l) then i += 1
      else if l.startsWith("```") then
        val lang = l.drop(3).trim
        // The body runs up to the next fence line; the step skips both fences, and with no closing
        // fence it passes the end and stops the loop.
        val body = lines.drop(i + 1).takeWhile(!_.startsWith("```"))
        out += Block.Code(lang, body.mkString("\n"))
        i += body.length + 2
      else if raw"^#{1,6} ".r.findFirstIn(l).nonEmpty then
        // The regex guarantees one to six hashes and a space, so "## Setup" gives level 2 and id
        // "setup".
        val level = l.takeWhile(_ == '#').length
        val words = l.drop(level).trim
        out += Block.Heading(level, spans(words), anchor(words))
        i += 1
      else if l.trim.matches("-{3,}|\\*{3,}") then
        out += Block.Rule
        i += 1
      else if l.startsWith(">") then
        val body = lines.drop(i).takeWhile(_.startsWith(">"))
        // Consecutive quote lines lose one '>' each and are joined with spaces into a single note.
        out += Block.Quote(spans(body.map(_.drop(1).trim).mkString(" ")))
        i += body.length
      else if l.startsWith("|") then
        val body = lines.drop(i).takeWhile(_.startsWith("|"))
        // Alignment rows such as "|---|:-:|" are dropped; the first remaining row is the header.
        val rows = body.filterNot(_.matches("^\\|[\\s:|-]+\\|?$"))
        out += Block.Table(rows.headOption.map(cells).getOrElse(Nil), rows.drop(1).toList.map(cells))
        i += body.length
      else if item(l).nonEmpty then
        // Only the first item decides ordered or unordered.
        val ordered = item(l).get._1
        val items = List.newBuilder[String]
        var cur = item(l).get._2
        i += 1
        // A non-indented item line starts a new item; a line indented two spaces is appended to
        // the current one, so "- a", "  more", "- b" gives "a more" and "b". A blank or any other
        // line ends the list.
        while i < lines.length && !blank(lines(i)) &&
              (item(lines(i)).nonEmpty && !lines(i).startsWith("  ") || lines(i).startsWith("  ")) do
          if item(lines(i)).nonEmpty && !lines(i).startsWith("  ") then
            items += cur
            cur = item(lines(i)).get._2
          else cur += " " + lines(i).trim
          i += 1
        items += cur
        out += Block.Items(ordered, items.result().map(spans))
      else
        val body = lines.drop(i).takeWhile(x => !blank(x) && !special(x))
        // A line that looks special but no branch above took, such as "#x", would give an empty
        // body, so it is taken alone to keep the index moving.
        val para = (if body.isEmpty then Vector(l) else body)
        out += Block.Para(spans(para.map(_.trim).mkString(" ")))
        i += para.length
    out.result()

  def spans(s: String): List[Inline] =
    val out = List.newBuilder[Inline]
    val buf = new StringBuilder
    def flush() = if buf.nonEmpty then { out += Inline.Txt(buf.toString); buf.clear() }
    var i = 0
    while i < s.length do
      val c = s.charAt(i)
      // At each position code, strong, emphasis and link are tried in order; a marker without its
      // closing partner stays literal text. Code content is not scanned further.
      if c == '`' && s.indexOf('`', i + 1) > i then
        val j = s.indexOf('`', i + 1); flush(); out += Inline.Code(s.substring(i + 1, j)); i = j + 1
      else if s.startsWith("**", i) && s.indexOf("**", i + 2) > i then
        val j = s.indexOf("**", i + 2); flush()
        out += Inline.Strong(spans(s.substring(i + 2, j))); i = j + 2
      else if c == '*' && i + 1 < s.length && s.charAt(i + 1) != ' ' && s.indexOf('*', i + 1) > i + 1 then
        val j = s.indexOf('*', i + 1); flush()
        out += Inline.Em(spans(s.substring(i + 1, j))); i = j + 1
      else if c == '[' && s.indexOf("](", i) > i && s.indexOf(')', s.indexOf("](", i)) > 0 then
        val mid = s.indexOf("](", i); val end = s.indexOf(')', mid); flush()
        out += Inline.Link(spans(s.substring(i + 1, mid)), s.substring(mid + 2, end)); i = end + 1
      else
        buf += c; i += 1
    flush()
    out.result()

  /**
   * '&' is replaced first so the entities added after it are not escaped again.
   */
  private def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  def href(url: String): String =
    // Only lowercase, digit and dash names ending in .md are rewritten, keeping any fragment:
    // "guide.md#a" becomes "guide.html#a".
    raw"^([a-z0-9-]+)\.md(#.*)?$$".r.findFirstMatchIn(url).fold(url)(m => m.group(1) + ".html" + Option(m.group(2)).getOrElse(""))

  def spansHtml(in: List[Inline]): String = in.map {
    case Inline.Txt(s)     => esc(s)
    case Inline.Code(s)    => s"<code>${esc(s)}</code>"
    case Inline.Strong(i)  => s"<b>${spansHtml(i)}</b>"
    case Inline.Em(i)      => s"<i>${spansHtml(i)}</i>"
    case Inline.Link(i, u) => s"""<a href="${esc(href(u))}">${spansHtml(i)}</a>"""
  }.mkString

  def html(blocks: List[Block]): String = blocks.map {
    case Block.Heading(l, in, id) => s"""<h$l id="$id">${spansHtml(in)}</h$l>"""
    case Block.Para(in)           => s"<p>${spansHtml(in)}</p>"
    case Block.Code(lang, t) =>
      // A file=path token in the info string is shown as a label before the code.
      val file = raw"file=(\S+)".r.findFirstMatchIn(lang).map(m => s"""<span class="file">${esc(m.group(1))}</span>""")
      s"<pre>${file.getOrElse("")}${esc(t)}</pre>"
    case Block.Items(o, items) =>
      val tag = if o then "ol" else "ul"
      s"""<$tag class="points">${items.map(i => s"<li>${spansHtml(i)}</li>").mkString}</$tag>"""
    case Block.Table(h, rows) =>
      // The header row is left out when the table has no rows.
      val head = if h.isEmpty then "" else h.map(c => s"<th>${spansHtml(c)}</th>").mkString("<tr>", "", "</tr>")
      s"""<table class="ref">$head${rows.map(r => r.map(c => s"<td>${spansHtml(c)}</td>").mkString("<tr>", "", "</tr>")).mkString}</table>"""
    case Block.Quote(in)          => s"""<p class="note">${spansHtml(in)}</p>"""
    case Block.Rule               => "<hr>"
  }.mkString("\n")

  /**Fills empty code blocks tagged `file=path` with the text `read` returns for that path.*/
  def withFiles(blocks: List[Block], read: String => Option[String]): List[Block] = blocks.map {
    // Only code blocks with blank bodies are filled; without a file= token or when read gives None
    // the block is kept, and one trailing newline is removed from the read text.
    case Block.Code(lang, t) if t.trim.isEmpty =>
      raw"file=(\S+)".r.findFirstMatchIn(lang).flatMap(m => read(m.group(1)))
        .fold[Block](Block.Code(lang, t))(f => Block.Code(lang, f.stripSuffix("\n")))
    case b => b
  }
