// Stand-in for the maker's transient store: writes of parent/child links (children removed with the parent).
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import jetbrains.exodus.entitystore.Entity;

public class AggregationAssociationSemantics {
  private AggregationAssociationSemantics() {
  }

  public static void setManyToOne(Entity parent, String childrenLinkName, String parentLinkName, Entity child) {
    UndirectedAssociationSemantics.setManyToOne(parent, childrenLinkName, parentLinkName, child, true);
  }

  public static void createOneToMany(Entity parent, String childrenLinkName, String parentLinkName, Entity child) {
    UndirectedAssociationSemantics.setManyToOne(parent, childrenLinkName, parentLinkName, child, true);
  }

  public static void removeOneToMany(Entity parent, String childrenLinkName, String parentLinkName, Entity child) {
    ((TransientEntityImpl) parent).removeLink(childrenLinkName, child);
    if (parent.equals(((TransientEntityImpl) child).getLink(parentLinkName))) {
      ((TransientEntityImpl) child).deleteLinks(parentLinkName);
    }
  }
}
