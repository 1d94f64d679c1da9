package jetbrains.youtrack.api.l10n;

import java.util.Locale;

/**
 * The program's language (bean "localizationController").
 */
public interface LocalizationService {
  /**
   * Whether the program speaks its default language.
   */
  boolean isDefaultLocale();

  boolean isDefaultLocale(Locale locale);
}
