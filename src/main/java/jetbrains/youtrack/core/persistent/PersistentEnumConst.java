package jetbrains.youtrack.core.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A constant of a persistent enum that finds its own entity: the one of the enum's entity type whose
 * __ENUM_CONST_NAME__ is the constant's name (made when the enum's container is registered).
 */
public abstract class PersistentEnumConst extends EnumConst {
  private final String entityType;

  public PersistentEnumConst(String name, String entityType, EnumConst.Container container) {
    super(name, entityType, container);
    this.entityType = entityType;
  }

  public Entity get() {
    return QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual("__ENUM_CONST_NAME__", getName())));
  }
}
