// Stand-in for the maker's transient store: writes of links kept on both sides (linkName on the source,
// oppositeLinkName on the target); the store records the pair so that a removed entity leaves both.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import jetbrains.exodus.entitystore.Entity;

public class UndirectedAssociationSemantics {
  private UndirectedAssociationSemantics() {
  }

  static void pair(Entity source, String linkName, Entity target, String oppositeLinkName, boolean children) {
    ((TransientEntityImpl) source).getStore().getModelMetaData().addOpposite(source.getType(), linkName, target.getType(), oppositeLinkName, children);
  }

  public static void createManyToMany(Entity source, String linkName, String oppositeLinkName, Entity target) {
    ((TransientEntityImpl) source).addLink(linkName, target);
    ((TransientEntityImpl) target).addLink(oppositeLinkName, source);
    pair(source, linkName, target, oppositeLinkName, false);
  }

  public static void removeManyToMany(Entity source, String linkName, String oppositeLinkName, Entity target) {
    ((TransientEntityImpl) source).removeLink(linkName, target);
    ((TransientEntityImpl) target).removeLink(oppositeLinkName, source);
  }

  public static void clearManyToMany(Entity source, String linkName, String oppositeLinkName) {
    for (Entity target : ((TransientEntityImpl) source).getLinked(linkName)) {
      ((TransientEntityImpl) target).removeLink(oppositeLinkName, source);
    }
    ((TransientEntityImpl) source).deleteLinks(linkName);
  }

  /**
   * many.oppositeLinkName := one (null clears it), and many moves into one.linkName.
   */
  public static void setManyToOne(Entity one, String linkName, String oppositeLinkName, Entity many) {
    setManyToOne(one, linkName, oppositeLinkName, many, false);
  }

  static void setManyToOne(Entity one, String linkName, String oppositeLinkName, Entity many, boolean children) {
    Entity old = ((TransientEntityImpl) many).getLink(oppositeLinkName);
    if (old != null) {
      ((TransientEntityImpl) old).removeLink(linkName, many);
    }
    ((TransientEntityImpl) many).setLink(oppositeLinkName, one);
    if (one != null) {
      ((TransientEntityImpl) one).addLink(linkName, many);
      pair(one, linkName, many, oppositeLinkName, children);
    }
  }
}
