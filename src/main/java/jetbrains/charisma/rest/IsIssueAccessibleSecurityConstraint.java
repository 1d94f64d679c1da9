/*
 * Checks that the given operation is allowed on an issue, asking the issue's persistent IssueImpl
 * class and throwing ForbiddenException on refusal; a null issue passes without any check.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IsIssueAccessibleSecurityConstraint {
  public static void check(Entity issue, Operation operation) {
    if (EntityOperations.equals(issue, null)) {
      return;
    }

    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue)) {
      // The message embeds the operation name in lower case, so UPDATE gives "You have no access
      // to update issue."
      throw new ForbiddenException(String.format("You have no access to %s issue.", operation.name().toLowerCase()));
    }
  }
}
