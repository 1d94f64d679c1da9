// Stand-in for the MPS internationalization runtime: the locale of the application's texts.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public class LocaleUtil {
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

  private LocaleUtil() {
  }
}
