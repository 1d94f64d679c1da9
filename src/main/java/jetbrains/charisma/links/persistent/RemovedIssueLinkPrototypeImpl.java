/*
 * Persistent class for RemovedIssueLinkPrototype entities, which record a link type after its
 * removal. The static constructor copies a live IssueLinkPrototype entity into a new record.
 * Association names and flags are stored as raw values, but the name and role texts are stored as
 * their presentations. The record is stamped with the removal time and the current user. Role
 * names, the name and the required-property check are then answered from the stored copy alone,
 * and find looks a record up by name.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class RemovedIssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {
    /**
     * Entity type key under which run registers this instance and under which constructor looks it
     * back up.
     */
    private static String __ENTITY_TYPE__ = "RemovedIssueLinkPrototype";

    public RemovedIssueLinkPrototypeImpl() {
    }

    public void run() {
        // The static constructor fetches its instance through this registration under the same
        // type key.
        DnqUtils.setPersistentClassInstance(RemovedIssueLinkPrototypeImpl.__ENTITY_TYPE__, this);
    }

    /**
     * Only values are copied from copy; no association to it is set on the new entity.
     */
    protected Entity _constructor(final Entity copy, String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        
        PrimitiveAssociationSemantics.set(
                entity, 
                "sourceToTargetAssociationName",
                (Comparable) PrimitiveAssociationSemantics.get((copy), "sourceToTargetAssociationName", String.class, null), 
                String.class
        );
        PrimitiveAssociationSemantics.set(
                entity, 
                "targetToSourceAssociationName",
                (Comparable) PrimitiveAssociationSemantics.get((copy), "targetToSourceAssociationName", String.class, null), 
                String.class
        );
        // Role and name texts go through the live prototype's presentation getters, so the record
        // stores presentation text at removal time rather than raw property values.
        PrimitiveAssociationSemantics.set(
              entity,
              "sourceToTarget",
              ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((copy), "IssueLinkPrototype")).getSourceToTargetPresentation(copy),
              String.class);
        PrimitiveAssociationSemantics.set(
              entity,
              "targetToSource",
              ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((copy), "IssueLinkPrototype")).getTargetToSourcePresentation(copy),
              String.class);
        PrimitiveAssociationSemantics.set(
                entity,
                "name",
                ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((copy), "IssueLinkPrototype")).getNamePresentation(copy),
                String.class
        );
        PrimitiveAssociationSemantics.set(
                entity, 
                "directed",
                (Comparable) PrimitiveAssociationSemantics.get((copy), "directed", Boolean.class, null), 
                Boolean.class
        );
        PrimitiveAssociationSemantics.set(
                entity, 
                "aggregation",
                (Comparable) PrimitiveAssociationSemantics.get(copy, "aggregation", Boolean.class, null), 
                Boolean.class
        );
        PrimitiveAssociationSemantics.set(
                entity, 
                "jiraId",
                (Comparable) PrimitiveAssociationSemantics.get(copy, "jiraId", String.class, null), 
                String.class
        );
        // Removal time in epoch milliseconds, with the acting user taken from the currentUser
        // bean.
        PrimitiveAssociationSemantics.set(entity, "removed", Long.valueOf(System.currentTimeMillis()), Long.class);
        DirectedAssociationSemantics.setToOne(
                entity, 
                "removedBy", 
                ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()
        );
        return entity;
    }

    public boolean isPropertyRequired(String name, Entity entity) {
        // targetToSource is required only for directed types, since only they read it for inward
        // roles; every other property is optional here.
        if (name.equals("targetToSource")) {
            return (Boolean) PrimitiveAssociationSemantics.get((entity), "directed", Boolean.class, null);
        } else {
            return false;
        }
    }

    public String getRoleName(final boolean outward, final Entity entity) {
        // Undirected types use sourceToTarget for both ends; directed ones use targetToSource only
        // when inward, e.g. outward=false with directed=true gives targetToSource.
        if (outward || !((Boolean) PrimitiveAssociationSemantics.get((entity), "directed", Boolean.class, null))) {
            return ((RemovedIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((entity), "RemovedIssueLinkPrototype")).getSourceToTargetPresentation(entity);
        }
        return ((RemovedIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((entity), "RemovedIssueLinkPrototype")).getTargetToSourcePresentation(entity);
       
    }

    public String getNamePresentation(final Entity entity) {
        return (String) PrimitiveAssociationSemantics.get((entity), "name", String.class, null);
    }

    private String getSourceToTargetPresentation(final Entity entity) {
        return (String) PrimitiveAssociationSemantics.get((entity), "sourceToTarget", String.class, null);
    }

    private String getTargetToSourcePresentation(final Entity entity) {
        return (String) PrimitiveAssociationSemantics.get((entity), "targetToSource", String.class, null);
    }

    public static Entity constructor(Entity copy) {
        // Fetches the registered instance without an entity, then builds and returns the new
        // record.
        return ((RemovedIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((null), RemovedIssueLinkPrototypeImpl.__ENTITY_TYPE__))._constructor(copy, RemovedIssueLinkPrototypeImpl.__ENTITY_TYPE__);
    }

    @Nullable
    public static Entity find(String name) {
        // Returns the first record whose name equals the argument, or null when none does; when
        // names repeat, the query decides which one comes first.
        return QueryOperations.getFirst(QueryOperations.query(null, "RemovedIssueLinkPrototype", new PropertyEqual("name", name)));
    }
}
