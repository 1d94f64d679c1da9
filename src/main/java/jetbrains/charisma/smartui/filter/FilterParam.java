/*
 * Holds one filter option: a field group, the values chosen under it, the parse result of the
 * current query and the owning entity. getIssuesFilter unions each value's filter result into a
 * cached set, and getIntersectedIssues intersects that set with the query's issues and passes the
 * result through the permissions bean for the owner. The id is built once from the group's first
 * alias and the hash code, then cached; equals compares ids, and hashCode comes from the first
 * field value.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.parser.filterCreator.IBaseFieldValue;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.ContextFactory;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Permissions;

public class FilterParam {
  private IField filterGroup;
  private boolean queried;
  private boolean found;
  private Iterable<IFieldValue> filterFields;
  private Entity owner;
  private IParseResult parseResult;
  /**
   * Cache for getIssuesFilter; it stays null while no value has produced a result, so an empty
   * filterFields leads to recomputation on every call.
   */
  private Iterable<Entity> issuesFilter;
  private Iterable<Entity> intersectedIssues;
  private String id;

  public FilterParam(IField filterGroup, boolean queried, boolean found, Iterable<IFieldValue> filterFields, IParseResult parseResult, Entity owner) {
    this.filterGroup = filterGroup;
    this.queried = queried;
    this.found = found;
    this.filterFields = filterFields;
    this.parseResult = parseResult;
    this.owner = owner;
  }

  public IField getFilterGroup() {
    return filterGroup;
  }

  public String getGroupName() {
    return ((FieldAlias) Sequence.fromIterable(this.filterGroup.getAliases()).first()).getAlias();
  }

  public IParseResult getParseResult() {
    return parseResult;
  }

  public Entity getOwner() {
    return owner;
  }

  public Iterable<Entity> getIssuesFilter() {
    if (issuesFilter == null) {
      for (IFieldValue filterField : Sequence.fromIterable(filterFields)) {
        // A fresh context from the contextFactory bean is created for each value before it is
        // filtered.
        issuesFilter = QueryOperations.union(issuesFilter, filterGroup.filter(filterField, ((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext(), owner));
      }
    }
    return issuesFilter;
  }

  public String getId() {
    if (id == null) {
      // The hash code can be negative, so its minus sign becomes '$'; for example, alias "State"
      // with hash -42 gives "State$42".
      id = getGroupName() + String.valueOf(FilterParam.this.hashCode()).replace('-', '$');
    }
    return id;
  }

  public boolean equals(Object other) {
    // Two params are equal when their ids match, which means the same first alias and the same
    // hash of the first field value.
    return nullSafeEquals(getId(), ((FilterParam) other).getId());
  }

  public int hashCode() {
    // The result is 0 when the first field value is null.
    return (getFilterField() == null ? 0 : getFilterField().hashCode());
  }

  public String getDisplayName() {
    final IBaseFieldValue baseIssueFilterCreator = asFieldValue(Sequence.fromIterable(filterFields).first(), IBaseFieldValue.class);
    // Values that are not IBaseFieldValue fall back to the first value's own name.
    return baseIssueFilterCreator != null ? baseIssueFilterCreator.getDisplayName(getFilterGroup()) : getFilterField().getName();
  }

  public String getTooltip() {
    final IBaseFieldValue baseIssueFilterCreator = asTooltipFieldValue(Sequence.fromIterable(filterFields).first(), IBaseFieldValue.class);
    return baseIssueFilterCreator != null ? baseIssueFilterCreator.getTooltip(getFilterGroup()) : getFilterField().getName();
  }

  public IFieldValue getFilterField() {
    return (IFieldValue) Sequence.fromIterable(filterFields).first();
  }

  public Iterable<Entity> getIntersectedIssues() {
    if (intersectedIssues == null) {
      // Intersection comes first and the permission check second; the cache holds only the
      // permitted result.
      intersectedIssues = QueryOperations.intersect(parseResult.getIssues(((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext(), owner), getIssuesFilter());
      intersectedIssues = ((Permissions) ServiceLocator.getBean("permissions")).apply(owner, intersectedIssues);
    }
    return intersectedIssues;
  }

  public String getCountSpanId() {
    // With id "State$42" this gives "countSpanState$42".
    return "countSpan" + getId();
  }

  public boolean isFound() {
    return this.found;
  }

  public boolean isQueried() {
    return queried;
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static <T> T asFieldValue(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asTooltipFieldValue(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
