package jetbrains.charisma.misc;

/**
 * Pages of the online help that the pages link to.
 */
public enum DocumentationLink {
  ROOT(""),
  SHORTCUTS_REFERENCE("Keyboard-Shortcuts.html");

  private static final String HELP_ROOT = "https://www.vendor.example/youtrack/help/";

  private final String page;

  DocumentationLink(String page) {
    this.page = page;
  }

  public String getUrl() {
    return HELP_ROOT + page;
  }
}
