/*
 * Gives access to the issue entity associated with an implementing value.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueFieldValue {
  Entity getIssueEntity();
}
