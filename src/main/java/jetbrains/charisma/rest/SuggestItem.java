/*
 * REST form of one parser completion suggestion: the constructor copies the parser SuggestItem's
 * fields, asks TokenStyleUtil for a style class derived from the suggestion type, and wraps the
 * completion and match offsets in SuggestRange objects. Empty strings and false flags are stored
 * as null, so JAXB omits those elements and the client sees only values that carry information.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "item")
@XmlType(name = "SuggestItem")
public class SuggestItem {
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "prefix")
  private String prefix;
  @XmlElement(name = "option")
  private String option;
  /**
   * Boxed Boolean so that false can be held as null and left out; only true is ever written.
   */
  @XmlElement(name = "complete")
  private Boolean complete;
  @XmlElement(name = "suffix")
  private String suffix;
  @XmlElement(name = "description")
  private String description;
  /**
   * Same encoding as complete: true when the description is HTML, otherwise null.
   */
  @XmlElement(name = "htmlDescription")
  private Boolean htmlDescription;
  /**
   * Primitive int, so the caret element is always written, even when it is 0.
   */
  @XmlElement(name = "caret")
  private int caret;
  /**
   * Completion and match each hold the start and end offsets reported by the parser for that part
   * of the suggestion.
   */
  @XmlElement(name = "completion")
  private SuggestRange completion;
  @XmlElement(name = "match")
  private SuggestRange match;

  public SuggestItem() {
  }

  public SuggestItem(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    this.styleClass = evalStyleClass(item);
    this.prefix = evalPrefix(item);
    this.option = evalOption(item);
    this.complete = evalComplete(item);
    this.suffix = evalSuffix(item);
    this.description = evalDescription(item);
    this.htmlDescription = evalHtmlDescription(item);
    this.caret = evalCaret(item);
    this.completion = evalCompletion(item);
    this.match = evalMatch(item);
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getOption() {
    return option;
  }

  public Boolean getComplete() {
    return complete;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getDescription() {
    return description;
  }

  public Boolean getHtmlDescription() {
    return htmlDescription;
  }

  public int getCaret() {
    return caret;
  }

  public SuggestRange getCompletion() {
    return completion;
  }

  public SuggestRange getMatch() {
    return match;
  }

  private String evalStyleClass(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return TokenStyleUtil.getStyle(item);
  }

  private String evalPrefix(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // An empty prefix becomes null, so an empty string and a missing prefix look the same to the
    // client.
    return isNotEmptyPrefix(item.getPrefix()) ? item.getPrefix() : null;
  }

  private String evalOption(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getOption();
  }

  private Boolean evalComplete(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // False maps to null rather than Boolean.FALSE.
    return item.isComplete() ? Boolean.TRUE : null;
  }

  private String evalSuffix(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return isNotEmptySuffix(item.getSuffix()) ? item.getSuffix() : null;
  }

  private String evalDescription(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getDescription();
  }

  private Boolean evalHtmlDescription(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.isHtmlDescription() ? Boolean.TRUE : null;
  }

  private int evalCaret(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getCaretPosition();
  }

  private SuggestRange evalCompletion(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return new SuggestRange(item.getCompletionStart(), item.getCompletionEnd());
  }

  private SuggestRange evalMatch(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return new SuggestRange(item.getMatchingStart(), item.getMatchingEnd());
  }

  /**
   * isNotEmptyPrefix and isNotEmptySuffix apply the same test, non-null with at least one
   * character, and are public static so other code can reuse them.
   */
  public static boolean isNotEmptyPrefix(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySuffix(String str) {
    return str != null && str.length() > 0;
  }
}
