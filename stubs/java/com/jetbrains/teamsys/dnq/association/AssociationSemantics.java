// Stand-in for the maker's transient store: reads of links, and of their changes in the current transaction.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class AssociationSemantics {
  private AssociationSemantics() {
  }

  public static Entity getToOne(Entity entity, String linkName) {
    return entity == null ? null : ((TransientEntityImpl) entity).getLink(linkName);
  }

  public static EntityIterable getToMany(Entity entity, String linkName) {
    return entity == null ? EntityIterableBase.EMPTY : ((TransientEntityImpl) entity).getLinks(linkName);
  }

  /**
   * The targets of several links, each once.
   */
  public static EntityIterable getToMany(final Entity entity, final Set<String> linkNames) {
    return new TransientEntityIterable(() -> {
      Set<Entity> result = new LinkedHashSet<Entity>();
      if (entity != null) {
        for (String linkName : linkNames) {
          result.addAll(((TransientEntityImpl) entity).getLinked(linkName));
        }
      }
      return new ArrayList<Entity>(result);
    });
  }

  public static int getToManySize(Entity entity, String linkName) {
    return entity == null ? 0 : ((TransientEntityImpl) entity).getLinked(linkName).size();
  }

  /**
   * The to-one target at the start of the transaction.
   */
  public static Entity getOldValue(Entity entity, String linkName) {
    return ((TransientEntityImpl) entity).getOldLink(linkName);
  }

  public static EntityIterable getAddedLinks(Entity entity, String linkName) {
    final List<Entity> added = ((TransientEntityImpl) entity).getAddedLinks(linkName);
    return new TransientEntityIterable(() -> added);
  }

  public static EntityIterable getAddedLinks(Entity entity, Set<String> linkNames) {
    final List<Entity> added = new ArrayList<Entity>();
    for (String linkName : linkNames) {
      added.addAll(((TransientEntityImpl) entity).getAddedLinks(linkName));
    }
    return new TransientEntityIterable(() -> added);
  }

  public static EntityIterable getRemovedLinks(Entity entity, String linkName) {
    final List<Entity> removed = ((TransientEntityImpl) entity).getRemovedLinks(linkName);
    return new TransientEntityIterable(() -> removed);
  }

  public static EntityIterable getRemovedLinks(Entity entity, Set<String> linkNames) {
    final List<Entity> removed = new ArrayList<Entity>();
    for (String linkName : linkNames) {
      removed.addAll(((TransientEntityImpl) entity).getRemovedLinks(linkName));
    }
    return new TransientEntityIterable(() -> removed);
  }
}
