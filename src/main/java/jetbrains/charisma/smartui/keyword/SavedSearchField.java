/*
 * Resolves "saved search" values to saved query entities and matches an issue by running that
 * saved query. fillValues puts each saved query that is not hidden into the tree under its name.
 * isAccessible asks the saved query's WatchFolderImpl whether the user may read it. matcher parses
 * and runs the stored query once, collects the issues it finds into a set, and tests membership.
 * The context's stack of enclosing folders guards against recursion.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue;
import jetbrains.charisma.smartui.watchFolder.SavedQueryPrefixTreeCreator;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Operation;

/**
 * "saved search: {My bugs}": the issue is found by the query of the saved search.
 */
public class SavedSearchField extends QueryField {
  public SavedSearchField() {
    super("savedSearch", "Saved search", new FieldAlias("saved search"));
  }

  @Override
  public String getTreeKey() {
    return SavedQueryPrefixTreeCreator.SAVED_QUERY;
  }

  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    for (Entity savedQuery : QueryOperations.queryGetAll("SavedQuery")) {
      // A null "hidden" property counts as not hidden, because only Boolean.TRUE excludes the
      // query.
      if (!(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(savedQuery, "hidden", Boolean.class, null)))) {
        SavedQueryValue value = new SavedQueryValue(this, savedQuery);
        // The query is put only under its name; the query text is held as the description.
        tree.put(value.getName(), value);
      }
    }
  }

  @Override
  public boolean isAccessible(IFieldValue value, Entity user) {
    Entity savedQuery = (Entity) value.getFieldValue();
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).isAccessible(Operation.READ, user, savedQuery);
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    // Each call rebuilds the matcher and reruns the saved query, so callers testing many issues
    // should build matcher once, as QueryField.filter does.
    return matcher(value, context, user).test(issue);
  }

  @Override
  public Predicate<Entity> matcher(IFieldValue value, IContext context, Entity user) {
    // When the recursion guard trips, this set stays empty and the predicate matches no issue.
    final Set<Entity> found = new HashSet<Entity>();
    Entity savedQuery = (Entity) value.getFieldValue();
    // a saved search that names itself (or one that names it) finds nothing the second time
    if (!(context.isEncloseByIssueFolder(savedQuery))) {
      // Push before parsing so that nested references to the same saved query see it as enclosing;
      // the pop in finally clears the mark even if parsing or the search throws, otherwise later
      // uses would find nothing.
      context.pushEnclosingIssueFolder(savedQuery);
      try {
        String query = PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null);
        // The query runs eagerly with the same context and user, and its results are copied into
        // the set.
        for (Entity issue : ((Parser) ServiceLocator.getBean("parser")).parse(null, query, context).getIssues(context, user)) {
          found.add(issue);
        }
      } finally {
        context.popEnclosingIssueFolder(savedQuery);
      }
    }
    // The predicate tests a snapshot taken when the matcher was built; issues changed later are
    // not reflected.
    return found::contains;
  }

  public static class SavedQueryValue extends FieldValue<Entity> implements ISavedQueryFieldValue {
    public SavedQueryValue(SavedSearchField field, Entity savedQuery) {
      // The value has no matching project.
      super(field, savedQuery, PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null), PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null), null);
    }

    public Entity getSavedQuery() {
      return getFieldValue();
    }
  }
}
