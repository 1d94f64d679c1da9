/*
 * Makes sure the issue link prototypes exist when the application reaches
 * PREFIX_TREES_INITIALIZED, and keeps the Duplicate and Subtask prototypes in fields. Relates and
 * Depend are created only when the store has no prototype at all. Duplicate and Subtask are looked
 * up by name, and created when missing, on each such state change. Until that has run,
 * getDuplicate and getSubtask return null.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;

public class IssueLinkTypeAux implements ApplicationStateListener {
    public static final String SUBTASK = "Subtask";
    public static final String DUPLICATE = "Duplicate";

    /**
     * Cached prototypes, set only by createIssueLinkTypeIfNotExists.
     */
    private Entity duplicate,
                    subtask;

    @Override
    public void changed(ApplicationState newState) {
        if(newState == ApplicationState.PREFIX_TREES_INITIALIZED) {
            // The lookups and any creation run inside one transaction.
            _Txn.run(new _FunctionTypes._void_P0_E0() {
                @Override
                public void invoke() {
                    createIssueLinkTypeIfNotExists();
                }
            });
        }
    }

    public Entity getDuplicate() {
        return duplicate;
    }

    public Entity getSubtask() {
        return subtask;
    }

    public Iterable<Entity> getLinkPrototypesExceptDuplicate() {
        // Every prototype except the cached Duplicate one.
        return QueryOperations.exclude(QueryOperations.queryGetAll("IssueLinkPrototype"), QueryOperations.singleton(getDuplicate()));
    }

    public void createIssueLinkTypeIfNotExists() {
        // The defaults are made only on an empty store, so a deleted Relates is not recreated
        // while any other prototype exists.
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
            getIssueLinkPrototype("Relates", "relates to", "", false, false);
            getIssueLinkPrototype("Depend", "is required for", "depends on", true, false);
        }
        duplicate = getIssueLinkPrototype(DUPLICATE, "is duplicated by", "duplicates", true, true);
        subtask = getIssueLinkPrototype(SUBTASK, "parent for", "subtask of", true, true);
    }


    private static String getUniqueLinkName(String initialName) {
        int counter = 0;
        String currentName = initialName;
        // Checks both direction fields. If "relates to" is taken, the next tries are "relates
        // to0", then "relates to1", and so on until one matches no prototype.
        while (!QueryOperations.isEmpty(QueryOperations.query(null, "IssueLinkPrototype", new Or(new PropertyEqual("sourceToTarget", currentName), new PropertyEqual("targetToSource", currentName))))) {
            currentName = initialName + counter;
            counter++;
        }
        return currentName;
    }

    /**
     * An existing prototype with this name is returned unchanged, and its labels and flags are not
     * updated. A new one gets labels made unique by getUniqueLinkName.
     */
    public static Entity getIssueLinkPrototype(final String name, String outwardName, String inwardName, boolean directed, boolean aggregation) {
        Entity result = IssueLinkPrototypeImpl.find(name);
        if (EntityOperations.equals(result, null)) {
            outwardName = getUniqueLinkName(outwardName);
            inwardName = getUniqueLinkName(inwardName);
            result = IssueLinkPrototypeImpl.constructor();
            __constructor__: {
                PrimitiveAssociationSemantics.set(result, "name", name, String.class);
                PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
                PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
                PrimitiveAssociationSemantics.set(result, "directed", Boolean.valueOf(directed), Boolean.class);
                PrimitiveAssociationSemantics.set(result, "aggregation", Boolean.valueOf(aggregation), Boolean.class);
            }
        }
        return result;
    }

}
