/*
 * Persistent class for the DeletedUser entity type: run registers this instance with DnqUtils
 * under that type name, and the static constructor fetches that instance to build a new entity.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DeletedUserImpl extends SystemUserImpl {

    private static String __ENTITY_TYPE__ = "DeletedUser";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected Entity _constructor(String _entityType_) {
        // The parent constructor gets the localized DeletedUser.Deleted_User message as its first
        // argument, then SearchRequestImpl.constructor is applied to the new entity.
        Entity result = super._constructor(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeletedUser.Deleted_User", new Object[0]), _entityType_);
        SearchRequestImpl.constructor(result);
        return result;
    }

    public static Entity constructor() {
        // This works only after run has registered the instance, since the lookup passes no
        // entity, only the type name.
        return ((DeletedUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

}
