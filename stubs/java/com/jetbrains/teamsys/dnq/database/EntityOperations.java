// Stand-in for the maker's transient store: entity identity, removal and the changes of the current session.
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;

import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  private EntityOperations() {
  }

  public static boolean equals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean isRemoved(Entity entity) {
    return entity == null || ((TransientEntityImpl) entity).isRemoved();
  }

  public static boolean isNew(Entity entity) {
    return entity != null && ((TransientEntityImpl) entity).isNew();
  }

  /**
   * Runs the destructor of the entity's persistent class (which may veto by throwing), then marks it removed: it
   * stays readable until the session ends and is deleted at flush.
   */
  public static void remove(Entity entity) {
    if (isRemoved(entity)) {
      return;
    }
    TransientEntityImpl e = (TransientEntityImpl) entity;
    BasePersistentClassImpl persistentClass = e.getStore().getModelMetaData().getPersistentClass(e.getType());
    if (persistentClass != null) {
      persistentClass.destructor(e);
    } else {
      e.unlink();
    }
    e.markRemoved();
  }

  public static boolean hasChanges(Entity entity, String name) {
    return ((TransientEntityImpl) entity).hasChanges(name);
  }

  public static boolean hasChanges(Entity entity, String[] names) {
    for (String name : names) {
      if (hasChanges(entity, name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasChangesExcepting(Entity entity, String[] names) {
    return ((TransientEntityImpl) entity).hasChangesExcepting(Arrays.asList(names));
  }
}
