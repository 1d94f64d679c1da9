/*
 * Keeps each user's recent search queries in memory, keyed by the user entity, and returns them
 * either as a list or as completion suggestions. Adding a query trims it and moves it to the front
 * of that user's list, and drops the oldest entries beyond the inherited MAX_SAVED_QUERIES. Reads
 * copy the list under the inherited read lock. Suggestions are the recent queries that start with
 * the typed prefix, ignoring case, listed under a "Recent searches" separator.
 */
package jetbrains.charisma.service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.parser.base.SuggestItemSeparator;

import org.jetbrains.annotations.NotNull;

/**
 * The last searches of each user (in memory), newest first.
 */
public class RecentSearchesContainerImpl implements RecentSearchesContainer {
  /**
   * How many queries getRecentQueries returns when topOnly is set.
   */
  private static final int TOP = 5;
  private final Map<Entity, UserRecentQueries> caches = new ConcurrentHashMap<Entity, UserRecentQueries>();

  public RecentSearchesContainerImpl() {
  }

  private UserRecentQueries getCache(Entity user) {
    // Creates an empty cache on first access, so even a read for a new user adds that user to the
    // map.
    return caches.computeIfAbsent(user, it -> new UserRecentQueries());
  }

  public void addSearchQueryAsync(@NotNull Entity user, @NotNull String searchQuery) {
    addSearchQuery(user, searchQuery);
  }

  public void addSearchQuery(@NotNull Entity user, @NotNull String searchQuery) {
    // Blank queries are ignored, and the trimmed text is stored, so " a " and "a" count as one
    // query.
    if (searchQuery.trim().length() > 0) {
      getCache(user).add(searchQuery.trim());
    }
  }

  public Iterable<SuggestItem> suggestRecentQueries(@NotNull Entity user, @NotNull String prefix, int limit) {
    List<SuggestItem> result = new ArrayList<SuggestItem>();
    // The caret passed is the prefix length, so the whole prefix counts as typed text.
    for (SuggestItem item : getCache(user).getSuggests(prefix, prefix.length())) {
      if (result.isEmpty()) {
        result.add(new SuggestItemSeparator("Recent searches"));
      }
      // The separator counts toward the size. With limit 2 the list gets the separator and two
      // queries, and the third query breaks the loop.
      if (result.size() > limit) {
        break;
      }
      result.add(item);
    }
    return result;
  }

  public Iterable<String> getRecentQueries(@NotNull Entity user, boolean topOnly) {
    List<String> queries = getCache(user).getQueries();
    // Slices the copy returned by getQueries, so the user's cache itself is untouched.
    return topOnly && queries.size() > TOP ? queries.subList(0, TOP) : queries;
  }

  private static class UserRecentQueries extends RecentQueryCache {
    private final LinkedList<String> queries = new LinkedList<String>();

    private void add(String query) {
      Lock lock = readWriteLock.writeLock();
      lock.lock();
      try {
        // Removing an equal entry first moves a repeated query to the front instead of listing it
        // twice.
        queries.remove(query);
        queries.addFirst(query);
        while (queries.size() > MAX_SAVED_QUERIES) {
          queries.removeLast();
        }
      } finally {
        lock.unlock();
      }
    }

    private List<String> getQueries() {
      Lock lock = readWriteLock.readLock();
      lock.lock();
      try {
        // Returns a copy, so callers can iterate it after the read lock is released.
        return new ArrayList<String>(queries);
      } finally {
        lock.unlock();
      }
    }

    /**
     * The recent queries that go on from the text before the caret; each replaces the whole query.
     */
    protected Iterable<SuggestItem> prepareSuggestItems(String query, int caret) {
      // The caret is clamped to the query length. For "state: op" with caret 5, typed is "state",
      // and "State: Open" matches.
      String typed = query.substring(0, Math.min(caret, query.length())).toLowerCase();
      List<SuggestItem> result = new ArrayList<SuggestItem>();
      for (String recent : queries) {
        // The exact current query is not offered again; unlike the prefix test, this check is
        // case-sensitive.
        if (recent.toLowerCase().startsWith(typed) && !(recent.equals(query))) {
          Suggestion suggestion = new Suggestion(recent, null);
          suggestion.setType(SuggestionType.TEXT);
          // The completion spans the whole query, so choosing a suggestion replaces everything,
          // while only the typed part is marked as matching.
          suggestion.setCompletionStart(0);
          suggestion.setCompletionEnd(query.length());
          suggestion.setMatchingStart(0);
          suggestion.setMatchingEnd(typed.length());
          suggestion.placeCaret();
          result.add(suggestion);
        }
      }
      return result;
    }
  }
}
