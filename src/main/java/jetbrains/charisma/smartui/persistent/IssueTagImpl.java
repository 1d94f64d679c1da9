package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

/**
 * A tag (entity IssueTag): a folder of issues a user ("owner", his link "tags") puts issues in by hand (links
 * "issues" of the tag, "tags" of the issue), with a color ("cssClass", an index of IndexedPallete). The user's
 * star tag holds the issues he watches.
 */
public class IssueTagImpl extends WatchFolderImpl {
  private static String __ENTITY_TYPE__ = "IssueTag";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, Entity owner, String _entityType_) {
    Entity tag = super._constructor(name, _entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "tags", "owner", tag);
    return tag;
  }

  public static Entity constructor(String name, Entity owner) {
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, owner, __ENTITY_TYPE__);
  }

  public String getCssClass(Entity tag) {
    Integer index = (Integer) PrimitiveAssociationSemantics.get(tag, "cssClass", null);
    return index == null ? "" : IndexedPallete.getCssClassByIndex(index);
  }

  /**
   * The star tag is kept by the program; the others are the user's own.
   */
  public boolean isExplicit(Entity tag) {
    return !(((StarService) ServiceLocator.getBean("starService")).isStar(tag));
  }

  public static Iterable<Entity> whereExplicit(Iterable<Entity> tags) {
    return Sequence.fromIterable(tags).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, __ENTITY_TYPE__)).isExplicit(it);
      }
    }).toListSequence();
  }

  public void tag(Entity issue, Entity tag) {
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
  }

  public void untag(Entity issue, Entity tag) {
    UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
  }

  /**
   * The user may put the issue in the tag or take it out: he may change the tag and see the issue.
   */
  public boolean canTagUntagIssue(Entity issue, Entity user, Entity tag) {
    return isAccessible(Operation.UPDATE, user, tag) && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, user);
  }

  /**
   * The owner's tag of the name (any letter case); made if there is none and create is set.
   */
  public static Entity getTag(Entity owner, String name, boolean create) {
    for (Entity tag : AssociationSemantics.getToMany(owner, "tags")) {
      if (name.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null))) {
        return tag;
      }
    }
    return create ? constructor(name, owner) : null;
  }

  /**
   * The tags of the user and the ones others share with him, by name.
   */
  public static Iterable<Entity> getTags(Entity user) {
    Iterable<Entity> own = AssociationSemantics.getToMany(user, "tags");
    Iterable<Entity> shared = WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.exclude(QueryOperations.queryGetAll(__ENTITY_TYPE__), own));
    return QueryOperations.query(QueryOperations.union(own, shared), __ENTITY_TYPE__, new SortByProperty(null, "name", true));
  }

  public static Iterable<Entity> getTagsInMemory(Entity user) {
    return Sequence.fromIterable(getTags(user)).toListSequence();
  }

  /**
   * The tag of an id "name-number".
   */
  public static Entity findById(String id) {
    return WatchFolderImpl.fromId(__ENTITY_TYPE__, id);
  }

  /**
   * Takes the issue out of the current user's tag of the name.
   */
  public static void removeTag(Entity issue, String name) {
    Entity tag = getTag(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), name, false);
    if (!(EntityOperations.equals(tag, null))) {
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, __ENTITY_TYPE__)).untag(issue, tag);
    }
  }
}
