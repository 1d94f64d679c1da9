/*
 * Creates "AllowedOrigin" entities through one shared instance of this class, which run registers
 * under that type name. Each new entity has the given string stored in its "origin" property.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AllowedOriginImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AllowedOrigin";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String origin, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "origin", origin, String.class);
    return entity;
  }

  public static Entity constructor(String origin) {
    // Calls _constructor on whatever instance is registered under the type name, so run must have
    // been called beforehand. Any override in the registered instance takes effect.
    return ((AllowedOriginImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(origin, __ENTITY_TYPE__);
  }
}
