package jetbrains.charisma.date;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The date formats a user may choose by name (bean dateTimeFormatters): the date and time pattern of each name, set in
 * the Spring XML; no name, or an unknown one, is the format named "default".
 */
public class DateTimeFormattersImpl implements DateTimeFormatters {
  private Map<String, String> patterns = new HashMap<String, String>();

  public void setPatterns(Map<String, String> patterns) {
    this.patterns = patterns;
  }

  public DateTimeFormatter getFormatterForName(String name) {
    return DateTimeFormat.forPattern(getPatternForName(name));
  }

  public DateTimeFormatter getDateFormatterForName(String name) {
    return DateTimeFormat.forPattern(getDatePatternForName(name));
  }

  public String getPatternForName(String name) {
    String pattern = (name == null ? null : patterns.get(name));
    return (pattern == null ? patterns.get("default") : pattern);
  }

  // the pattern without its time of day: what stands before the hours
  public String getDatePatternForName(String name) {
    String pattern = getPatternForName(name);
    int hours = pattern.replace('h', 'H').indexOf('H');
    return (hours < 0 ? pattern : pattern.substring(0, hours).trim());
  }
}
