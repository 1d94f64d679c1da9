/*
 * Turns a text of issue ids, split on commas, semicolons and whitespace, into issues. Ids for
 * which IssueImpl.fromId gives null are dropped, and duplicates are kept once, in the order they
 * first appear; null input gives an empty list.
 */
package jetbrains.youtrack.api.commands;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;

public class DefaultCommandService implements CommandService {
  public Iterable<Entity> decodeIssues(String packedIssueIds) {
    List<Entity> result = new ArrayList<Entity>();
    if (packedIssueIds == null) {
      return result;
    }
    // A leading separator gives an empty first piece, e.g. " A-1,A-1" splits into "", "A-1" and
    // "A-1", which yields one issue.
    for (String id : packedIssueIds.split("[,;\\s]+")) {
      Entity issue = id.length() == 0 ? null : IssueImpl.fromId(id);
      if (issue != null && !(result.contains(issue))) {
        result.add(issue);
      }
    }
    return result;
  }
}
