package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

/**
 * Bean "issueCommentSecurityService". A user reads a comment of an issue he reads with READ_COMMENT when the
 * comment is visible to him (as for issues, the author in place of the reporter); he creates with
 * CREATE_COMMENT, changes and deletes his own with UPDATE_COMMENT and DELETE_COMMENT, any with
 * UPDATE_NOT_OWN_COMMENT and DELETE_NOT_OWN_COMMENT; DELETE_NOT_OWN (deleting for good) needs the latter.
 */
public class IssueCommentSecurityServiceImpl implements IssueCommentSecurityService {

  public boolean isAccessible(Entity comment) {
    return isAccessible(comment, Operation.READ);
  }

  public boolean isAccessible(Entity comment, Operation operation) {
    return isAccessible(comment, operation, IssueSecurityServiceImpl.currentUser());
  }

  public boolean isAccessible(Entity comment, Operation operation, Entity user) {
    user = IssueSecurityServiceImpl.orGuest(user);
    Entity issue = AssociationSemantics.getToOne(comment, "issue");
    if (!(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, user))) {
      return false;
    }
    Entity project = AssociationSemantics.getToOne(issue, "project");
    Entity author = AssociationSemantics.getToOne(comment, "author");
    boolean own = EntityOperations.equals(author, user);
    if (!(IssueSecurityServiceImpl.hasPermission(user, Permission.READ_COMMENT, project)) || !(IssueSecurityServiceImpl.isVisibleTo(comment, user, author))) {
      return false;
    }
    switch (operation) {
      case READ:
        return true;
      case CREATE:
        return IssueSecurityServiceImpl.hasPermission(user, Permission.CREATE_COMMENT, project);
      case UPDATE:
        return (own && IssueSecurityServiceImpl.hasPermission(user, Permission.UPDATE_COMMENT, project)) || IssueSecurityServiceImpl.hasPermission(user, Permission.UPDATE_NOT_OWN_COMMENT, project);
      case DELETE:
        return (own && IssueSecurityServiceImpl.hasPermission(user, Permission.DELETE_COMMENT, project)) || IssueSecurityServiceImpl.hasPermission(user, Permission.DELETE_NOT_OWN_COMMENT, project);
      case DELETE_NOT_OWN:
        return IssueSecurityServiceImpl.hasPermission(user, Permission.DELETE_NOT_OWN_COMMENT, project);
      default:
        return false;
    }
  }
}
