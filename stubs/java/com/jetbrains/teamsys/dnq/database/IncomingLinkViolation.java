// Stand-in for the maker's transient store: a removed entity is still the target of a link of live entities.
// The persistent class owning the link makes it (createIncomingLinkViolation); the store fills in the entities.
package com.jetbrains.teamsys.dnq.database;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class IncomingLinkViolation {
  private static final int MAX_LINKED_SHOWN = 10;
  private final String linkName;
  private List<Entity> linkedEntities = Collections.emptyList();
  private Entity target;

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  void setLinks(List<Entity> linkedEntities, Entity target) {
    this.linkedEntities = linkedEntities;
    this.target = target;
  }

  public Collection<String> getDescription() {
    return createPerTypeErrorMessage((linked, entity, hasMore) -> {
      StringBuilder result = new StringBuilder(displayName(entity)).append(" is the ").append(linkName).append(" of ");
      String separator = "";
      for (Entity source : linked) {
        result.append(separator).append(displayName(source));
        separator = ", ";
      }
      return result.append(hasMore ? " and more" : "").toString();
    });
  }

  protected Collection<String> createPerTypeErrorMessage(MessageBuilder builder) {
    boolean hasMore = linkedEntities.size() > MAX_LINKED_SHOWN;
    return Collections.singletonList(builder.build(hasMore ? linkedEntities.subList(0, MAX_LINKED_SHOWN) : linkedEntities, target, hasMore));
  }

  private static String displayName(Entity entity) {
    BasePersistentClassImpl persistentClass = ((TransientEntityImpl) entity).getStore().getModelMetaData().getPersistentClass(entity.getType());
    return persistentClass == null ? entity.getType() + " " + entity.toIdString() : persistentClass.getDisplayName(entity);
  }
}
