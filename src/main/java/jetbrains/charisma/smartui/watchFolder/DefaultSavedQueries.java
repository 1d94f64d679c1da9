/*
 * Supplies the three default saved searches. KEYS names each search, the bundle gives its display
 * name and QUERIES its search text, matched by index. subscribe ties these together: it finds or
 * creates the user's search request, builds the name and query maps for the application locale,
 * and finds or creates one saved query per key. Each saved query is then shared with the
 * allUsersGroup bean.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bean "savedQueriesProvider": the saved searches the first user (the root) gets, shared with all users:
 * assigned to me, reported by me, commented by me. Their names come from the resource bundle
 * jetbrains/charisma/smartui/watchFolder/DefaultSavedQueries(_xx).properties.
 */
public class DefaultSavedQueries implements DefaultSavedQueriesProvider {
  private static final String BUNDLE = "jetbrains.charisma.smartui.watchFolder.DefaultSavedQueries";
  private static final String[] KEYS = {"assignedToMe", "reportedByMe", "commentedByMe"};
  /**
   * QUERIES is kept parallel to KEYS, so QUERIES[i] is the query of KEYS[i] and both arrays must
   * change together.
   */
  private static final String[] QUERIES = {"for: me #Unresolved", "by: me", "commenter: me"};

  @NotNull
  public Map<String, String> getDefaultSavedSearchesNamesMapping(@NotNull Locale locale) {
    // The no-fallback control stops the lookup from falling back to the JVM's default locale. A
    // key missing from the chosen bundle and its parents makes getString throw
    // MissingResourceException.
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    // LinkedHashMap keeps the entries in the order of KEYS.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (String key : KEYS) {
      result.put(key, bundle.getString(key));
    }
    return result;
  }

  @NotNull
  public Map<String, String> getDefaultSavedSearchesQueriesMapping(@NotNull Locale locale) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (int i = 0; i < KEYS.length; i++) {
      result.put(KEYS[i], QUERIES[i]);
    }
    return result;
  }

  /**
   * The user whose saved searches the default ones are: the root user.
   */
  public boolean isDefaultQueriesOwner(@Nullable Entity user) {
    // A null user yields false before the root flag is read.
    return !(EntityOperations.equals(user, null)) && (Boolean) PrimitiveAssociationSemantics.get(user, "root", Boolean.class, null);
  }

  /**
   * Gives the user the default saved searches (in the program's language), shared with all users.
   */
  public void subscribe(@NotNull Entity user) {
    Entity searchRequest = AssociationSemantics.getToOne(user, "searchRequest");
    // A user without a search request gets one first, because the saved queries below are attached
    // to it.
    if (EntityOperations.equals(searchRequest, null)) {
      searchRequest = SearchRequestImpl.constructor(user);
    }
    // The application's locale, not the user's, chooses the names.
    Locale locale = ApplicationMetaDataImpl.getLocale();
    Map<String, String> names = getDefaultSavedSearchesNamesMapping(locale);
    Map<String, String> queries = getDefaultSavedSearchesQueriesMapping(locale);
    Entity allUsers = (Entity) ServiceLocator.getBean("allUsersGroup");
    for (String key : KEYS) {
      Entity savedQuery = SavedQueryImpl.findOrCreate(names.get(key), queries.get(key), searchRequest);
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setShareGroup(allUsers, savedQuery);
    }
  }
}
