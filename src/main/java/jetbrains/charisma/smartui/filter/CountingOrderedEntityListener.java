/*
 * Counts how many top-level entities are reported as ordered, ignoring child entities; reset sets
 * the count back to zero so one instance can be reused across query runs.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.youtrack.api.parser.OrderedEntitiesListener;

public class CountingOrderedEntityListener implements OrderedEntitiesListener {
  private int cout = 0;

  public CountingOrderedEntityListener() {
    super();
  }

  public void onEntityOrdered(EntityId id) {
    cout++;
  }

  public void onChildEntityOrdered(EntityId id) {
  }

  public int getCount() {
    return cout;
  }

  public void reset() {
    cout = 0;
  }
}
