/*
 * Holds one shared set of Joda-Time formatters, built once with INSTANCE and looked up by name. An
 * unknown name is an error, not a fallback.
 */
package jetbrains.youtrack.core.dates;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The named date formats of the pages: "humanDate" (12 Mar 2014), "humanDateTime" (12 Mar 2014 10:15),
 * "humanTime" (10:15), "optimal" and "optimalPrecise" (date with time, without and with seconds),
 * "gmailLike" (12 Mar) and "releaseDateFormat" (2014-03-12).
 */
public class DateFormats {
  public static final DateFormats INSTANCE = new DateFormats();

  /**
   * Filled only in the constructor and only read afterwards. Joda-Time formatters are immutable,
   * so one instance can serve every caller.
   */
  private final Map<String, DateTimeFormatter> formatters = new HashMap<String, DateTimeFormatter>();

  private DateFormats() {
    formatters.put("humanDate", DateTimeFormat.forPattern("dd MMM yyyy"));
    formatters.put("humanDateTime", DateTimeFormat.forPattern("dd MMM yyyy HH:mm"));
    formatters.put("humanTime", DateTimeFormat.forPattern("HH:mm"));
    formatters.put("optimal", DateTimeFormat.forPattern("dd MMM yyyy HH:mm"));
    formatters.put("optimalPrecise", DateTimeFormat.forPattern("dd MMM yyyy HH:mm:ss"));
    formatters.put("gmailLike", DateTimeFormat.forPattern("dd MMM"));
    formatters.put("releaseDateFormat", DateTimeFormat.forPattern("yyyy-MM-dd"));
  }

  public DateTimeFormatter getFormatter(String name) {
    DateTimeFormatter result = formatters.get(name);
    // Failing here reports a misspelt name at once, instead of handing out a null formatter to
    // fail later.
    if (result == null) {
      throw new IllegalArgumentException("No date format " + name);
    }
    return result;
  }
}
