package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

/**
 * A field of the search query language: its names, the values a query may name, how an issue matches a value
 * and how issues sort by it.
 */
public abstract class QueryField implements IField {
  private final String id;
  private final String presentation;
  private final List<FieldAlias> aliases;
  private int visibilityMask;

  protected QueryField(String id, String presentation, FieldAlias... aliases) {
    this.id = id;
    this.presentation = presentation;
    this.aliases = Arrays.asList(aliases);
  }

  public String getUniqueId() {
    return id;
  }

  public String getPresentation() {
    return presentation;
  }

  public String getSortName() {
    return aliases.get(0).getAlias();
  }

  public Iterable<FieldAlias> getAliases() {
    return aliases;
  }

  public boolean hasAlias(AliasFlag flag) {
    for (FieldAlias alias : aliases) {
      if (alias.is(flag)) {
        return true;
      }
    }
    return false;
  }

  public void setVisibilityMask(int visibilityMask) {
    this.visibilityMask = visibilityMask;
  }

  public int getVisibilityMask() {
    return visibilityMask;
  }

  public boolean isVisible(Entity user) {
    UserSearchRequest request = getSearchRequest(user);
    if (isPrototyped()) {
      return request.isVisible(getCustomFieldPrototype());
    }
    return visibilityMask == 0 || request.isVisible(visibilityMask);
  }

  public void setVisible(Entity user, Boolean visible) {
    UserSearchRequest request = getSearchRequest(user);
    if (isPrototyped()) {
      request.setVisible(getCustomFieldPrototype(), Boolean.TRUE.equals(visible));
    } else if (visibilityMask != 0) {
      request.setVisible(visibilityMask, Boolean.TRUE.equals(visible));
    }
  }

  private static UserSearchRequest getSearchRequest(Entity user) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(user);
  }

  public boolean isPrototyped() {
    return false;
  }

  public Entity getCustomFieldPrototype() {
    return null;
  }

  public boolean isReadOnlyField() {
    return false;
  }

  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity me, boolean useMeValue) {
    final Map<IFieldValue, Integer> counts = new LinkedHashMap<IFieldValue, Integer>();
    for (Entity issue : issues) {
      for (IFieldValue value : getIssueValues(issue, me, useMeValue)) {
        Integer count = counts.get(value);
        counts.put(value, count == null ? 1 : count + 1);
      }
    }
    List<IFieldValue> result = new ArrayList<IFieldValue>(counts.keySet());
    Collections.sort(result, (a, b) -> counts.get(b) - counts.get(a));
    return result;
  }

  public Iterable<Entity> filter(final IFieldValue value, final IContext context, final Entity user) {
    return new Iterable<Entity>() {
      public Iterator<Entity> iterator() {
        Predicate<Entity> matcher = matcher(value, context, user);
        List<Entity> result = new ArrayList<Entity>();
        for (Entity issue : QueryOperations.queryGetAll("Issue")) {
          if (matcher.test(issue)) {
            result.add(issue);
          }
        }
        return result.iterator();
      }
    };
  }

  /**
   * The key of the shared prefix tree that holds the values of the field, null if the values are made per query.
   */
  public String getTreeKey() {
    return null;
  }

  /**
   * Puts the values a query may name into the tree, under their names.
   */
  public void fillValues(PrefixIterable tree, Entity user) {
  }

  /**
   * Whether the user may name a value of the tree (e.g. a project he can read).
   */
  public boolean isAccessible(IFieldValue value, Entity user) {
    return true;
  }

  /**
   * The value written as the text for a field whose values are not enumerated (words, dates), null if the field
   * enumerates its values or the text is no value of it.
   */
  public IFieldValue parseValue(String text, Entity user) {
    return null;
  }

  public boolean isFreeValued() {
    return false;
  }

  public abstract boolean matches(Entity issue, IFieldValue value, IContext context, Entity user);

  /**
   * Tells the issues that match the value; made once for a run of a query.
   */
  public Predicate<Entity> matcher(final IFieldValue value, final IContext context, final Entity user) {
    return issue -> matches(issue, value, context, user);
  }

  /**
   * Values named the same for every query of the user ("me").
   */
  public Iterable<IFieldValue> getSpecialValues(Entity user) {
    return Collections.emptyList();
  }

  /**
   * Whether a value of the field may be written alone ("#value"), and how early it is looked up then.
   */
  public TreeKeyLocation getAloneLocation() {
    return null;
  }

  /**
   * The values the issue has in the field (for the filter sidebar).
   */
  public Iterable<IFieldValue> getIssueValues(Entity issue, Entity me, boolean useMeValue) {
    return Collections.emptyList();
  }

  /**
   * The key issues sort by, null for an issue without a value.
   */
  public Comparable getSortKey(Entity issue) {
    return null;
  }

  public boolean isDescendingByDefault() {
    return false;
  }

  /**
   * Whether the filter sidebar shows the values of the field.
   */
  public boolean isFilterGroup() {
    return false;
  }

  public String toString() {
    return id;
  }
}
