package jetbrains.youtrack.api.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

/**
 * Bean "issueCommentSecurityService": what a user (by default the current one) may do with a comment.
 */
public interface IssueCommentSecurityService {
  boolean isAccessible(Entity comment);

  boolean isAccessible(Entity comment, Operation operation);

  boolean isAccessible(Entity comment, Operation operation, Entity user);
}
