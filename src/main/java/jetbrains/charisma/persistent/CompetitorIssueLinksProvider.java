/*
 * Contract for a provider that says through accept whether it handles an issue entity. It then
 * supplies URL and key pairs for the issue, its comments and its history.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface CompetitorIssueLinksProvider {
  String name();

  boolean accept(Entity issueEntity);

  String getIssueUrl(Entity issueEntity);

  String getIssueKey(Entity issueEntity);

  String getCommentsUrl(Entity issueEntity);

  String getCommentsKey(Entity issueEntity);

  String getHistoryUrl(Entity issueEntity);

  String getHistoryKey(Entity issueEntity);
}
