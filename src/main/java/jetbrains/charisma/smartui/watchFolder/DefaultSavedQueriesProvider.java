/*
 * Supplies the default saved searches for a locale, as name and query mappings, and tells whether
 * a user owns them. subscribe takes a user to link to them.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Locale;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DefaultSavedQueriesProvider {
  @NotNull
  Map<String, String> getDefaultSavedSearchesNamesMapping(@NotNull Locale locale);

  @NotNull
  Map<String, String> getDefaultSavedSearchesQueriesMapping(@NotNull Locale locale);

  @NotNull
  boolean isDefaultQueriesOwner(@Nullable Entity user);

  void subscribe(@NotNull Entity user);
}
