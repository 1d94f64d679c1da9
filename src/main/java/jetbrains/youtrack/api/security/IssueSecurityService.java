package jetbrains.youtrack.api.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

/**
 * Bean "issueSecurityService": what a user (by default the current one) may do with an issue.
 */
public interface IssueSecurityService {
  boolean isAccessible(Entity issue);

  boolean isAccessible(Entity issue, Operation operation);

  boolean isAccessible(Entity issue, Operation operation, Entity user);
}
