package jetbrains.charisma.maintenance;

import java.util.Locale;

/**
 * Presentation of sizes for the pages.
 */
public class MaintenanceUtil {
  private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

  private MaintenanceUtil() {
  }

  /**
   * "(1.5 MB)"; empty for an unknown size.
   */
  public static String formatFileSize(Long size) {
    return (size == null ? "" : "(" + formatFileSizeNoParenthesis(size) + ")");
  }

  /**
   * "1.5 MB", "12 bytes"; empty for an unknown size.
   */
  public static String formatFileSizeNoParenthesis(Long size) {
    if (size == null) {
      return "";
    }
    double value = size;
    int unit = 0;
    while (value >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return (unit == 0 ? size + " " + UNITS[0] : String.format(Locale.ENGLISH, "%.1f %s", value, UNITS[unit]));
  }
}
