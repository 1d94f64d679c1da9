package jetbrains.charisma.links.persistent;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The link types the program creates itself (see IssueLinkTypeAux), with their names in each language of the
 * bundle jetbrains/charisma/links/persistent/SuppliedIssueLink(_xx).properties.
 */
public enum SuppliedIssueLink {
  RELATES("Relates"),
  DEPEND("Depend"),
  DUPLICATE("Duplicate"),
  SUBTASK("Subtask");

  private static final String BUNDLE = "jetbrains.charisma.links.persistent.SuppliedIssueLink";

  private final String key;

  SuppliedIssueLink(String key) {
    this.key = key;
  }

  public String getName(Locale locale) {
    return getText(locale, "name");
  }

  public String getSourceToTarget(Locale locale) {
    return getText(locale, "sourceToTarget");
  }

  public String getTargetToSource(Locale locale) {
    return getText(locale, "targetToSource");
  }

  private String getText(Locale locale, String property) {
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    try {
      return bundle.getString(key + "." + property);
    } catch (MissingResourceException e) {
      return null;
    }
  }

  /**
   * The supplied link type whose name (in the default language) is the given one, or null.
   */
  public static SuppliedIssueLink getByName(String name) {
    for (SuppliedIssueLink link : values()) {
      if (link.key.equals(name)) {
        return link;
      }
    }
    return null;
  }
}
