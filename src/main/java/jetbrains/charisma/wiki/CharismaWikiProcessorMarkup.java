/*
 * Renders wiki markup in two passes. blocks() finds the block macros and passes the text between
 * them to lines(), which groups lines into headers, rules, tables, lists, quotes, stack traces and
 * paragraphs. The text of each of these goes through inline() for monospace, links, colors,
 * titles, quote emphasis and bold, underline or strike. Quotes and cut blocks call blocks() again,
 * so constructs can nest. The plain flag, set in the constructor, makes every emitter write text
 * instead of tags. noJs and expandStacktraces are stored in fields by process() before rendering
 * starts and are read during the walk.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * The YouTrack wiki markup (see CharismaWikiProcessor.getHelp()) rendered to HTML, or to plain text by the subclass
 * CharismaWikiProcessorRemoveMarkup. References into the tracker (issue ids, [file:..], !image!, @login, [query:..])
 * are left as they are, for IssueLinkProcessor that runs next.
 * Parameters read: "noJs" (no collapsible blocks), "expandStacktraces".
 */
public class CharismaWikiProcessorMarkup implements IWikiProcessor {
  /**
   * IssueLinkProcessorMarkup checks for this exact prefix so it does not wrap the output a second
   * time.
   */
  static final String WIKI_DIV = "<div class=\"wiki text\">";

  // block macros: {code ...}, {cut ...}, {noformat}, {html}, {quote}, ``` fences
  private static final Pattern MACRO = Pattern.compile("\\{(code|cut)([ :][^}\\n]*)?\\}|\\{(noformat|html|quote)\\}|(?m)^```([\\w+#.-]*)[ \\t]*\\n");
  /**
   * A fence is closed by a line holding only ``` plus optional spaces or tabs.
   */
  private static final Pattern FENCE_END = Pattern.compile("(?m)^```[ \\t]*$");
  /**
   * Matches both an opening "{cut title}" and a closing "{cut}"; group 1 is null only for a
   * closing tag, and cutEnd uses this to track nesting.
   */
  private static final Pattern CUT = Pattern.compile("\\{cut([ :][^}\\n]*)?\\}");
  /**
   * The backreference requires the same run of "=" on both sides. For example, "==Intro==" is
   * level 2 with the text "Intro", while "==Intro=" is not a header.
   */
  private static final Pattern HEADER = Pattern.compile("(={1,6})(.+?)\\1\\s*");
  private static final Pattern RULE = Pattern.compile("-{4,}\\s*");
  /**
   * Group 1 is the marker run and sets the nesting. For example, "*# step" has the markers "*#",
   * meaning a numbered list inside a bullet list.
   */
  private static final Pattern LIST_ITEM = Pattern.compile("([*#-]+)\\s+(.*)");
  /**
   * A line counts as a stack trace start only if it is a dotted qualified name, optionally
   * prefixed by "Caused by: " or an "Exception in thread" header, and optionally followed by a
   * colon and a message.
   */
  private static final Pattern EXCEPTION = Pattern.compile("\\s*(?:Caused by: |Exception in thread \"[^\"]*\" )?[a-zA-Z_$][\\w$]*(?:\\.[\\w$]+)+(?::.*)?");
  /**
   * Lines that continue a trace: "at x.Y.z(...)" frames, "... N more", and "Caused by:" or
   * "Suppressed:" lines.
   */
  private static final Pattern FRAME = Pattern.compile("\\s+at \\S+\\(.*\\)\\s*|\\s*\\.\\.\\. \\d+ more\\s*|\\s*(?:Caused by|Suppressed): .*");

  /**
   * DOTALL lets {monospace} and {{..}} span lines; the single-backtick form stops at a newline.
   */
  private static final Pattern MONOSPACE = Pattern.compile("\\{monospace\\}(.*?)\\{monospace\\}|\\{\\{(.+?)\\}\\}|``(.+?)``|`([^`\\n]+)`", Pattern.DOTALL);
  /**
   * These references are matched only so they are copied through unchanged.
   * IssueLinkProcessorMarkup resolves them later, and this keeps the link and wrap rules from
   * consuming them.
   */
  private static final Pattern REFERENCE = Pattern.compile("\\[(?:file|query):[^\\]\\n]+\\]|" + IssueLinkProcessorMarkup.IMAGE);
  /**
   * Groups: 1 and 2 are "[url label]", 3 and 4 are "[label|url]", 5 is "<url>", and 6 is
   * "<email>".
   */
  private static final Pattern LINK = Pattern.compile("\\[((?:https?|ftp)://[^\\s\\]|]+|mailto:[^\\s\\]|]+)(?:\\s+([^\\]\\n]+))?\\]|\\[([^\\]|\\n]+)\\|((?:https?|ftp)://[^\\s\\]]+|mailto:[^\\s\\]]+)\\]|<((?:https?|ftp)://[^\\s>]+)>|<([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)>");
  private static final Pattern URL = Pattern.compile("(?:https?|ftp)://[^\\s<>\\[\\]\"']*[^\\s<>\\[\\]\"'.,;:!?)]");
  /**
   * The color is limited to a hex code or letters, so only those characters reach the style
   * attribute.
   */
  private static final Pattern COLOR = Pattern.compile("\\{color:(#[0-9a-fA-F]{3,6}|[a-zA-Z]+)\\}(.*?)\\{color\\}", Pattern.DOTALL);
  private static final Pattern TITLE = Pattern.compile("~~([^|\\n~]+)\\|([^\\n~]+?)~~");
  /**
   * The five-quote form is tried first, so '''''x''''' becomes bold italic rather than bold around
   * '' marks.
   */
  private static final Pattern QUOTES = Pattern.compile("'''''([^\\n]+?)'''''|'''([^\\n]+?)'''|''([^\\n]+?)''");
  // *bold*, +underline+, --strike--: opened before a non-blank, closed after one, not inside a word
  private static final Pattern WRAP = Pattern.compile("\\*(?=[^\\s*])([^*\\n]*?[^\\s*])\\*(?![\\w*])|\\+(?=[^\\s+])([^+\\n]*?[^\\s+])\\+(?![\\w+])|--(?=[^\\s-])([^\\n]*?[^\\s-])--(?![\\w-])");
  /**
   * Indexed by the WRAP group that matched, minus one: group 1 is strong, group 2 is u, group 3 is
   * del.
   */
  private static final String[] WRAP_TAGS = {"strong", "u", "del"};

  protected final String text;
  protected final boolean plain;
  private boolean wrapWithDiv;
  private boolean noJs;
  private boolean expandStacktraces;

  /**
   * create() gives the HTML renderer; the plain renderer passes true.
   */
  protected CharismaWikiProcessorMarkup(String text, boolean plain) {
    this.text = text;
    this.plain = plain;
  }

  public static CharismaWikiProcessorMarkup create(String text) {
    return new CharismaWikiProcessorMarkup(text, false);
  }

  public void setWrapWithDiv(boolean wrapWithDiv) {
    this.wrapWithDiv = wrapWithDiv;
  }

  /**
   * parameters must not be null. A null text renders as empty.
   */
  public String process(Map<String, Object> parameters) {
    noJs = Boolean.TRUE.equals(parameters.get("noJs"));
    expandStacktraces = Boolean.TRUE.equals(parameters.get("expandStacktraces"));
    StringBuilder out = new StringBuilder();
    blocks(text == null ? "" : text, out);
    // Every plain block ends in blank lines, so the trailing newlines are cut only in plain mode.
    String result = plain ? out.toString().replaceAll("\\n+$", "") : out.toString();
    return wrapWithDiv && !(plain) ? WIKI_DIV + result + "</div>" : result;
  }

  // Block macros, then the line constructs of the text between them
  private void blocks(String src, StringBuilder out) {
    // pos marks the start of text not yet emitted and search marks where the next macro lookup
    // begins. They differ after an unclosed macro, whose text stays pending and is rendered as
    // ordinary lines.
    int pos = 0;
    int search = 0;
    Matcher m = MACRO.matcher(src);
    while (search < src.length() && m.find(search)) {
      // A fence matches neither group 1 nor group 3, so it gets the name "```".
      String name = m.group(1) != null ? m.group(1) : (m.group(3) != null ? m.group(3) : "```");
      int contentStart = m.end();
      int end;
      int next;
      if (name.equals("```")) {
        Matcher f = FENCE_END.matcher(src);
        end = f.find(contentStart) ? f.start() : -1;
        next = end < 0 ? -1 : f.end();
      } else if (name.equals("cut")) {
        end = cutEnd(src, contentStart);
        // Skips the "{cut}" closing tag. If no closing tag was found, end is -1 and the check
        // below discards next.
        next = end + "{cut}".length();
      } else {
        end = src.indexOf("{" + name + "}", contentStart);
        // Skips "{name}". For example, for quote, 5 + 2 = 7 characters.
        next = end + name.length() + 2;
      }
      if (end < 0) {
        // not closed: plain text
        search = m.end();
        continue;
      }
      // Text between the previous macro and this one is rendered line by line first, which keeps
      // the output in source order.
      lines(src.substring(pos, m.start()), out);
      // Drops one blank line after the opening tag and one before the closing tag.
      String content = trimNewLines(src.substring(contentStart, end));
      if (name.equals("code") || name.equals("```")) {
        // Parameters come from group 2 for "{code:java}" and from group 4 for "```java".
        code(name.equals("code") ? m.group(2) : m.group(4), content, out);
      } else if (name.equals("noformat")) {
        verbatimBlock("<pre class=\"wiki-noformat\">", content, "</pre>", out);
      } else if (name.equals("html")) {
        html(content, out);
      } else if (name.equals("quote")) {
        quote(content, out);
      } else {
        // A cut with no title is shown under "...".
        collapsible("wiki-cut", m.group(2) == null || m.group(2).trim().length() == 0 ? "..." : m.group(2).trim(), content.trim(), null, false, out);
      }
      pos = next;
      search = next;
    }
    lines(src.substring(Math.min(pos, src.length())), out);
  }

  /**
   * Counts depth from 1 after the opening tag. For example, in "{cut b}y{cut}z{cut}", {cut b}
   * raises it to 2, then the two closing tags take it to 1 and then to 0, so the last {cut} closes
   * the block. The result is -1 if depth never reaches 0.
   */
  private static int cutEnd(String src, int from) {
    int depth = 1;
    Matcher m = CUT.matcher(src);
    while (m.find(from)) {
      depth += (m.group(1) == null ? -1 : 1);
      if (depth == 0) {
        return m.start();
      }
      from = m.end();
    }
    return -1;
  }

  private void code(String params, String content, StringBuilder out) {
    String lang = null;
    String title = null;
    if (params != null) {
      // For example, ":java|title=Main" loses its leading colon and splits into "java" (a bare
      // value, so the language) and "title=Main"; "lang=x" also sets the language, and other keys
      // are ignored.
      for (String param : params.trim().replaceFirst("^:", "").split("\\|")) {
        String[] pair = param.split("=", 2);
        if (pair.length == 1 && pair[0].trim().length() > 0) {
          lang = pair[0].trim();
        } else if (pair.length == 2 && pair[0].trim().equals("lang")) {
          lang = pair[1].trim();
        } else if (pair.length == 2 && pair[0].trim().equals("title")) {
          title = pair[1].trim();
        }
      }
    }
    if (plain) {
      out.append(title == null ? "" : title + "\n").append(content).append("\n\n");
      return;
    }
    if (title != null) {
      out.append("<div class=\"wikicode-title\">").append(escape(title)).append("</div>\n");
    }
    // The language class is added only when a language was given, and it is escaped because it
    // comes from user text.
    verbatimBlock("<pre class=\"wikicode\"><code" + (lang == null || lang.length() == 0 ? "" : " class=\"language-" + escape(lang) + "\"") + ">", content, "</code></pre>", out);
  }

  /**
   * Content is escaped and not parsed for markup, so it shows exactly as typed.
   */
  private void verbatimBlock(String open, String content, String close, StringBuilder out) {
    if (plain) {
      out.append(content).append("\n\n");
    } else {
      out.append(open).append(escape(content)).append(close).append("\n");
    }
  }

  private void html(String content, StringBuilder out) {
    if (plain) {
      // Plain text drops script and style elements along with their content, then all other tags,
      // then decodes the common entities.
      out.append(unescape(content.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "").replaceAll("<[^>]*>", ""))).append("\n\n");
    } else {
      // the HTML as written, with only the elements and attributes that run no script
      out.append(Jsoup.clean(content, "", Safelist.relaxed().addAttributes(":all", "style"), new Document.OutputSettings().prettyPrint(false))).append("\n");
    }
  }

  /**
   * Quoted content goes back through blocks(), so macros, lists and nested quotes work inside it.
   */
  private void quote(String content, StringBuilder out) {
    if (!(plain)) {
      out.append("<blockquote>\n");
    }
    blocks(content, out);
    if (!(plain)) {
      out.append("</blockquote>\n");
    }
  }

  // {cut} blocks (content: wiki) and stack traces (verbatim): collapsed under their title unless open;
  // shown whole under noJs
  private void collapsible(String cssClass, String title, String content, String verbatim, boolean open, StringBuilder out) {
    // Under noJs a div with a title div replaces details and summary, so the content is always
    // shown.
    if (!(plain)) {
      out.append(noJs ? "<div class=\"" + cssClass + "\"><div class=\"" + cssClass + "-title\">" : "<details class=\"" + cssClass + "\"" + (open ? " open" : "") + "><summary>");
    }
    // A stack trace title is the exception line, escaped as is; a cut title is rendered as inline
    // markup.
    if (verbatim != null) {
      out.append(plain ? title : escape(title));
    } else {
      inline(title, out);
    }
    out.append(plain ? "\n" : (noJs ? "</div>\n" : "</summary>\n"));
    if (verbatim != null) {
      verbatimBlock("<pre class=\"" + cssClass + "-trace\">", verbatim, "</pre>", out);
    } else {
      blocks(content, out);
    }
    if (!(plain)) {
      out.append(noJs ? "</div>\n" : "</details>\n");
    }
  }

  // Line constructs: headers, rules, tables, lists, > quotes, stack traces, paragraphs
  private void lines(String src, StringBuilder out) {
    if (src.length() == 0) {
      return;
    }
    // The -1 limit keeps trailing empty strings, so a final blank line still closes the paragraph.
    String[] lines = src.split("\n", -1);
    List<String> paragraph = new ArrayList<String>();
    int i = 0;
    while (i < lines.length) {
      String line = lines[i];
      Matcher header = HEADER.matcher(line);
      // end is the index after the lines the current construct uses; each branch moves it forward,
      // and i jumps to it at the end of the loop.
      int end = i + 1;
      if (line.trim().length() == 0) {
        paragraph(paragraph, out);
      } else if (header.matches()) {
        paragraph(paragraph, out);
        int level = header.group(1).length();
        out.append(plain ? "" : "<h" + level + ">");
        inline(header.group(2).trim(), out);
        out.append(plain ? "\n\n" : "</h" + level + ">\n");
      } else if (RULE.matcher(line).matches()) {
        paragraph(paragraph, out);
        out.append(plain ? "" : "<hr/>\n");
      } else if (line.startsWith("|")) {
        paragraph(paragraph, out);
        while (end < lines.length && lines[end].startsWith("|")) {
          end++;
        }
        table(lines, i, end, out);
      } else if (LIST_ITEM.matcher(line).matches()) {
        paragraph(paragraph, out);
        while (end < lines.length && LIST_ITEM.matcher(lines[end]).matches()) {
          end++;
        }
        list(lines, i, end, out);
      } else if (line.startsWith(">")) {
        paragraph(paragraph, out);
        StringBuilder quoted = new StringBuilder(line.substring(line.startsWith("> ") ? 2 : 1));
        while (end < lines.length && lines[end].startsWith(">")) {
          quoted.append("\n").append(lines[end].substring(lines[end].startsWith("> ") ? 2 : 1));
          end++;
        }
        quote(quoted.toString(), out);
      } else if (EXCEPTION.matcher(line).matches() && end < lines.length && FRAME.matcher(lines[end]).matches()) {
        paragraph(paragraph, out);
        StringBuilder trace = new StringBuilder();
        // The trace also takes further exception lines, such as nested causes, when each is
        // directly followed by a frame.
        while (end < lines.length && (FRAME.matcher(lines[end]).matches() || EXCEPTION.matcher(lines[end]).matches() && end + 1 < lines.length && FRAME.matcher(lines[end + 1]).matches())) {
          trace.append(trace.length() == 0 ? "" : "\n").append(lines[end]);
          end++;
        }
        collapsible("wiki-exception", line.trim(), null, trace.toString(), expandStacktraces, out);
      } else {
        // Any line no other branch matches joins the open paragraph, which ends at a blank line or
        // another construct.
        paragraph.add(line);
      }
      i = end;
    }
    paragraph(paragraph, out);
  }

  private void paragraph(List<String> lines, StringBuilder out) {
    if (lines.isEmpty()) {
      return;
    }
    // Lines are joined with newlines, and inline() turns each one into a <br/>.
    out.append(plain ? "" : "<p>");
    inline(String.join("\n", lines), out);
    out.append(plain ? "\n\n" : "</p>\n");
    // The list is cleared so the caller can keep collecting into the same instance.
    lines.clear();
  }

  // ||head||head|| and |cell|cell| rows; a | inside [..] belongs to a link
  private void table(String[] lines, int from, int to, StringBuilder out) {
    out.append(plain ? "" : "<table class=\"wiki-table\">\n");
    for (int i = from; i < to; i++) {
      String row = lines[i].trim();
      out.append(plain ? "" : "<tr>");
      int pos = 0;
      boolean first = true;
      while (pos < row.length()) {
        // Each cell starts with its own "|" or "||", so headers and data cells can mix in one row.
        boolean head = row.startsWith("||", pos);
        pos += (head ? 2 : 1);
        int end = pos;
        int brackets = 0;
        while (end < row.length() && (row.charAt(end) != '|' || brackets > 0)) {
          brackets += (row.charAt(end) == '[' ? 1 : (row.charAt(end) == ']' && brackets > 0 ? -1 : 0));
          end++;
        }
        // A trailing "|" with nothing after it ends the row, so "|a|b|" has two cells.
        if (end == row.length() && row.substring(pos).trim().length() == 0) {
          break;
        }
        out.append(plain ? (first ? "" : "\t") : (head ? "<th>" : "<td>"));
        inline(row.substring(pos, end).trim(), out);
        out.append(plain ? "" : (head ? "</th>" : "</td>"));
        first = false;
        pos = end;
      }
      out.append(plain ? "\n" : "</tr>\n");
    }
    out.append(plain ? "\n" : "</table>\n");
  }

  // * bullets, # numbers, - dashes; a longer marker nests a list in the previous item
  private void list(String[] lines, int from, int to, StringBuilder out) {
    // Holds the marker of each open list, outermost first. For example, "* a", "** b", "* c" opens
    // ul and li a, then a nested ul inside a with li b, then closes that inner list and item a
    // before li c.
    StringBuilder open = new StringBuilder();
    for (int i = from; i < to; i++) {
      Matcher item = LIST_ITEM.matcher(lines[i]);
      // The caller only passes matching lines; the call is still needed to fill the groups.
      item.matches();
      String markers = item.group(1);
      int common = 0;
      // The common prefix with the open lists is kept. Changing "*" to "#" at the same depth
      // closes the ul and opens an ol.
      while (common < open.length() && common < markers.length() && open.charAt(common) == markers.charAt(common)) {
        common++;
      }
      while (open.length() > common) {
        closeList(open, out);
      }
      // At the same depth, the previous item is closed before the new one opens; a deeper item
      // stays inside it.
      if (open.length() == markers.length() && !(plain)) {
        out.append("</li>\n");
      }
      while (open.length() < markers.length()) {
        char type = markers.charAt(open.length());
        out.append(plain ? "" : (type == '#' ? "<ol>\n" : (type == '-' ? "<ul class=\"wiki-dash\">\n" : "<ul>\n")));
        open.append(type);
      }
      out.append(plain ? "" : "<li>");
      inline(item.group(2), out);
      out.append(plain ? "\n" : "");
    }
    while (open.length() > 0) {
      closeList(open, out);
    }
    out.append(plain ? "\n" : "");
  }

  private void closeList(StringBuilder open, StringBuilder out) {
    if (!(plain)) {
      // Closes the last open item and then its list, whose type comes from the last marker.
      out.append("</li>\n").append(open.charAt(open.length() - 1) == '#' ? "</ol>\n" : "</ul>\n");
    }
    open.setLength(open.length() - 1);
  }

  // Inline constructs of one paragraph, header, cell or item
  private void inline(String s, StringBuilder out) {
    // A character that starts no construct is emitted alone, escaped, with a newline becoming
    // <br/>.
    int i = 0;
    while (i < s.length()) {
      int next = inlineAt(s, i, out);
      if (next > i) {
        i = next;
      } else {
        char c = s.charAt(i);
        out.append(c == '\n' ? (plain ? "\n" : "<br/>\n") : (plain ? String.valueOf(c) : escape(String.valueOf(c))));
        i++;
      }
    }
  }

  // Renders the construct starting at i, returns the position after it, or -1
  private int inlineAt(String s, int i, StringBuilder out) {
    // The checks run in order. Monospace content is taken first and not parsed, and references are
    // checked before links, so "[file:x]" is never read as a link.
    char c = s.charAt(i);
    // The start of the string counts as a space, so a construct can open there.
    char before = (i == 0 ? ' ' : s.charAt(i - 1));
    Matcher m;
    if ((c == '{' || c == '`') && (m = at(MONOSPACE, s, i)) != null) {
      String content = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : (m.group(3) != null ? m.group(3) : m.group(4)));
      out.append(plain ? content : (m.group(1) != null || m.group(2) != null ? "<code class=\"wiki-monospace\">" : "<code>") + escape(content).replace("\n", "<br/>\n") + "</code>");
      return m.end();
    }
    if ((c == '[' || c == '!') && (m = at(REFERENCE, s, i)) != null) {
      out.append(plain ? m.group() : escape(m.group()));
      return m.end();
    }
    if ((c == '[' || c == '<') && (m = at(LINK, s, i)) != null) {
      String url = m.group(1) != null ? m.group(1) : (m.group(4) != null ? m.group(4) : (m.group(5) != null ? m.group(5) : "mailto:" + m.group(6)));
      String label = m.group(1) != null ? (m.group(2) != null ? m.group(2).trim() : m.group(1)) : (m.group(3) != null ? m.group(3).trim() : (m.group(5) != null ? m.group(5) : m.group(6)));
      link(url, label, out);
      return m.end();
    }
    if (c == 'h' || c == 'f') {
      // A bare URL must not follow a letter, digit or "/"; other constructs cannot start with h or
      // f, so the method returns here.
      if (!(Character.isLetterOrDigit(before)) && before != '/' && (m = at(URL, s, i)) != null) {
        link(m.group(), m.group(), out);
        return m.end();
      }
      return -1;
    }
    if (c == '{' && (m = at(COLOR, s, i)) != null) {
      // In plain mode the open tag is null, so wrap() emits only the text.
      wrap(plain ? null : "<span style=\"color: " + m.group(1) + ";\">", m.group(2), "</span>", out);
      return m.end();
    }
    if (c == '~' && (m = at(TITLE, s, i)) != null) {
      wrap(plain ? null : "<span class=\"wiki-title\" title=\"" + escape(m.group(2)) + "\">", m.group(1), "</span>", out);
      return m.end();
    }
    if (c == '\'' && (m = at(QUOTES, s, i)) != null) {
      if (m.group(1) != null) {
        wrap("<strong><em>", m.group(1), "</em></strong>", out);
      } else {
        wrap(m.group(2) != null ? "<strong>" : "<em>", m.group(2) != null ? m.group(2) : m.group(3), m.group(2) != null ? "</strong>" : "</em>", out);
      }
      return m.end();
    }
    // The marker must not follow a letter, digit or the same marker, so "a*b*" and the second star
    // of "**x*" are plain text.
    if ((c == '*' || c == '+' || c == '-') && !(Character.isLetterOrDigit(before)) && before != c && (m = at(WRAP, s, i)) != null) {
      int kind = m.group(1) != null ? 1 : (m.group(2) != null ? 2 : 3);
      wrap("<" + WRAP_TAGS[kind - 1] + ">", m.group(kind), "</" + WRAP_TAGS[kind - 1] + ">", out);
      return m.end();
    }
    return -1;
  }

  /**
   * lookingAt with the region anchors the match at i without needing it to reach the end; the
   * method returns null when nothing matches there.
   */
  private static Matcher at(Pattern pattern, String s, int i) {
    Matcher m = pattern.matcher(s);
    m.region(i, s.length());
    return m.lookingAt() ? m : null;
  }

  /**
   * The content is rendered inline again, so constructs nest, such as ''italic'' inside *bold*.
   */
  private void wrap(String open, String content, String close, StringBuilder out) {
    out.append(plain || open == null ? "" : open);
    inline(content, out);
    out.append(plain || open == null ? "" : close);
  }

  private void link(String url, String label, StringBuilder out) {
    if (plain) {
      out.append(label);
    } else {
      out.append("<a href=\"").append(escape(url)).append("\" class=\"external-link\" rel=\"nofollow\">").append(escape(label)).append("</a>");
    }
  }

  /**
   * For example, "\n  code\n" becomes "  code": one blank line is removed at each end, and
   * indentation is kept.
   */
  private static String trimNewLines(String s) {
    return s.replaceFirst("^[ \\t]*\\n", "").replaceFirst("\\n[ \\t]*$", "");
  }

  static String escape(String s) {
    // & is replaced first, so the entities added afterwards are not escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String unescape(String s) {
    // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
  }
}
