package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Finds the ShortcutsJSON entity with the default id, creating it through
 * ShortcutsJSONImpl.constructor when none exists, and exposes it as json.
 */
public class SuppliedShortcutWrapper {

    public final Entity json;

    public SuppliedShortcutWrapper() {
        Entity json = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", ShortcutsJSONImpl.DEFAULT_ID)));
        if (EntityOperations.equals(json, null)) {
            json = ShortcutsJSONImpl.constructor();
        }
        this.json = json;
    }

}
