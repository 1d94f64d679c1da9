/*
 * Maps a hierarchy level to a CSS class "h-level-N", with N capped at MAX_LEVEL. A null level
 * gives an empty string.
 */
package jetbrains.charisma.smartui.content;

public class HierarchyUtil {

  public static int MAX_LEVEL = 8;

  public static String getLevelStyle(final Integer level) {
    String css = "";
    if (level != null) {
      // For example, level 3 gives "h-level-3" and level 12 gives "h-level-8".
      css = level > MAX_LEVEL ? "h-level-" + MAX_LEVEL : "h-level-" + level;
    }
    return css;
  }

}
