/*
 * Returns the last comments of an issue together with their related events, oldest first, by
 * cutting the newest-first sequence supplied by the event merge provider bean.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;

import jetbrains.charisma.event.EventMergeProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WithRelatedEvents {
  // takes the newest entries from the reversed sequence and restores chronological order
  public static List<CommentWithEvent> getCommentsWithEventsTail(Entity issue, int size) {
    // For a size of 3 and the sequence E5, E4, E3, E2, take gives E5, E4, E3 and the reversal
    // returns E3, E4, E5.
    return ListSequence.fromList(Sequence.fromIterable(((EventMergeProvider) ServiceLocator.getBean("eventMergeProvider")).getReverseCommentsWithEvents(issue)).take(size).toListSequence()).reversedList();
  }
}
