/*
 * Registers a persistent-class instance under the "BaseUserData" type name and builds entities of
 * that kind with a login string and a to-one "user" link. The static constructor fetches the
 * registered instance by type name, so run must have registered it before constructor is called.
 * reassign always throws: a null entity gives a NullPointerException, and any other entity an
 * UnsupportedOperationException.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserDataImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "BaseUserData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The entity type is a parameter, so a call with another type name gets the same login and user
   * setup on an entity of that type.
   */
  protected Entity _constructor(String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  public void reassign(Entity to, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor(String login, Entity user) {
    return ((BaseUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, __ENTITY_TYPE__);
  }
}
