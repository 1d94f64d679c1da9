package jetbrains.charisma.wiki;

/**
 * The plain text of YouTrack wiki markup: the grammar of CharismaWikiProcessorMarkup, giving the text without
 * the markup (link aliases, code and quoted text, table cells by tabs, list items by lines).
 */
public class CharismaWikiProcessorRemoveMarkup extends CharismaWikiProcessorMarkup {
  private CharismaWikiProcessorRemoveMarkup(String text) {
    super(text, true);
  }

  public static CharismaWikiProcessorRemoveMarkup create(String text) {
    return new CharismaWikiProcessorRemoveMarkup(text);
  }
}
