package jetbrains.youtrack.api.l10n;

import java.util.Locale;

/**
 * Translates stored names when the program's language changes; translators run in the order of their ordinals.
 */
public interface ITranslator {
  void toLocale(Locale fromLocale, Locale locale);

  int getOrdinal();
}
