/*
 * Holds one issue history entry: a diff string, the attachments added and removed in that change,
 * and the issue entity the entry belongs to.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueHistoryItem {
  public final String diff;
  public Iterable<Entity> addedAttachments;
  public final Iterable<Entity> removedAttachments;
  private final Entity current;

  public IssueHistoryItem(String diff, Iterable<Entity> addedAttachments, Iterable<Entity> removedAttachments, Entity current) {
    this.diff = diff;
    this.addedAttachments = addedAttachments;
    this.removedAttachments = removedAttachments;
    this.current = current;
  }

  /**
   * Narrows addedAttachments to those the issue still has by intersecting them with the issue's
   * current attachments, which come from its Issue persistent class, and copies the result into a
   * list. removedAttachments is left as given.
   */
  public void refresh() {
    addedAttachments = Sequence.fromIterable(QueryOperations.intersect(addedAttachments, ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getAttachments(current))).toListSequence();
  }
}
