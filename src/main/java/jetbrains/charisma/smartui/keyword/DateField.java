/*
 * Query-language field over a time property of the issue, stored in milliseconds. A value can be a
 * named range, a year, a month, a day, or a 'from .. to' range. parseValue accepts any text that
 * range turns into a half-open [from, to) millisecond pair, and matches checks the issue's time
 * against that pair. With withResolution the field also takes 'Resolved' and 'Unresolved', which
 * only test whether the time is set. Dates are computed from the current day in the default time
 * zone.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

/**
 * "updated: today", "created: 2024-03", "updated: 2024-01-01 .. 2024-02-15": a time property of the issue is in the
 * range. The field of "resolved" also has the values "Resolved" and "Unresolved" ("#unresolved").
 */
public class DateField extends QueryField {
  /**
   * Used only as completions. range recognises these names case-insensitively through its own
   * parsing, not through this list.
   */
  private static final List<String> NAMED_RANGES = Arrays.asList("Today", "Yesterday", "Tomorrow", "This week", "Last week", "Next week", "This month", "Last month", "Next month", "This year", "Last year", "Next year");
  public static final String RESOLVED = "Resolved";
  public static final String UNRESOLVED = "Unresolved";
  private final String property;
  private final boolean withResolution;

  public DateField(String property, String presentation, boolean withResolution) {
    // The property name serves as the field id and as a sort alias.
    super(property, presentation, new FieldAlias(property, AliasFlag.SORT));
    this.property = property;
    this.withResolution = withResolution;
  }

  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    for (String range : NAMED_RANGES) {
      tree.put(range, new FieldValue<String>(this, range, range, null, null));
    }
    if (withResolution) {
      tree.put(RESOLVED, new FieldValue<String>(this, RESOLVED, RESOLVED, null, null));
      tree.put(UNRESOLVED, new FieldValue<String>(this, UNRESOLVED, UNRESOLVED, null, null));
    }
  }

  @Override
  public TreeKeyLocation getAloneLocation() {
    // PRIMARY only for the field that carries resolution values; null otherwise.
    return withResolution ? TreeKeyLocation.PRIMARY : null;
  }

  @Override
  public boolean isFreeValued() {
    return true;
  }

  @Override
  public IFieldValue parseValue(String text, Entity user) {
    return range(text) == null ? null : new FieldValue<String>(this, text, text, null, null);
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    Long time = (Long) PrimitiveAssociationSemantics.get(issue, property, null);
    String name = value.getName();
    if (RESOLVED.equals(name) || UNRESOLVED.equals(name)) {
      // Resolved means the time property is set. With no time, 'Unresolved' matches and 'Resolved'
      // does not.
      return (time != null) == RESOLVED.equals(name);
    }
    long[] range = range(name);
    // The test is half-open, so a time equal to range[1] belongs to the following range. An unset
    // time or an unparsable name never matches.
    return time != null && range != null && range[0] <= time && time < range[1];
  }

  /**
   * [from, to) in milliseconds, null if the text is no date, named range or range "a .. b" (either end may be "*").
   */
  static long[] range(String text) {
    String trimmed = text.trim();
    // The text is split at the first '..' and each side is parsed recursively. A '*' or empty side
    // opens that end with Long.MIN_VALUE or Long.MAX_VALUE.
    int dots = trimmed.indexOf("..");
    if (dots >= 0) {
      String from = trimmed.substring(0, dots).trim();
      String to = trimmed.substring(dots + 2).trim();
      long[] start = "*".equals(from) || from.isEmpty() ? new long[]{Long.MIN_VALUE, Long.MIN_VALUE} : range(from);
      long[] end = "*".equals(to) || to.isEmpty() ? new long[]{Long.MAX_VALUE, Long.MAX_VALUE} : range(to);
      // The result takes the start of the left range and the end of the right one. For two days a
      // and b, the range runs up to the start of the day after b, so b is included. If either side
      // fails, the whole result is null.
      return start == null || end == null ? null : new long[]{start[0], end[1]};
    }
    LocalDate today = new LocalDate();
    switch (trimmed.toLowerCase()) {
      case "today":
        return days(today, today.plusDays(1));
      case "yesterday":
        return days(today.minusDays(1), today);
      case "tomorrow":
        return days(today.plusDays(1), today.plusDays(2));
      default:
    }
    String[] words = trimmed.toLowerCase().split("\\s+");
    // Exactly two words, starting with 'this', 'last' or 'next', shift the range by 0, -1 or 1
    // units. Any unit other than week, month or year returns null at once.
    if (words.length == 2 && Arrays.asList("this", "last", "next").contains(words[0])) {
      int shift = "this".equals(words[0]) ? 0 : ("last".equals(words[0]) ? -1 : 1);
      switch (words[1]) {
        case "week":
          // Weeks start on ISO day 1, Monday.
          LocalDate week = today.withDayOfWeek(1).plusWeeks(shift);
          return days(week, week.plusWeeks(1));
        case "month":
          LocalDate month = today.withDayOfMonth(1).plusMonths(shift);
          return days(month, month.plusMonths(1));
        case "year":
          LocalDate year = today.withDayOfYear(1).plusYears(shift);
          return days(year, year.plusYears(1));
        default:
          return null;
      }
    }
    try {
      // Four digits is a year, four digits plus a one- or two-digit month is a month, and a full
      // date is a day. Each range ends at the start of the next unit.
      if (trimmed.matches("\\d{4}")) {
        LocalDate year = new LocalDate(Integer.parseInt(trimmed), 1, 1);
        return days(year, year.plusYears(1));
      }
      if (trimmed.matches("\\d{4}-\\d{1,2}")) {
        LocalDate month = ISODateTimeFormat.yearMonth().parseLocalDate(trimmed);
        return days(month, month.plusMonths(1));
      }
      if (trimmed.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
        LocalDate day = ISODateTimeFormat.date().parseLocalDate(trimmed);
        return days(day, day.plusDays(1));
      }
    } catch (IllegalArgumentException e) {
      // Out-of-range parts, such as month 13, make Joda throw IllegalArgumentException, which here
      // means the text is no date.
      return null;
    }
    return null;
  }

  private static long[] days(LocalDate from, LocalDate to) {
    // Both ends are taken at the start of their day in the default time zone.
    DateTime start = from.toDateTimeAtStartOfDay();
    return new long[]{start.getMillis(), to.toDateTimeAtStartOfDay().getMillis()};
  }

  @Override
  public Comparable getSortKey(Entity issue) {
    // Issues sort by raw milliseconds, descending by default. An unset time gives null.
    return (Long) PrimitiveAssociationSemantics.get(issue, property, null);
  }

  @Override
  public boolean isDescendingByDefault() {
    return true;
  }

  @Override
  public boolean isReadOnlyField() {
    return true;
  }
}
