/*
 * Resolves issues from a string ID or from a numeric id, project and key; clear resets it.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IssueIdCache {
  Entity fromId(String issueId);
  Entity fromId(String issueId, boolean strict);
  Entity fromProjectAndId(long id, Entity toProject, String key);

  void clear();
}
