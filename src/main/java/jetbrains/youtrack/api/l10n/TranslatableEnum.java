package jetbrains.youtrack.api.l10n;

/**
 * Marks an enum whose values have names in each language, so that values given in another language can be
 * read (ValueTranslator).
 */
public interface TranslatableEnum {
}
