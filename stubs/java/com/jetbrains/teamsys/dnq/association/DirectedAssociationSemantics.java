// Stand-in for the maker's transient store: writes of links kept on one side only.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  private DirectedAssociationSemantics() {
  }

  public static void setToOne(Entity source, String linkName, Entity target) {
    ((TransientEntityImpl) source).setLink(linkName, target);
  }

  public static void createToMany(Entity source, String linkName, Entity target) {
    ((TransientEntityImpl) source).addLink(linkName, target);
  }

  public static void removeToMany(Entity source, String linkName, Entity target) {
    ((TransientEntityImpl) source).removeLink(linkName, target);
  }

  public static void clearToMany(Entity source, String linkName) {
    ((TransientEntityImpl) source).deleteLinks(linkName);
  }
}
