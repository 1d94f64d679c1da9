/*
 * Builds HTML previews of an issue's summary and description with search words marked. The search
 * terms for a field come from the FilterData filter and are joined into one query. The text index
 * manager returns start and end offsets of the matches, and parse splits the text into Tokens: the
 * whole text when it fits the preview length, otherwise a window cut around the first match.
 * toString then renders the tokens. Without search terms the text is cut to the preview length and
 * HTML-escaped. When the servlet path contains "/api", each piece becomes a RAW token, so no
 * escaping or highlight span is added.
 */
package jetbrains.charisma.smartui.highlight;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

import org.apache.commons.lang.StringUtils;
import webr.framework.controller.BaseApplication;

public class IssueFieldsDecorator {
  /**
   * Preview size in characters, used both for plain cuts and as the snapshot window length.
   */
  public static final int DESCRIPTION_PREVIEW_LENGTH = 200;
  /**
   * Number of characters kept before the first match when a long text is cut.
   */
  public static final int DESCRIPTION_SURROUND_LETTERS = 15;

  private IssueFieldsDecorator() {

  }

  /**
   * Returns "" for null or empty text; length and space go to parse as the window size and the
   * lead-in.
   */
  public static String getHightlighed(String text, String[] highlightWords, int length, int space) {
    if (text == null || text.length() == 0) {
      return "";
    }
    String highlightQuery = joinToQuery(highlightWords);
    List<Token> tokens = parse(text, highlightQuery, space, length);

    return toString(tokens, highlightQuery);
  }


  public static String getSummary(Entity issue, FilterData filterData) {
    String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    if (summary == null) {
      return "";
    }

    if (filterData != null) {

      // Only the search terms aimed at the summary field count here.
      Iterable<String> textSearch = filterData.getFilter().getTextSearch((IField) ServiceLocator.getBean("predefinedFieldSummary"));
      if (Sequence.fromIterable(textSearch).isNotEmpty()) {
        String[] highlightWords = Sequence.fromIterable(textSearch).toGenericArray(String.class);
        int length = DESCRIPTION_PREVIEW_LENGTH;
        int space = DESCRIPTION_SURROUND_LETTERS;

        String highlightQuery = joinToQuery(highlightWords);
        List<Token> tokens = parse(summary, highlightQuery, space, length);
        return toString(tokens, highlightQuery);
      }
    }

    return BaseHtmlStringUtil.html(StringUtils.substring(summary, 0, DESCRIPTION_PREVIEW_LENGTH));
  }

  private static String getIssueDescription(Entity issue, int maxLen) {
    String text;

    // -1 means the whole description. Otherwise the raw text is cut before markup is removed, so
    // the plain result can be shorter than maxLen.
    if (maxLen == -1) {
      text = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
    } else {
      text = StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, maxLen);
    }

    String description = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory"))
      .createBuilder()
      .markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null))
      .contextIssue(issue)
      .removeMarkup(text);
    return description;
  }

  public static String getDescription(Entity issue, FilterData filterData) {

    if (filterData != null) {

      Iterable<String> textSearch = filterData.getFilter().getTextSearch((IField) ServiceLocator.getBean("predefinedFieldDescription"));
      if (Sequence.fromIterable(textSearch).isNotEmpty()) {
        String[] highlightWords = Sequence.fromIterable(textSearch).toGenericArray(String.class);
        // The whole description is cleaned first, so the match offsets refer to the same text that
        // is tokenized.
        String clean = getIssueDescription(issue, -1);

        int length = DESCRIPTION_PREVIEW_LENGTH;
        int space = DESCRIPTION_SURROUND_LETTERS;

        String highlightQuery = joinToQuery(highlightWords);
        List<Token> tokens = parse(clean, highlightQuery, space, length);

        return toString(tokens, highlightQuery);
      }
    }

    return BaseHtmlStringUtil.html(getIssueDescription(issue, DESCRIPTION_PREVIEW_LENGTH));
  }

  public static String getUnfurlDescription(Entity issue) {
    String originalDescription = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
    if (originalDescription == null || originalDescription.length() == 0) {
      // An empty description yields a non-breaking space rather than an empty string.
      return "\u00A0";
    }
    String text = StringUtils.substring(originalDescription, 0, DESCRIPTION_PREVIEW_LENGTH);
    String description = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder()
      .markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null))
      .contextIssue(issue)
      .removeMarkup(text);
    // Runs of whitespace collapse to one space, and trailing whitespace is stripped.
    description = StringUtils.stripEnd(description.replaceAll("\\s+", " "), " \n\r\t");
    if (text.length() < originalDescription.length()) {
      // The ellipsis character is added only when the raw description was longer than the preview
      // length.
      description += "\u2026";
    }
    // Angle brackets are swapped for look-alike characters so the result contains no tag
    // delimiters.
    return description.replace('<', '\u1438').replace('>', '\u1433');
  }

  private static List<Token> parse(String text, String highlightWords, int space, int maxLength) {
    List<int[]> offsets = ((TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager")).getOffsets(text, highlightWords);
    // Offsets are always computed on the full text; only its length decides between the whole text
    // and a window.
    if (text.length() <= maxLength) {
      return parseFullText(text, offsets);
    } else {
      return parseSnapshot(text, offsets, space, maxLength);
    }
  }

  /**
   * Offsets are taken in the given order. Text between matches and after the last match becomes
   * plain, and each match is highlighted. For example, "open bug here" with [[5,8]] gives "open ",
   * "bug" and " here".
   */
  private static List<Token> parseFullText(String text, List<int[]> offsets) {
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    int cur = 0;
    int len = text.length();
    for (int[] offset : offsets) {
      int s = offset[0];
      // An offset past the text end stops the loop, and the rest of the text from cur becomes the
      // trailing token.
      if (s > len) {
        break;
      }
      int e = offset[1];
      if (e > len) {
        break;
      }


      if (cur < s) {
        if (isNewUi()) {
          ListSequence.fromList(tokens).addElement(Token.raw(text.substring(cur, s)));
        } else {
          ListSequence.fromList(tokens).addElement(Token.plain(text.substring(cur, s)));
        }
      }

      if (s < e) {
        if (isNewUi()) {
          ListSequence.fromList(tokens).addElement(Token.raw(text.substring(s, e)));
        } else {
          ListSequence.fromList(tokens).addElement(Token.highlight(text.substring(s, e)));
        }
      }

      cur = e;

    }
    if (isNewUi()) {
      // This trailing token is added even when it is empty, which happens when a match ends the
      // text.
      ListSequence.fromList(tokens).addElement(Token.raw(text.substring(cur)));
    } else {
      ListSequence.fromList(tokens).addElement(Token.plain(text.substring(cur)));
    }
    return tokens;
  }

  /**
   * The window starts at baseOffset and spans maxLength characters. With space 15 and
   * ELLIPSIS_LENGTH 5, a first match at 100 exceeds 20, so baseOffset is 85 and the window runs to
   * 285, preceded by an ellipsis. A first match at 18, or no first offset, keeps the window at the
   * start of the text.
   */
  public static List<Token> parseSnapshot(String text, List<int[]> offsets, int space, int maxLength) {
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    int baseOffset = 0;
    final int[] firstOffset = ListSequence.fromList(offsets).first();
    if (firstOffset != null) {
      int firstOffsetStart = firstOffset[0];
      if (firstOffsetStart > Token.ELLIPSIS_LENGTH + space) {
        baseOffset = firstOffsetStart - space;
      }
    }
    int currentPosition = 0;
    if (baseOffset > 0) {
      ListSequence.fromList(tokens).addElement(Token.ellipsis());
      currentPosition = baseOffset;
    }
    for (int[] span : ListSequence.fromList(offsets)) {
      int s = span[0];
      int e = span[1];
      if (currentPosition < s) {
        // Plain text is clipped at the window end.
        int plainTextEnd = Math.min(s, baseOffset + maxLength);
        if (isNewUi()) {
          ListSequence.fromList(tokens).addElement(Token.raw(StringUtils.substring(text, currentPosition, plainTextEnd)));
        } else {
          ListSequence.fromList(tokens).addElement(Token.plain(StringUtils.substring(text, currentPosition, plainTextEnd)));
        }
        currentPosition = plainTextEnd;
      }

      // A match that starts inside the window is emitted whole, even if it ends past the window.
      if (s < e && s < baseOffset + maxLength) {
        if (isNewUi()) {
          ListSequence.fromList(tokens).addElement(Token.raw(StringUtils.substring(text, s, e)));
        } else {
          ListSequence.fromList(tokens).addElement(Token.highlight(StringUtils.substring(text, s, e)));
        }
        currentPosition = e;
      }

      // Stops once the window is filled.
      if (currentPosition >= baseOffset + maxLength) {
        break;
      }
    }

    // leftover plain text before ellipsis
    if (currentPosition < text.length()) {
      int plainTextEnd = Math.min(text.length(), baseOffset + maxLength);
      if (isNewUi()) {
        ListSequence.fromList(tokens).addElement(Token.raw(StringUtils.substring(text, currentPosition, plainTextEnd)));
      } else {
        ListSequence.fromList(tokens).addElement(Token.plain(StringUtils.substring(text, currentPosition, plainTextEnd)));
      }
      currentPosition = plainTextEnd;
    }

    // add ellipsis
    if (currentPosition < text.length()) {
      // Added only when text remains past the emitted part.
      ListSequence.fromList(tokens).addElement(Token.ellipsis());
    }
    return tokens;
  }

  /**
   * The joined query becomes the title of each highlight span.
   */
  private static String toString(List<Token> tokens, String highlightWords) {
    StringBuilder builder = new StringBuilder();
    for (Token it : ListSequence.fromList(tokens)) {
      it.append(builder, highlightWords);
    }
    return builder.toString();
  }

  /**
   * For example, {"bug","crash"} gives "bug crash"; null or an empty array gives "".
   */
  public static String joinToQuery(String[] highlightWords) {
    if (highlightWords == null || highlightWords.length == 0) {
      return "";
    } else if (highlightWords.length == 1) {
      return highlightWords[0];
    } else {
      return IterableUtils.join(Sequence.fromIterable(Sequence.fromArray(highlightWords)), " ");
    }
  }

  private static boolean isNewUi() {
    // Returns false outside request processing.
    return BaseApplication.isInsideRequestProcessing() && BaseApplication.getRequest().getServletPath().contains("/api");
  }
}
