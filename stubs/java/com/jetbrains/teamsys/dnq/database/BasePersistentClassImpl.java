// Stand-in for the maker's transient store: base of the persistent classes, one singleton per entity type
// registered by its run() (DnqUtils.setPersistentClassInstance). The store calls the hooks: destructor on
// EntityOperations.remove, executeBeforeFlushTrigger, isPropertyRequired and createIncomingLinkViolation at flush.
// The Java inheritance of the registered classes gives the entity type hierarchy (see ModelMetaDataImpl).
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public abstract class BasePersistentClassImpl implements Runnable {
  /**
   * A new entity of the type in the current session.
   */
  protected Entity _constructor(String entityType) {
    return TransientEntityStoreImpl.get().requireSession().createEntity(entityType);
  }

  /**
   * Called when the entity is removed, before it is marked removed; the base leaves every two-sided link
   * (and removes the children of aggregations).
   */
  public void destructor(Entity entity) {
    ((TransientEntityImpl) entity).unlink();
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    // no trigger unless a persistent class adds one
  }

  public boolean isPropertyRequired(String propertyName, Entity entity) {
    return false;
  }

  public String getDisplayName(Entity entity) {
    return entity.getType() + " " + entity.toIdString();
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }

  public static Set<String> buildSet(String[] names) {
    return new HashSet<String>(Arrays.asList(names));
  }
}
