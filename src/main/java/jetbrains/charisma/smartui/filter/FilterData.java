/*
 * Holds one issue search: a folder, a query string and the user it runs for, plus the parse result
 * and context derived from them. The constructor, refresh and a folder change seen by getIssues
 * all rerun parse, which builds a context and parses the query against the folder. getIssues then
 * turns that parse result into a request whose results getPage slices. An order listener shared
 * with the context counts ordered issues, and a per-instance map caches arbitrary user objects.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.parser.search.CheckedOptions;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.ContextFactory;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.RequestBuilder;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.NotNull;

public class FilterData implements Serializable {
  private Entity folder;
  private String query;
  private CountingOrderedEntityListener orderListener = new CountingOrderedEntityListener();
  protected Entity user;
  private IParseResult parseResult;
  private CheckedOptions checkedOptions;
  private final Map<Object, Object> userObjects = new HashMap<Object, Object>();
  private IContext context;

  public FilterData(Entity folder, String query, Entity user, int pageSize) {
    this.folder = folder;
    this.query = query;
    this.user = user;

    parse();
  }

  public void refresh() {
    // A folder deleted elsewhere is dropped so the reparse below runs with no folder.
    if (EntityOperations.isRemoved(folder)) {
      folder = null;
    }
    orderListener.reset();
    parse();
  }

  private void parse() {
    // The order listener is handed to the context only when a folder is set, so with no folder
    // getNumberOfOrderedIssues stays 0.
    context = EntityOperations.equals(folder, null) ? ServiceLocator.<ContextFactory>getBean("contextFactory").createContext()
      : ServiceLocator.<ContextFactory>getBean("contextFactory").createContext(orderListener);
    parseResult = ServiceLocator.<Parser>getBean("parser").parse(QueryOperations.singleton(folder), query, context);

    // Derived from the fresh parse result, so it always matches the last parse.
    checkedOptions = new CheckedOptions(parseResult);
  }

  public IParseResult getFilter() {
    return parseResult;
  }

  public Iterable<? extends ParseError> getParseErrors() {
    return parseResult.getParseErrors(context, user);
  }

  public Iterable<Entity> getPage(int from, int pageSize) {
    // Skips the first from issues and takes the next pageSize; with from 20 and pageSize 10 that
    // is issues 21 to 30 of the secured, sorted list.
    return QueryOperations.take(QueryOperations.skip(getIssues(true, true), from), from + pageSize - from);
  }

  public Iterable<Entity> getIssues(boolean secured, boolean sorted) {
    orderListener.reset();
    // setFolder does not reparse, so a folder that no longer matches the context's first folder
    // triggers a new parse here before the request is built.
    if (notEqual(getFolder(), QueryOperations.getFirst(getContext().getContextFolders()))) {
      orderListener.reset();
      parse();
    }
    // The request is built for the stored user, not for the current one.
    RequestBuilder builder = ServiceLocator.<RequestBuilderFactory>getBean("requestBuilderFactory").newRequestBuilder(parseResult, context).me(user);
    if (secured) {
      builder = builder.secure();
    }

    // relevance ordering replaces the explicit sort
    if (sorted && canBeSortedByRelevance()) {
      sorted = false;
    }

    if (sorted) {
      builder = builder.sort();
    }

    Iterable<Entity> issues = builder.issues();
    return issues;
  }

  public CheckedOptions getCheckedOptions() {
    return checkedOptions;
  }

  public String setSort(Iterable<FieldSort> sortProperties) {
    return ServiceLocator.<ParseResultUtil>getBean("parseResultUtil").setSortProperties(parseResult, sortProperties);
  }

  public Iterable<SortProperty> getSort() {
    // When relevance ordering applies there are no explicit sort properties to report, so an empty
    // sequence is returned.
    return canBeSortedByRelevance() ? Sequence.<SortProperty>fromIterable(Collections.<SortProperty>emptyList())
      : ServiceLocator.<ParseResultUtil>getBean("parseResultUtil").getSortProperties(parseResult, folder);
  }

  public Object getUserObject(Object key, _FunctionTypes._return_P0_E0<? extends Object> userObjectCreator) {
    // A stored null counts as absent, so a creator returning null runs again on the next call with
    // that key.
    Object userObject = userObjects.get(key);
    if (userObject == null) {
      userObject = userObjectCreator.invoke();
      userObjects.put(key, userObject);
    }
    return userObject;
  }

  public void clearUserObjects() {
    userObjects.clear();
  }

  public void removeUserObject(Object key) {
    userObjects.remove(key);
  }

  public Entity getUser() {
    return user;
  }

  public IContext getContext() {
    return context;
  }

  public Entity getFolder() {
    return folder;
  }

  /**
   * @param watchFolder change current folders context for this filter data
   */
  public void setFolder(Entity watchFolder) {
    this.folder = watchFolder;
  }

  public long getNumberOfOrderedIssues() {
    // Number of onEntityOrdered callbacks since the last reset; getIssues, refresh and resetOrder
    // each reset it.
    return orderListener.getCount();
  }

  public boolean canBeSortedByRelevance() {
    return ServiceLocator.<ParseResultUtil>getBean("parseResultUtil").shouldSortByRelevance(user, parseResult, folder);
  }

  public boolean canSwitchToSortingByRelevance() {
    return ServiceLocator.<ParseResultUtil>getBean("parseResultUtil").canBeSortedByRelevance(parseResult, folder);
  }

  public boolean hasLooksLikeSearch() {
    return !QueryOperations.isEmpty(parseResult.getLooksLikeSearch(ServiceLocator.<IField>getBean("predefinedFieldSimilarTo")));
  }

  public void resetOrder() {
    // Only a set folder that the current user may update can have its order reset.
    if (!EntityOperations.equals(folder, null) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isAccessible(Operation.UPDATE, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), folder)) {
      orderListener.reset();
      // A hidden special folder is deleted instead; refresh then sees it removed, clears the
      // folder and reparses.
      if (SpecialFolders.isHidden(folder)) {
        EntityOperations.remove(folder);
        refresh();
      } else {
        ServiceLocator.<SortOrderReseter>getBean("sortOrderReseter").resetSortOrder(folder);
      }
    }
  }

  @NotNull
  public static FilterData create(String query, Entity folder, Entity owner, int resultsPerPage) {
    // The query is trimmed, and null stays null.
    query = query == null ? null : query.trim();
    // Access is checked for the current user from the provider rather than for owner; an
    // unreadable folder is treated as none.
    if (!EntityOperations.equals(folder, null) && !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isAccessible(Operation.READ, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), folder)) {
      folder = null;
    }
    if (EntityOperations.equals(folder, null)) {
      // With no usable folder, a hidden saved query for this query string is looked up instead.
      folder = SavedQueryImpl.findHidden(query, false);
    }
    return new FilterData(folder, query, owner, resultsPerPage);
  }

  private static boolean notEqual(Object first, Object second) {
    // Null-safe inequality: two nulls are equal, and null against a folder is unequal.
    return first != null ? !first.equals(second) : first != second;
  }
}
