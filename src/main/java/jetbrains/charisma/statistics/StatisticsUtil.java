package jetbrains.charisma.statistics;

/**
 * The usage-statistics marks of the toolbar's controls (their yt-analytics attribute): "<category>:<action>".
 */
public class StatisticsUtil {
  private static final String TOOLBAR = "toolbar";

  private StatisticsUtil() {
  }

  public static String getToolBarCategory() {
    return TOOLBAR;
  }

  public static String getToolbarAction(String action) {
    return TOOLBAR + ":" + action;
  }
}
