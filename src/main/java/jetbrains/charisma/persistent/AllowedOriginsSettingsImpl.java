/*
 * Creates "AllowedOriginsSettings" entities through one shared instance registered by run. Unlike
 * the origin entity, the new settings entity gets no properties set here.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AllowedOriginsSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AllowedOriginsSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public static Entity constructor() {
    // Goes through the registered instance rather than this class directly, so that instance's
    // _constructor is the one that runs.
    return ((AllowedOriginsSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
