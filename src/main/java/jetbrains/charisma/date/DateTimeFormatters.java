/*
 * Declares lookups that map a name to a Joda date-time or date-only formatter, or to its pattern.
 */
package jetbrains.charisma.date;

import org.joda.time.format.DateTimeFormatter;

public interface DateTimeFormatters {
  DateTimeFormatter getFormatterForName(String name);

  DateTimeFormatter getDateFormatterForName(String name);

  String getPatternForName(String name);

  String getDatePatternForName(String name);
}
