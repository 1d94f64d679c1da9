/*
 * Declares one lookup that maps a key to a name for the requested and default locales and the
 * given enums, and that may return null.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Locale;

import jetbrains.youtrack.api.l10n.TranslatableEnum;

import org.jetbrains.annotations.Nullable;

public interface ValueTranslator {

    @Nullable
    String translateValue(Object key, String requestedName, Locale locale, Locale defaultLocale, Iterable<TranslatableEnum> enums);

}
