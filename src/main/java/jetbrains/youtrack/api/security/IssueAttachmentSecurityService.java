package jetbrains.youtrack.api.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

/**
 * Bean "issueAttachmentSecurityService": what a user (by default the current one) may do with an attachment.
 */
public interface IssueAttachmentSecurityService {
  boolean checkAccess(Entity attachment, Operation operation);

  boolean checkAccess(Entity attachment, Operation operation, Entity user);

  /**
   * The attachments the current user may see.
   */
  Iterable<Entity> applyPermissions(Iterable<Entity> attachments);
}
