/*
 * Base persistent class for issue link prototypes, registered under the entity type name
 * "AbstractIssueLinkPrototype". run() stores this instance in DnqUtils under that name, and the
 * static constructor() looks it up and creates an entity of that type. So run() must be called
 * before constructor(). getRoleName and getNamePresentation reject a null entity with
 * NullPointerException and otherwise throw UnsupportedOperationException, unless a subclass
 * overrides them. getAssociationName reads one of the prototype's two stored association names.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AbstractIssueLinkPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractIssueLinkPrototype";

  public AbstractIssueLinkPrototypeImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public String getRoleName(boolean outward, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getNamePresentation(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getAssociationName(boolean outward, Entity entity) {
    // outward == true reads sourceToTargetAssociationName; false reads
    // targetToSourceAssociationName; null is the default passed when the property is absent.
    return (outward ? ((String)PrimitiveAssociationSemantics.get(entity, "sourceToTargetAssociationName", String.class, null)) : ((String)PrimitiveAssociationSemantics.get(entity, "targetToSourceAssociationName", String.class, null)));
  }

  public static Entity constructor() {
    // The lookup passes a null entity and finds the instance only by type name, so it depends on
    // run() having registered one.
    return ((AbstractIssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
