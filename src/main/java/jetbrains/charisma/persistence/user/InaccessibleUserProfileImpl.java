/*
 * Creates the profile for a user who cannot be reached: it adds four settings on top of the base
 * profile so that the user never gets automatically added as a watcher and never receives
 * notifications.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * User profile for inaccessible user.
 */
public class InaccessibleUserProfileImpl extends UserProfileImpl {
  private static String __ENTITY_TYPE__ = "InaccessibleUserProfile";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, InaccessibleUserProfileImpl.this);
  }


  /**
   * Calls the base constructor first and then overwrites the four flags, so these values win over
   * any defaults the base profile sets.
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(entity, "notAutoWatchOnComment", true, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "notAutoWatchOnVote", true, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "disableJabberNotifications", true, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "disableEmailNotifications", true, Boolean.class);

    return entity;
  }

  public static Entity constructor() {
    return ((InaccessibleUserProfileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
