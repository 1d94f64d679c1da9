/*
 * Converts text to plain text, with an option for draft handling.
 */
package jetbrains.charisma.plugins;

public interface IPlainTextUtil {
  public String toPlainText(String text);

  public String toPlainText(String text, boolean forDraft);

}
