package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.OrderedIssuesProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.OrderedEntitiesListener;

/**
 * What parse results say about sorting and the values they name.
 */
public class ParseResultUtil {
  private IField defaultSortField;

  public ParseResultUtil() {
  }

  /**
   * The field issues sort by when the query names no sort (descending "updated").
   */
  public void setDefaultSortField(IField defaultSortField) {
    this.defaultSortField = defaultSortField;
  }

  public void collectSearchedValues(IParseResult parseResult, IField field, Set<IFieldValue> values) {
    for (Map.Entry<QueryField, List<IFieldValue>> entry : ((ParseResult) parseResult).getFieldValues().entrySet()) {
      if (entry.getKey().equals(field)) {
        values.addAll(entry.getValue());
      }
    }
  }

  /**
   * Words are searched and no sort is named: the issues may come in the order of relevance.
   */
  public boolean canBeSortedByRelevance(IParseResult parseResult, Entity folder) {
    return !(((ParseResult) parseResult).getTextTerms().isEmpty()) && !(hasExplicitSort(parseResult, folder, true));
  }

  public boolean shouldSortByRelevance(Entity user, IParseResult parseResult, Entity folder) {
    return canBeSortedByRelevance(parseResult, folder) && ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(user).isSortTextByRelevance();
  }

  public Iterable<SortProperty> getSortProperties(IParseResult parseResult, Entity folder) {
    return new ArrayList<SortProperty>(getFieldSorts(parseResult));
  }

  public List<FieldSort> getFieldSorts(IParseResult parseResult) {
    List<FieldSort> sorts = ((ParseResult) parseResult).getSorts();
    return sorts.isEmpty() ? Collections.singletonList(new FieldSort(defaultSortField, null)) : sorts;
  }

  /**
   * Whether the query names a sort (or, with the folder's, the query of the saved search it runs in).
   */
  public boolean hasExplicitSort(IParseResult parseResult, Entity folder, boolean withFolderQuery) {
    if (((ParseResult) parseResult).hasSort()) {
      return true;
    }
    if (withFolderQuery && folder != null && DnqUtils._instanceOf(folder, "SavedQuery") && !(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(folder, "hidden", Boolean.class, null)))) {
      String query = PrimitiveAssociationSemantics.get(folder, "query", String.class, null);
      return ((ParseResult) ((Parser) ServiceLocator.getBean("parser")).parse(null, query, new Context())).hasSort();
    }
    return false;
  }

  /**
   * The query of the parse result with the sorts as its sort clause.
   */
  public String setSortProperties(IParseResult parseResult, Iterable<FieldSort> sortProperties) {
    return ((ParseResult) parseResult).withSorts(sortProperties);
  }

  /**
   * The issues in the order of the sorts (the first sort first, ties keep their order); the ones the context's
   * folder orders by hand come first, in that order, each told to the context's ordered-issues listener.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, Iterable<FieldSort> sorts, IContext context) {
    Comparator<Entity> comparator = null;
    for (FieldSort sort : sorts) {
      comparator = comparator == null ? sort.comparator() : comparator.thenComparing(sort.comparator());
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity issue : issues) {
      result.add(issue);
    }
    if (comparator != null) {
      Collections.sort(result, comparator);
    }
    Entity folder = context == null ? null : QueryOperations.getFirst(context.getContextFolders());
    OrderedIssuesProvider provider = folder == null ? null : IssueFolderUtil.getOrderedIssuesProvider(folder);
    if (provider != null) {
      List<Entity> ordered = provider.getOrdered();
      ordered.retainAll(new HashSet<Entity>(result));
      result.removeAll(new HashSet<Entity>(ordered));
      result.addAll(0, ordered);
      OrderedEntitiesListener listener = context instanceof Context ? ((Context) context).getOrderedIssuesListener() : null;
      for (int i = 0; listener != null && i < ordered.size(); i++) {
        listener.onEntityOrdered(ordered.get(i).getId());
      }
    }
    return result;
  }
}
