package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.watchFolder.WatchFolderOrderedIssuesIterable;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.ContextFactory;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;

/**
 * The issues of a folder (tag, saved search, project) in the order its users gave by hand: the issues moved
 * into place (blob "customOrder": their ids, one a line; "numberOfOrdered" of them) come first, the others follow
 * in the folder's own order.
 */
public abstract class OrderedIssuesProvider<T> {
  protected final Entity issueFolder;

  public OrderedIssuesProvider(Entity issueFolder) {
    this.issueFolder = issueFolder;
  }

  /**
   * The issues of the folder, only the ones the user may see if securityAware, in the folder's order if sort.
   */
  public abstract Iterable<Entity> getIssues(@NotNull Entity loggedInUser, @NotNull IContext ctx, boolean securityAware, boolean sort);

  /**
   * The query that finds the folder's issues.
   */
  public abstract String getQuery();

  /**
   * The issues of the folder, the ones in the manual order first.
   */
  public Iterable<Entity> getIssues(@NotNull Entity loggedInUser, @NotNull IContext ctx, boolean securityAware) {
    Iterable<Entity> issues = getIssues(loggedInUser, ctx, securityAware, true);
    List<Entity> ordered = getOrdered();
    if (ordered.isEmpty()) {
      return issues;
    }
    Set<Entity> result = new LinkedHashSet<Entity>();
    Set<Entity> all = new LinkedHashSet<Entity>(Sequence.fromIterable(issues).toListSequence());
    for (Entity issue : ordered) {
      if (all.contains(issue)) {
        result.add(issue);
      }
    }
    result.addAll(all);
    return new ArrayList<Entity>(result);
  }

  /**
   * Puts the moved issue right after the leading one (first if there is none); the issues up to it keep
   * their order from now on.
   */
  public void moveIssue(Entity moved, Entity leading, Entity user) {
    IContext ctx = ((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext();
    List<Entity> order = new ArrayList<Entity>();
    for (Entity issue : new WatchFolderOrderedIssuesIterable(getIssues(user, ctx, false), issueFolder, moved, leading)) {
      order.add(issue);
    }
    saveOrder(order);
  }

  /**
   * Takes the issue out of the manual order.
   */
  public void resetIssuePosition(Entity issue) {
    List<Entity> order = getOrdered();
    if (order.remove(issue)) {
      saveOrder(order);
    }
  }

  /**
   * Forgets the manual order: the folder's own order again.
   */
  public void resetOrder() {
    saveOrder(new ArrayList<Entity>());
  }

  /**
   * The issues in the manual order (a new list).
   */
  public List<Entity> getOrdered() {
    List<Entity> result = new ArrayList<Entity>();
    String ids = PrimitiveAssociationSemantics.getBlobAsString(issueFolder, "customOrder");
    if (ids == null) {
      return result;
    }
    for (String id : ids.split("\n")) {
      if (id.length() > 0) {
        try {
          result.add(DnqUtils.fromPersistentId(PersistentEntityId.toEntityId(id)));
        } catch (EntityRemovedInDatabaseException e) {
          // a deleted issue leaves the order
        }
      }
    }
    return result;
  }

  private void saveOrder(List<Entity> order) {
    StringBuilder ids = new StringBuilder();
    for (Entity issue : order) {
      ids.append(issue.toIdString()).append('\n');
    }
    PrimitiveAssociationSemantics.setBlob(issueFolder, "customOrder", order.isEmpty() ? null : ids.toString());
    PrimitiveAssociationSemantics.set(issueFolder, "numberOfOrdered", order.size(), Integer.class);
  }
}
