/*
 * Reads a search query in one pass and turns it into a ParseResult, highlighting ranges and
 * completion candidates. lex cuts the text into tokens with offsets; an Analysis walks them by
 * recursive descent and records terms, sorts and errors in its result, styled ranges in styles,
 * and in slots the spans that completion may replace. parse, getStyleRanges and suggest each run a
 * fresh analysis and read a different one of these. Field names are matched against the aliases of
 * the fields from fieldPool, and values through prefix trees, so both setters must be called
 * before any query is read.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.keyword.FieldPool;
import jetbrains.charisma.smartui.keyword.FieldValue;
import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.api.parser.TreeKeyLocation;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

/**
 * The search query language. A query is a sequence of terms that must all hold:
 * <ul>
 * <li>{@code field: value, value} - the field has one of the values ("project: DEMO", "by: me", "for: me",
 * "updated: today", "summary: crash"); a value of several words is written as is or in braces ("{To do}");</li>
 * <li>{@code #value} - a value written alone, its field found from the value ("#unresolved", "#DEMO");</li>
 * <li>free words (or "a quoted phrase") - searched in the summary, description and comments;</li>
 * <li>{@code ( ... )} groups terms, {@code and} may join them;</li>
 * <li>{@code sort by: field [asc|desc], ...} sorts the result.</li>
 * </ul>
 */
public class Parser {
  /**
   * Matched against words that were lower-cased and joined by one space, so "Sort  By:" is
   * recognised as well.
   */
  public static final String SORT_BY = "sort by";
  /**
   * Style classes of the ranges; values are styled with the class "field".
   */
  private static final String KEYWORD = "keyword";
  private static final String VALUE = "field";
  private static final String TEXT = "text";
  private static final String ERROR = "error";
  /**
   * Token kinds; lex picks COLON to HASH by the index of a character in ":,()#", so these five
   * must keep that order.
   */
  private static final int WORD = 0;
  private static final int COLON = 1;
  private static final int COMMA = 2;
  private static final int LPAREN = 3;
  private static final int RPAREN = 4;
  private static final int HASH = 5;
  private static final int BRACED = 6;
  private static final int QUOTED = 7;
  /**
   * Slot kinds; slotAt lets a slot of any other kind win over a TERM_SLOT that covers the same
   * caret.
   */
  private static final int TERM_SLOT = 0;
  private static final int VALUE_SLOT = 1;
  private static final int ALONE_SLOT = 2;
  private static final int SORT_SLOT = 3;

  /**
   * Gives the fields, and through them the aliases and values, that each analysis reads.
   */
  private FieldPool fieldPool;
  /**
   * Holds the value trees of fields that have a tree key; they are filled on demand and shared
   * between analyses.
   */
  private PrefixTreesImpl prefixTrees;

  public Parser() {
  }

  public void setFieldPool(FieldPool fieldPool) {
    this.fieldPool = fieldPool;
  }

  public void setPrefixTrees(PrefixTreesImpl prefixTrees) {
    this.prefixTrees = prefixTrees;
  }

  /**
   * Parses the query to run in the folders (null or empty: in all issues); the context learns the folders.
   */
  public IParseResult parse(Iterable<Entity> folders, String query, IContext context) {
    // Only the parse result is kept; styles and slots are thrown away.
    return analyze(folders, query, context).result;
  }

  /**
   * The completions of the query at the caret.
   */
  public Iterable<SuggestItem> suggest(Iterable<Entity> folders, String query, Context context, Integer caret, Integer limit) {
    // The caret is clamped to the text, so caret 50 on a 10-character query means 10, and a null
    // caret means the end; a null or non-positive limit becomes 15.
    String text = query == null ? "" : query;
    int at = caret == null ? text.length() : Math.max(0, Math.min(caret, text.length()));
    Analysis analysis = analyze(folders, text, context);
    return analysis.complete(analysis.slotAt(at), at, limit == null || limit < 1 ? 15 : limit);
  }

  /**
   * The highlighting of the query: field names and keywords, values, free words, errors (with their message).
   */
  public Iterable<StyleRange> getStyleRanges(Iterable<Entity> folders, String query, Context context) {
    // The styles are copied before sorting because they are added in the order they are found, not
    // by position; an unclosed "(" gets its error after the styles of everything inside it.
    List<StyleRange> styles = new ArrayList<StyleRange>(analyze(folders, query, context).styles);
    Collections.sort(styles, Comparator.comparingInt(StyleRange::getStartOffset));
    return styles;
  }

  private Analysis analyze(Iterable<Entity> folders, String query, IContext context) {
    // The context is told the folders only when some are given; with non-null folders the context
    // must not be null.
    if (folders != null) {
      context.setContextFolder(folders);
    }
    // The current user is looked up once per analysis; lookups use it for special values, for
    // access checks and for parsing free values.
    Analysis analysis = new Analysis(folders, query == null ? "" : query, context, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // The top level is not nested, so a ")" there is an error instead of ending the sequence.
    analysis.result.terms.addAll(analysis.parseSequence(false));
    return analysis;
  }

  /**
   * A lexed token; start and end are offsets in the query, end exclusive, and for braced or quoted
   * tokens text is the content without its delimiters, trimmed.
   */
  private static final class Token {
    private final int kind;
    private final String text;
    private final int start;
    private final int end;

    private Token(int kind, String text, int start, int end) {
      this.kind = kind;
      this.text = text;
      this.start = start;
      this.end = end;
    }
  }

  /**
   * A place of the query that completion fills: a term, a value of a field, a value alone, a sort field.
   */
  private static final class Slot {
    /**
     * field is set only for VALUE_SLOT, whose completions come from that one field.
     */
    private final int kind;
    private final QueryField field;
    private final int start;
    private final int end;

    private Slot(int kind, QueryField field, int start, int end) {
      this.kind = kind;
      this.field = field;
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Splits the query into tokens; whitespace only separates them, and offsets refer to the
   * untrimmed query.
   */
  private static List<Token> lex(String query) {
    List<Token> tokens = new ArrayList<Token>();
    int n = query.length();
    int i = 0;
    while (i < n) {
      char c = query.charAt(i);
      int single = ":,()#".indexOf(c);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (single >= 0) {
        // The index found in ":,()#" picks the kind from this array in the same order.
        tokens.add(new Token(new int[]{COLON, COMMA, LPAREN, RPAREN, HASH}[single], String.valueOf(c), i, i + 1));
        i++;
      } else if (c == '{' || c == '"') {
        // An unclosed brace or quote runs to the end of the query, so "{To do" gives a BRACED
        // token "To do" that ends at the query length; inside braces a quote is plain text.
        int close = query.indexOf(c == '{' ? '}' : '"', i + 1);
        int end = close < 0 ? n : close + 1;
        tokens.add(new Token(c == '{' ? BRACED : QUOTED, query.substring(i + 1, close < 0 ? n : close).trim(), i, end));
        i = end;
      } else {
        int start = i;
        // A word stops at whitespace or any of ":,(){}\"", but not at "#", so "a#b" is one word
        // and "#" is a token only where a token begins.
        while (i < n && !(Character.isWhitespace(query.charAt(i))) && ":,(){}\"".indexOf(query.charAt(i)) < 0) {
          i++;
        }
        tokens.add(new Token(WORD, query.substring(start, i), start, i));
      }
    }
    return tokens;
  }

  /**
   * State of one run over one query: the token cursor pos, the result, the styles, the slots and
   * the alias maps built from the fields.
   */
  private final class Analysis {
    private final String query;
    private final IContext context;
    private final Entity user;
    private final ParseResult result;
    private final List<Token> tokens;
    private int pos;
    private final List<StyleRange> styles = new ArrayList<StyleRange>();
    private final List<Slot> slots = new ArrayList<Slot>();
    private final List<QueryField> fields;
    private final Map<String, QueryField> aliases = new HashMap<String, QueryField>();
    private final Map<String, QueryField> treeFields = new HashMap<String, QueryField>();
    private final Map<QueryField, PrefixTree> localTrees = new HashMap<QueryField, PrefixTree>();

    private Analysis(Iterable<Entity> folders, String query, IContext context, Entity user) {
      this.query = query;
      this.context = context;
      this.user = user;
      this.result = new ParseResult(query, folders);
      this.tokens = lex(query);
      this.fields = fieldPool.getFields(null);
      for (QueryField field : fields) {
        for (FieldAlias alias : field.getAliases()) {
          // When two fields share an alias, the first field in pool order keeps it.
          if (!(aliases.containsKey(alias.getAlias()))) {
            aliases.put(alias.getAlias(), field);
          }
        }
        // Lets a prefix-tree key returned for alone values be mapped back to its field.
        if (field.getTreeKey() != null) {
          treeFields.put(field.getTreeKey(), field);
        }
      }
    }

    private Token token(int index) {
      return tokens.get(index);
    }

    /**
     * Returns false past the last token, so callers can look ahead without checking bounds.
     */
    private boolean is(int index, int kind) {
      return index < tokens.size() && token(index).kind == kind;
    }

    private void style(int start, int end, String styleClass, String title) {
      styles.add(new StyleRange(start, end - start, styleClass, title));
    }

    /**
     * Each error is both recorded in the result and shown as an ERROR range, with the message as
     * its title.
     */
    private void error(int start, int end, String message) {
      result.errors.add(new ParseResult.SearchParseError(message));
      style(start, end, ERROR, message);
    }

    /**
     * The lower-case words of tokens from..to-1, one space apart.
     */
    private String join(int from, int to) {
      StringBuilder result = new StringBuilder();
      for (int i = from; i < to; i++) {
        // For example the tokens "Sort" and "By" give "sort by".
        result.append(i > from ? " " : "").append(token(i).text.toLowerCase());
      }
      return result.toString();
    }

    /**
     * A nested call stops at ")" and leaves pos on it, so the caller that read "(" consumes it; if
     * the tokens run out first, the "(" is reported as not closed.
     */
    private List<ParseResult.Node> parseSequence(boolean nested) {
      List<ParseResult.Node> nodes = new ArrayList<ParseResult.Node>();
      while (pos < tokens.size()) {
        Token t = token(pos);
        if (t.kind == RPAREN) {
          if (nested) {
            return nodes;
          }
          error(t.start, t.end, "Unexpected \")\"");
          pos++;
        } else if (t.kind == LPAREN) {
          style(t.start, t.end, KEYWORD, null);
          pos++;
          List<ParseResult.Node> inner = parseSequence(true);
          if (is(pos, RPAREN)) {
            style(token(pos).start, token(pos).end, KEYWORD, null);
            pos++;
          } else {
            error(t.start, t.end, "The parenthesis is not closed");
          }
          nodes.add(new ParseResult.GroupNode(inner));
        } else if (t.kind == HASH) {
          nodes.add(parseAlone());
        } else if (t.kind == COLON || t.kind == COMMA) {
          error(t.start, t.end, "Unexpected \"" + t.text + "\"");
          pos++;
        } else if (t.kind == QUOTED || t.kind == BRACED) {
          style(t.start, t.end, TEXT, null);
          nodes.add(new ParseResult.TextNode(t.text));
          pos++;
        } else {
          // Only WORD tokens reach this branch.
          parseWords(nodes);
        }
      }
      return nodes;
    }

    /**
     * Words, maybe ending in "field:" (the longest run of words before the colon that names a field).
     */
    private void parseWords(List<ParseResult.Node> nodes) {
      // Scans the run of words to the first non-word token; a field is named only if that token is
      // a colon.
      int colon = pos;
      while (is(colon, WORD)) {
        colon++;
      }
      if (!(is(colon, COLON))) {
        plainWords(nodes, colon);
        return;
      }
      // Tries the longest run first: for "crash fix for: me" it tries "crash fix for", then "fix
      // for", then "for"; if "for" is the alias that matches, "crash" and "fix" become free words.
      for (int k = pos; k < colon; k++) {
        String name = join(k, colon);
        QueryField field = aliases.get(name);
        if (SORT_BY.equals(name) || field != null) {
          plainWords(nodes, k);
          if (field == null) {
            parseSort(k, colon);
          } else {
            nodes.add(parseField(field, name, k, colon));
          }
          return;
        }
      }
      // When no run names a field, every word but the last is a free word, and the last is
      // reported with its colon as an unknown field.
      plainWords(nodes, colon - 1);
      Token unknown = token(colon - 1);
      error(unknown.start, token(colon).end, "Unknown field \"" + unknown.text + "\"");
      // Completion can then offer field names in place of the unknown name.
      slots.add(new Slot(TERM_SLOT, null, unknown.start, unknown.end));
      pos = colon + 1;
      // The values after the unknown field are skipped and styled as errors, so they are not
      // searched as free words.
      while (isValueStart(pos)) {
        style(token(pos).start, token(pos).end, ERROR, "Unknown field \"" + unknown.text + "\"");
        pos++;
        if (!(is(pos, COMMA))) {
          break;
        }
        pos++;
      }
      // An empty node with no field stands for the unknown term in the result.
      nodes.add(new ParseResult.FieldNode(null, Collections.<IFieldValue>emptyList()));
    }

    /**
     * Each word gets a TERM slot; the word "and" is only styled as a keyword and adds no node.
     */
    private void plainWords(List<ParseResult.Node> nodes, int to) {
      for (; pos < to; pos++) {
        Token t = token(pos);
        slots.add(new Slot(TERM_SLOT, null, t.start, t.end));
        if (LiteralUtils.getAnd().equalsIgnoreCase(t.text)) {
          style(t.start, t.end, KEYWORD, null);
        } else {
          style(t.start, t.end, TEXT, null);
          nodes.add(new ParseResult.TextNode(t.text));
        }
      }
    }

    /**
     * A word that begins "name:" is not a value, so in "state: Open by: me" the values of state
     * stop before "by".
     */
    private boolean isValueStart(int index) {
      return is(index, BRACED) || is(index, QUOTED) || (is(index, WORD) && !(isFieldName(index)));
    }

    /**
     * Whether the word at the index starts "name:" (the words up to a colon name a field).
     */
    private boolean isFieldName(int index) {
      // Any single word directly before a colon counts, even if it is no alias; a run of several
      // words counts only when it is an alias or "sort by".
      int colon = index;
      while (is(colon, WORD)) {
        colon++;
      }
      return is(colon, COLON) && (colon == index + 1 || aliases.containsKey(join(index, colon)) || SORT_BY.equals(join(index, colon)));
    }

    /**
     * The keyword style covers the name words and the colon, while the TERM slot ends at the colon
     * so completion replaces just the name.
     */
    private ParseResult.Node parseField(QueryField field, String name, int first, int colon) {
      style(token(first).start, token(colon).end, KEYWORD, null);
      slots.add(new Slot(TERM_SLOT, null, token(first).start, token(colon).start));
      pos = colon + 1;
      List<IFieldValue> values = new ArrayList<IFieldValue>();
      int valueStart = token(colon).end;
      while (true) {
        if (!(isValueStart(pos))) {
          // Also reached after a trailing comma; the VALUE slot spans from the colon or comma up
          // to the next token or the end of the query, so completion at "state: " offers values of
          // state.
          error(token(first).start, token(colon).end, "A value is expected after \"" + name + ":\"");
          slots.add(new Slot(VALUE_SLOT, field, valueStart, pos < tokens.size() ? token(pos).start : query.length()));
          break;
        }
        // A value that cannot be resolved is reported inside parseValue and left out of the list,
        // but parsing goes on past it.
        IFieldValue value = parseValue(field, name);
        if (value != null) {
          values.add(value);
        }
        if (!(is(pos, COMMA))) {
          break;
        }
        style(token(pos).start, token(pos).end, KEYWORD, null);
        valueStart = token(pos).end;
        pos++;
      }
      return new ParseResult.FieldNode(field, values);
    }

    /**
     * Reads one value at pos, advances pos past it and returns null when the text names no value
     * of the field.
     */
    private IFieldValue parseValue(QueryField field, String name) {
      Token t = token(pos);
      IFieldValue value = null;
      int end;
      String text;
      if (t.kind == BRACED || t.kind == QUOTED) {
        text = t.text;
        value = lookup(field, text);
        end = t.end;
        pos++;
      } else {
        // Tries the longest run of words first: for "state: In Progress by: me" the run ends
        // before "by", so "In Progress" is tried before "In".
        int last = lastValueWord();
        for (int m = last; m >= pos && value == null; m--) {
          value = lookup(field, query.substring(t.start, token(m).end));
          if (value != null) {
            last = m;
          }
        }
        // With no match only one word is taken, except that words joined by "..", as in "1 .. 5",
        // stay a single value text.
        if (value == null) {
          // one word; a range "a .. b" stays one value
          last = pos;
          while (is(last + 1, WORD) && (token(last).text.endsWith("..") || token(last + 1).text.startsWith(".."))) {
            last++;
          }
        }
        // The text is cut from the query itself, so the user's spacing between words is kept.
        text = query.substring(t.start, token(last).end);
        end = token(last).end;
        pos = last + 1;
      }
      // A field with free values gets a chance to parse the text only when no listed value
      // matched.
      if (value == null && field.isFreeValued()) {
        value = field.parseValue(text, user);
      }
      // The slot is added whether or not a value was found, so completion can also fix an unknown
      // value.
      slots.add(new Slot(VALUE_SLOT, field, t.start, end));
      if (value == null) {
        error(t.start, end, "Unknown value \"" + text + "\" of \"" + name + "\"");
      } else {
        style(t.start, end, VALUE, field.getPresentation());
      }
      return value;
    }

    /**
     * The last of the words from pos that may be part of one value.
     */
    private int lastValueWord() {
      int last = pos;
      while (is(last + 1, WORD) && !(isFieldName(last + 1))) {
        last++;
      }
      return last;
    }

    /**
     * Reads "#value"; the value must touch the "#", so "# DEMO" is an error that leaves an empty
     * ALONE slot just after the "#".
     */
    private ParseResult.Node parseAlone() {
      Token hash = token(pos);
      style(hash.start, hash.end, KEYWORD, null);
      pos++;
      if (!(is(pos, WORD) || is(pos, BRACED) || is(pos, QUOTED)) || token(pos).start != hash.end) {
        error(hash.start, hash.end, "A value is expected after \"#\"");
        slots.add(new Slot(ALONE_SLOT, null, hash.end, hash.end));
        return new ParseResult.FieldNode(null, Collections.<IFieldValue>emptyList());
      }
      Token t = token(pos);
      FieldValue value = null;
      int last = pos;
      if (t.kind == WORD) {
        // Longest run first, as in parseValue; last ends at the run that matched, or is reset to
        // pos below when none did.
        for (int m = lastValueWord(); m >= pos && value == null; m--) {
          value = lookupAlone(query.substring(t.start, token(m).end));
          last = m;
        }
      } else {
        value = lookupAlone(t.text);
      }
      if (value == null) {
        last = pos;
      }
      pos = last + 1;
      slots.add(new Slot(ALONE_SLOT, null, t.start, token(last).end));
      if (value == null) {
        error(t.start, token(last).end, "Unknown value \"" + query.substring(t.start, token(last).end) + "\"");
        return new ParseResult.FieldNode(null, Collections.<IFieldValue>emptyList());
      }
      // The field of the term is whichever field's value matched.
      style(t.start, token(last).end, VALUE, value.getField().getPresentation());
      return new ParseResult.FieldNode(value.getField(), Collections.<IFieldValue>singletonList(value));
    }

    /**
     * sortStart and sortEnd keep the span of the whole clause in the query, from "sort" to its
     * last token.
     */
    private void parseSort(int first, int colon) {
      style(token(first).start, token(colon).end, KEYWORD, null);
      result.sortStart = token(first).start;
      pos = colon + 1;
      while (true) {
        if (!(is(pos, WORD) || is(pos, BRACED))) {
          error(token(first).start, token(colon).end, "A field is expected after \"sort by:\"");
          // The slot starts right after the colon or comma that came before, so completion at
          // "sort by: " offers sortable fields.
          slots.add(new Slot(SORT_SLOT, null, token(pos - 1).end, pos < tokens.size() ? token(pos).start : query.length()));
          break;
        }
        Token t = token(pos);
        QueryField field = null;
        int last = pos;
        if (t.kind == BRACED) {
          // A braced field name is lower-cased because aliases are compared in lower case.
          field = sortable(t.text.toLowerCase());
        } else {
          // The run may include a trailing "asc" or "desc", so with "sort by: due date desc" the
          // runs "due date desc", "due date" and "due" are tried in turn, leaving the direction
          // word unread once a shorter run matches.
          for (int m = lastValueWord(); m >= pos && field == null; m--) {
            field = sortable(join(pos, m + 1));
            last = m;
          }
        }
        // An unknown sort field uses up one word and adds no sort, but a direction word after it
        // is still read.
        if (field == null) {
          last = pos;
          error(t.start, t.end, "Cannot sort by \"" + t.text + "\"");
        } else {
          style(t.start, token(last).end, VALUE, field.getPresentation());
        }
        slots.add(new Slot(SORT_SLOT, null, t.start, token(last).end));
        pos = last + 1;
        // Stays null when no direction is written, leaving the direction to FieldSort.
        Boolean ascending = null;
        if (is(pos, WORD) && ("asc".equalsIgnoreCase(token(pos).text) || "desc".equalsIgnoreCase(token(pos).text))) {
          style(token(pos).start, token(pos).end, KEYWORD, null);
          ascending = "asc".equalsIgnoreCase(token(pos).text);
          pos++;
        }
        if (field != null) {
          result.sorts.add(new FieldSort(field, ascending));
        }
        if (!(is(pos, COMMA))) {
          break;
        }
        pos++;
      }
      // Every path reaches here with pos past the colon, so pos - 1 is a valid token.
      result.sortEnd = token(pos - 1).end;
    }

    /**
     * A field may be used for sorting only through an alias that carries the SORT flag.
     */
    private QueryField sortable(String alias) {
      QueryField field = aliases.get(alias);
      return field != null && field.hasAlias(AliasFlag.SORT) ? field : null;
    }

    /**
     * The value of the field that the text names, null if none.
     */
    private IFieldValue lookup(final QueryField field, String text) {
      for (IFieldValue special : field.getSpecialValues(user)) {
        if (special.getName().equalsIgnoreCase(text.trim())) {
          return special;
        }
      }
      final List<Word> words = Tokenizer.toWords(text, true, false);
      if (words.isEmpty()) {
        return null;
      }
      return withTree(field, new _FunctionTypes._return_P1_E0<IFieldValue, PrefixIterable>() {
        public IFieldValue invoke(PrefixIterable tree) {
          PrefixIterator<IFieldValue> iterator = tree.prefixIterator();
          if (!(iterator.move(words))) {
            return null;
          }
          for (IFieldValue value : iterator.getValues(accessible(field))) {
            return value;
          }
          return null;
        }
      });
    }

    /**
     * Fields with a tree key use the shared tree, filled for that key and then read through the
     * callback; other fields get a tree built once per analysis and cached in localTrees, so
     * repeated lookups in one query fill it only once.
     */
    private <R> R withTree(QueryField field, _FunctionTypes._return_P1_E0<R, PrefixIterable> reader) {
      if (field.getTreeKey() != null) {
        prefixTrees.fill(field.getTreeKey(), field);
        return prefixTrees.read(field.getTreeKey(), reader);
      }
      PrefixTree tree = localTrees.get(field);
      if (tree == null) {
        tree = new PrefixTree();
        field.fillValues(tree, user);
        localTrees.put(field, tree);
      }
      return reader.invoke(tree);
    }

    /**
     * Filters out values that belong to other fields sharing a tree, and values the current user
     * may not access.
     */
    private IPredicate<IFieldValue> accessible(final QueryField field) {
      return new IPredicate<IFieldValue>() {
        public boolean matches(IFieldValue value) {
          return value instanceof FieldValue && ((FieldValue) value).getField().equals(field) && field.isAccessible(value, user);
        }
      };
    }

    /**
     * The fields whose values may be written alone, those looked up first first.
     */
    private List<QueryField> getAloneFields() {
      // Fields are grouped by TreeKeyLocation in its declared order; within each location, tree
      // fields from the keys the context lets through come before fields that declare that
      // location.
      List<QueryField> result = new ArrayList<QueryField>();
      for (TreeKeyLocation location : TreeKeyLocation.values()) {
        List<PrefixIterableKey<?>> keys = prefixTrees.getAloneKeys(location);
        for (PrefixIterableKey<?> key : context.filterAloneValueKeys(keys)) {
          if (treeFields.containsKey(key.getName())) {
            result.add(treeFields.get(key.getName()));
          }
        }
        for (QueryField field : fields) {
          if (field.getAloneLocation() == location) {
            result.add(field);
          }
        }
      }
      return result;
    }

    /**
     * The first field in getAloneFields order that knows the text wins, so a text naming values of
     * two fields resolves to the earlier one; values that are not FieldValue do not count.
     */
    private FieldValue lookupAlone(String text) {
      for (QueryField field : getAloneFields()) {
        IFieldValue value = lookup(field, text);
        if (value instanceof FieldValue) {
          return (FieldValue) value;
        }
      }
      return null;
    }

    /**
     * Both ends are inclusive, so a caret right after a word still falls in its slot; in "state: "
     * with the caret at the end, the VALUE slot wins over the TERM slot of "state".
     */
    private Slot slotAt(int at) {
      Slot found = null;
      for (Slot slot : slots) {
        if (slot.start <= at && at <= slot.end && (found == null || found.kind == TERM_SLOT)) {
          found = slot;
        }
      }
      // With no slot at the caret, an empty TERM slot there offers field names, "sort by" and "#"
      // values.
      return found != null ? found : new Slot(TERM_SLOT, null, at, at);
    }

    /**
     * Leading whitespace and "{" are skipped so typed holds only what was written of the name or
     * value; the end covers the whole slot but stops before a closing "}".
     */
    private Iterable<SuggestItem> complete(Slot slot, int at, int limit) {
      int start = slot.start;
      while (start < at && (Character.isWhitespace(query.charAt(start)) || query.charAt(start) == '{')) {
        start++;
      }
      String typed = query.substring(start, at);
      String lowerTyped = typed.toLowerCase().trim();
      int end = Math.max(at, slot.end);
      if (end > start && end <= query.length() && query.charAt(end - 1) == '}') {
        end--;
      }
      List<SuggestItem> items = new ArrayList<SuggestItem>();
      if (slot.kind == VALUE_SLOT) {
        for (IFieldValue value : completeValues(slot.field, typed)) {
          items.add(valueSuggestion(value, typed, start, end, ""));
        }
      } else if (slot.kind == ALONE_SLOT) {
        for (QueryField field : getAloneFields()) {
          for (IFieldValue value : completeValues(field, typed)) {
            items.add(valueSuggestion(value, typed, start, end, ""));
          }
        }
      } else {
        Set<String> names = new LinkedHashSet<String>();
        for (QueryField field : fields) {
          for (FieldAlias alias : field.getAliases()) {
            // Each alias is offered once across all fields; a SORT slot offers only sortable
            // fields, followed by " " instead of ": ".
            if (alias.getAlias().startsWith(lowerTyped) && (slot.kind == TERM_SLOT || field.hasAlias(AliasFlag.SORT)) && names.add(alias.getAlias())) {
              Suggestion suggestion = new Suggestion(alias.getAlias(), field.getPresentation());
              complete(suggestion, SuggestionType.CATEGORY_NAME, lowerTyped, start, end, null, slot.kind == TERM_SLOT ? ": " : " ");
              items.add(suggestion);
            }
          }
        }
        if (slot.kind == TERM_SLOT) {
          if (SORT_BY.startsWith(lowerTyped)) {
            Suggestion suggestion = new Suggestion(SORT_BY, "Sort the issues");
            complete(suggestion, SuggestionType.CATEGORY_NAME, lowerTyped, start, end, null, ": ");
            items.add(suggestion);
          }
          // Values written alone are offered, with "#" in front, only once something has been
          // typed.
          if (lowerTyped.length() > 0) {
            for (QueryField field : getAloneFields()) {
              for (IFieldValue value : completeValues(field, typed)) {
                items.add(valueSuggestion(value, typed, start, end, "#"));
              }
            }
          }
        }
      }
      // Items are cut to the limit after all are gathered, so field names come first, then "sort
      // by", then values.
      return items.size() > limit ? items.subList(0, limit) : items;
    }

    /**
     * Matching covers the typed text from its start, and the caret is placed after the inserted
     * suffix.
     */
    private void complete(Suggestion suggestion, SuggestionType type, String typed, int start, int end, String prefix, String suffix) {
      suggestion.setType(type);
      suggestion.setCompletionStart(start);
      suggestion.setCompletionEnd(end);
      suggestion.setMatchingStart(0);
      suggestion.setMatchingEnd(typed.length());
      suggestion.setPrefix(prefix);
      suggestion.setSuffix(suffix);
      suggestion.placeCaret();
    }

    private SuggestItem valueSuggestion(IFieldValue value, String typed, int start, int end, String prefix) {
      // Each value offered here must be a BaseFieldValue, which builds its own suggestion text.
      Suggestion suggestion = ((BaseFieldValue) value).getSuggestion(new LocalContext(context, query), typed.trim(), start, end);
      // A name that needs braces is inserted as "{name} ".
      boolean braces = LiteralUtils.needsBraces(value.getName());
      suggestion.setPrefix(prefix + (braces ? "{" : ""));
      suggestion.setSuffix(braces ? "} " : " ");
      suggestion.placeCaret();
      return suggestion;
    }

    /**
     * The values of the field whose words start as typed.
     */
    private Iterable<IFieldValue> completeValues(final QueryField field, String typed) {
      // Special values match the typed text as a prefix of their name; tree values must match
      // every typed word but the last exactly and the last as a prefix.
      final Set<IFieldValue> result = new LinkedHashSet<IFieldValue>();
      String lowerTyped = typed.toLowerCase().trim();
      for (IFieldValue special : field.getSpecialValues(user)) {
        if (special.getName().toLowerCase().startsWith(lowerTyped)) {
          result.add(special);
        }
      }
      final List<Word> words = Tokenizer.toWords(typed, true, false);
      // A typed text ending in whitespace has no partial last word, so for "In " every completion
      // after "In" is offered, while for "In Pr" the tree is moved over "In" and completed with
      // "Pr"; the set drops values found twice.
      final boolean partial = !(words.isEmpty()) && !(Character.isWhitespace(typed.charAt(typed.length() - 1)));
      final String last = partial ? words.remove(words.size() - 1).getText() : "";
      withTree(field, new _FunctionTypes._return_P1_E0<Object, PrefixIterable>() {
        public Object invoke(PrefixIterable tree) {
          PrefixIterator<IFieldValue> iterator = tree.prefixIterator();
          if (iterator.move(words)) {
            for (IFieldValue value : iterator.getCompletions(last, accessible(field))) {
              result.add(value);
            }
          }
          return null;
        }
      });
      return result;
    }
  }
}
