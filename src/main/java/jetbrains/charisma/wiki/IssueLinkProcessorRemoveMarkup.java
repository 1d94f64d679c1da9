package jetbrains.charisma.wiki;

/**
 * The plain text of the tracker references of IssueLinkProcessorMarkup: [file:name] and !name! give the name,
 * [query:search] the search; issue ids and @logins stay as written.
 */
public class IssueLinkProcessorRemoveMarkup extends IssueLinkProcessorMarkup {
  private IssueLinkProcessorRemoveMarkup(String text) {
    super(text, true);
  }

  public static IssueLinkProcessorRemoveMarkup create(String text) {
    return new IssueLinkProcessorRemoveMarkup(text);
  }
}
