/*
 * Registers an instance of this class under the "LocalizationControllerUser" entity type when
 * run() executes, and the static constructor() looks that instance up to build a new entity of the
 * type through the parent constructor.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LocalizationControllerUserImpl extends SystemUserImpl {

    private static String __ENTITY_TYPE__ = "LocalizationControllerUser";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected Entity _constructor(String _entityType_) {
        Entity result = super._constructor(_entityType_);
        return result;
    }

    public static Entity constructor() {
        // The lookup by type name depends on run() having registered an instance first.
        return ((LocalizationControllerUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

}
