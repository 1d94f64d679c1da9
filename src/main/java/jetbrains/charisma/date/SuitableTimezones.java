/*
 * Declares how callers get the offered timezones, a default, a lookup by id and a readable label.
 */
package jetbrains.charisma.date;

import java.util.List;

import org.joda.time.DateTimeZone;

public interface SuitableTimezones {

  List<DateTimeZone> getTimezones();

  DateTimeZone getDefault();

  DateTimeZone getTimezone(String id);

  String getHumanReadablePresentation(String timezoneId);
}
