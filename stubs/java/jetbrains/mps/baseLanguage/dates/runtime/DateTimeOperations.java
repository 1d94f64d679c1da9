// Stand-in for the MPS dates runtime: instants are Long milliseconds (null = no date); an instant in a
// time zone is a joda DateTime.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  private DateTimeOperations() {
  }

  public static DateTime convert(Long instant, DateTimeZone zone) {
    return instant == null ? null : new DateTime(instant.longValue(), zone);
  }

  public static Long convert(DateTime dateTime) {
    return dateTime == null ? null : dateTime.getMillis();
  }

  public static boolean isNotNull(Long instant) {
    return instant != null;
  }

  // compares the two instants rounded down to the given field (null equals only null)
  public static boolean compare(Long left, CompareType type, Long right, DateTimeFieldType precision) {
    boolean equal = left == null || right == null ? left == right : floor(left, precision) == floor(right, precision);
    return type == CompareType.EQ ? equal : !equal;
  }

  private static long floor(Long instant, DateTimeFieldType precision) {
    return new DateTime(instant.longValue()).property(precision).roundFloorCopy().getMillis();
  }

  // prints in the zone of the date; a null locale keeps the format's own
  public static String print(DateTime dateTime, DateTimeFormatter format, Locale locale) {
    if (dateTime == null) {
      return "";
    }
    return (locale == null ? format : format.withLocale(locale)).print(dateTime);
  }

  // parses in the given zone; a null locale or chronology keeps the format's own; throws on bad text
  public static DateTime parseDateTime(String text, DateTimeFormatter format, DateTimeZone zone, Locale locale, Chronology chronology) {
    DateTimeFormatter parser = format.withZone(zone);
    if (locale != null) {
      parser = parser.withLocale(locale);
    }
    if (chronology != null) {
      parser = parser.withChronology(chronology);
    }
    return parser.parseDateTime(text);
  }
}
