/*
 * Kinds of Token output: escaped, verbatim, highlighted span, or ellipsis.
 */
package jetbrains.charisma.smartui.highlight;

public enum Operation {
  PLAIN,
  RAW,
  HIGHLIGHT,
  ELLIPSIS
}
