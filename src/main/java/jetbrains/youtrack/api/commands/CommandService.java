package jetbrains.youtrack.api.commands;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "commandService": the command language, as far as the pages use it.
 */
public interface CommandService {
  /**
   * The issues of a list of issue ids ("JT-1,JT-2" or "JT-1 JT-2"), skipping ids of no issue.
   */
  Iterable<Entity> decodeIssues(String packedIssueIds);
}
