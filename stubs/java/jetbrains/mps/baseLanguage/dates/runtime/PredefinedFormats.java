// Stand-in for the MPS dates runtime: named date formats.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PredefinedFormats {
  private PredefinedFormats() {
  }

  // RFC 822 date of RSS, e.g. "Tue, 04 Mar 2014 10:15:00 UTC" (the zone printed by name)
  public static DateTimeFormatter rssDate() {
    return DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.US);
  }
}
