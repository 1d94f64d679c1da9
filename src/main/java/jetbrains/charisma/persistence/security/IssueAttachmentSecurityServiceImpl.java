/*
 * Decides whether a user may read, create, update or delete an issue attachment. Checks at the
 * issue level go to the "issueSecurityService" bean, and project permissions and visibility go to
 * static helpers of IssueSecurityServiceImpl. Each check first turns a missing user into the
 * guest. A draft attachment, or one with no issue, is then judged only by authorship. Otherwise
 * the user must be able to read the issue and see the attachment before the operation is looked
 * at. applyPermissions filters a collection with the READ check.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

/**
 * Bean "issueAttachmentSecurityService". A user sees an attachment of an issue he reads when it is visible to
 * him (as for issues, the author in place of the reporter), a draft attachment only its author. He attaches with
 * CREATE_ATTACHMENT_ISSUE, changes and deletes his own attachments with it too, any with UPDATE_ATTACHMENT_ISSUE
 * and DELETE_ATTACHMENT_ISSUE.
 */
public class IssueAttachmentSecurityServiceImpl implements IssueAttachmentSecurityService {

  public boolean checkAccess(Entity attachment, Operation operation) {
    // The current user may be null here; the three-argument overload replaces it with the guest.
    return checkAccess(attachment, operation, IssueSecurityServiceImpl.currentUser());
  }

  public boolean checkAccess(Entity attachment, Operation operation, Entity user) {
    // The guest stands in before the author is compared, so an anonymous caller counts as owner
    // only of attachments whose author is the guest entity.
    user = IssueSecurityServiceImpl.orGuest(user);
    Entity author = AssociationSemantics.getToOne(attachment, "author");
    boolean own = EntityOperations.equals(author, user);
    Entity issue = AssociationSemantics.getToOne(attachment, "issue");
    // A draft, or an attachment not yet linked to an issue, has no project whose permissions could
    // be checked, so its author alone gets true, whatever the operation.
    if (PrimitiveAssociationSemantics.get(attachment, "draft", Boolean.class, null) || EntityOperations.equals(issue, null)) {
      return own;
    }
    // Reading the issue and seeing the attachment are required for every operation, CREATE
    // included; failing either denies all of them.
    if (!(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, user)) || !(IssueSecurityServiceImpl.isVisibleTo(attachment, user, author))) {
      return false;
    }
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // Example: a non-author holding only CREATE_ATTACHMENT_ISSUE gets true for READ and CREATE but
    // false for UPDATE, DELETE and DELETE_NOT_OWN; as the author he gets true for all but
    // DELETE_NOT_OWN.
    switch (operation) {
      case READ:
        return true;
      case CREATE:
        return IssueSecurityServiceImpl.hasPermission(user, Permission.CREATE_ATTACHMENT_ISSUE, project);
      case UPDATE:
        return (own && IssueSecurityServiceImpl.hasPermission(user, Permission.CREATE_ATTACHMENT_ISSUE, project)) || IssueSecurityServiceImpl.hasPermission(user, Permission.UPDATE_ATTACHMENT_ISSUE, project);
      case DELETE:
        return (own && IssueSecurityServiceImpl.hasPermission(user, Permission.CREATE_ATTACHMENT_ISSUE, project)) || IssueSecurityServiceImpl.hasPermission(user, Permission.DELETE_ATTACHMENT_ISSUE, project);
      case DELETE_NOT_OWN:
        return IssueSecurityServiceImpl.hasPermission(user, Permission.DELETE_ATTACHMENT_ISSUE, project);
      // Any other operation is denied.
      default:
        return false;
    }
  }

  public Iterable<Entity> applyPermissions(Iterable<Entity> attachments) {
    // The user is looked up once and passed to every check; if it is null, checkAccess turns it
    // into the guest.
    Entity user = IssueSecurityServiceImpl.currentUser();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity attachment : attachments) {
      if (checkAccess(attachment, Operation.READ, user)) {
        result.add(attachment);
      }
    }
    // A new list, in input order, of the readable attachments; an empty input gives an empty list.
    return result;
  }
}
