/*
 * Registers itself in run as the persistent class of "BaseComment"; subclasses create comments
 * through _constructor. delete, restore and deletePermanently change the comment first and then
 * have IssueImpl recount the issue's comments. Visibility is kept in two many-to-many links,
 * permittedGroup and permittedUser, which setPermitted rebuilds and isSecured checks, and
 * attachments are kept in a to-many link.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What comments of issues (IssueComment) and comment drafts (DraftComment) share: the issue, the text, the
 * author, the attachments and the users and groups that may see it (none: everybody who sees the issue).
 */
public class BaseCommentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseComment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A new comment by the author, created now.
   */
  protected Entity _constructor(Entity author, String _entityType_) {
    Entity comment = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(comment, "author", author);
    // One clock reading serves both stamps, so on a new comment created and updated are equal.
    long now = System.currentTimeMillis();
    PrimitiveAssociationSemantics.set(comment, "created", now, Long.class);
    PrimitiveAssociationSemantics.set(comment, "updated", now, Long.class);
    // Set explicitly so later reads see false rather than an unset value.
    PrimitiveAssociationSemantics.set(comment, "deleted", false, Boolean.class);
    return comment;
  }

  public Entity getIssue(Entity comment) {
    return AssociationSemantics.getToOne(comment, "issue");
  }

  public String getText(Entity comment) {
    return PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
  }

  /**
   * The comment's place on the page of its issue.
   */
  public String getUrl(Entity comment) {
    Entity issue = getIssue(comment);
    // The fragment carries the comment's id string, appended to the issue's own URL.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(issue) + "#comment=" + comment.toIdString();
  }

  /**
   * Who changed the comment last: its author unless somebody else edited it.
   */
  public Entity getUpdatedBy(Entity comment) {
    Entity updatedBy = AssociationSemantics.getToOne(comment, "updatedBy");
    // An unset updatedBy falls back to the author.
    return EntityOperations.equals(updatedBy, null) ? AssociationSemantics.getToOne(comment, "author") : updatedBy;
  }

  /**
   * Marks the comment deleted; it can be restored until it is deleted permanently.
   */
  public void delete(Entity comment) {
    PrimitiveAssociationSemantics.set(comment, "deleted", true, Boolean.class);
    // The recount runs after the flag changes, so it sees the new state.
    updateIssueCommentsCount(comment);
  }

  public void restore(Entity comment) {
    PrimitiveAssociationSemantics.set(comment, "deleted", false, Boolean.class);
    updateIssueCommentsCount(comment);
  }

  public void deletePermanently(Entity comment) {
    // The issue is read before removal so the recount can still reach it; a comment with no issue
    // skips the recount.
    Entity issue = getIssue(comment);
    EntityOperations.remove(comment);
    if (!(EntityOperations.equals(issue, null))) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).updateCommentsCount(issue);
    }
  }

  protected void updateIssueCommentsCount(Entity comment) {
    Entity issue = getIssue(comment);
    // Only IssueComment entities trigger a recount, so drafts never change the issue's count.
    if (!(EntityOperations.equals(issue, null)) && DnqUtils._instanceOf(comment, "IssueComment")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).updateCommentsCount(issue);
    }
  }

  public boolean isSecured(Entity comment) {
    // Secured when either link holds at least one entity.
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(comment, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(comment, "permittedUser")));
  }

  /**
   * Only the groups and users given (and the author) may see the comment; none given: all who see the issue.
   */
  public void setPermitted(List<Entity> groups, List<Entity> users, Entity comment) {
    // Both links are cleared first, so each call replaces the whole set; two empty lists leave the
    // comment unsecured.
    UndirectedAssociationSemantics.clearManyToMany(comment, "permittedGroup", "securedComments");
    UndirectedAssociationSemantics.clearManyToMany(comment, "permittedUser", "visibleComments");
    for (Entity group : groups) {
      // The All Users group is never linked, so a list holding only it leaves the comment
      // unsecured; each group needs allUsersGroup set, because a null value cannot be unboxed.
      if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
        UndirectedAssociationSemantics.createManyToMany(comment, "permittedGroup", "securedComments", group);
      }
    }
    for (Entity user : users) {
      UndirectedAssociationSemantics.createManyToMany(comment, "permittedUser", "visibleComments", user);
    }
  }

  public void addAttachment(Entity attachment, Entity comment) {
    DirectedAssociationSemantics.createToMany(comment, "attachments", attachment);
  }

  public void removeAttachment(Entity attachment, Entity comment) {
    DirectedAssociationSemantics.removeToMany(comment, "attachments", attachment);
  }

  public Iterable<Entity> getAttachmentsUnsorted(Entity comment) {
    return AssociationSemantics.getToMany(comment, "attachments");
  }

  public Iterable<Entity> getAttachments(Entity comment) {
    // Sorted by the created property, whereas getAttachmentsUnsorted keeps the link's own order.
    return QueryOperations.query(getAttachmentsUnsorted(comment), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  public boolean hasAttachments(Entity comment) {
    // Checks the unsorted link, so no sort is run just to test emptiness.
    return !(QueryOperations.isEmpty(getAttachmentsUnsorted(comment)));
  }
}
