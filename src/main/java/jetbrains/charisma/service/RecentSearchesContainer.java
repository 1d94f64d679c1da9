/*
 * Declares the store of a user's recent search queries: adding a query synchronously or
 * asynchronously, suggesting stored queries that match a prefix up to a limit, and listing them.
 */
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItem;

import org.jetbrains.annotations.NotNull;

public interface RecentSearchesContainer {
  void addSearchQueryAsync(@NotNull Entity user, @NotNull String searchQuery);

  void addSearchQuery(@NotNull Entity user, @NotNull String searchQuery);

  Iterable<SuggestItem> suggestRecentQueries(@NotNull Entity user, @NotNull String prefix, int limit);

  Iterable<String> getRecentQueries(@NotNull Entity user, boolean topOnly);
}
