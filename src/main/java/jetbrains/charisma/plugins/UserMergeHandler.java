package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Notified with a source and target user on user merge or deletion, with a priority value.
 */
public interface UserMergeHandler {
  
  public static final int LOW = 10000;
  public static final int MIDDLE = 1000;
  public static final int HIGH = 100;

  public void userMerged(Entity source, Entity target);

  public void userDeleted(Entity source, Entity target);

  public Integer priority();
}
