/*
 * Stores roles as entities with a name and a to-many "permissions" link to Permission entities. It
 * converts between the Permission enum and those entities by matching the constant's name. run
 * registers this instance under "Role", and the static constructor later fetches it through
 * DnqUtils. Both constructor and findOrCreate set the name and log the creation to the "security"
 * log. Checking, adding and removing a permission all go through toDeprecated, so any of them may
 * create the Permission entity for a constant on its first use.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity "Role": a named set of permissions, linked ("permissions") to one entity of type "Permission" per
 * permission (named after the constant), as the stored roles keep them.
 */
public class RoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Role";
  /**
   * Entity type of the permission records, which are looked up by their "name" property.
   */
  private static final String PERMISSION_TYPE = "Permission";

  private static final Log securityLog = LogFactory.getLog("security");

  /**
   * Must run before constructor, because constructor fetches the instance registered here.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Always makes a new entity, even when a role of that name exists; findOrCreate is the path that
   * reuses one.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    securityLog.info("role " + name + " created");
    return entity;
  }

  public static Entity constructor(String name) {
    return ((RoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * The name takes part in the lookup only when "name" is among the queried attributes; with none
   * given, only the parent creator's query decides which existing role is returned.
   */
  public static Entity findOrCreate(String name, String... _queriedAttrs_) {
    final String nameValue = name;
    final Set<String> queriedAttrs = BasePersistentClassImpl.buildSet(_queriedAttrs_);
    final DnqUtils.QueryingEntityCreator parentCreator = DnqUtils.getEntityCreator(__ENTITY_TYPE__, queriedAttrs);
    return new DnqUtils.QueryingEntityCreator(__ENTITY_TYPE__) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parentCreator.query();
        if (queriedAttrs.contains("name")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("name", nameValue));
        }
        return result;
      }

      // Runs only for a newly made entity: the parent's hook first, then the name, which is set
      // whatever attributes were queried.
      public void created(Entity entity) {
        parentCreator.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", nameValue, String.class);
        securityLog.info("role " + nameValue + " created");
      }
    }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  /**
   * The stored entity of the permission, created on first use.
   */
  public static Entity toDeprecated(final Permission permission) {
    // Example: the first toDeprecated(READ_ISSUE) finds nothing and creates an entity named
    // "READ_ISSUE"; later calls find and return that one.
    return new DnqUtils.QueryingEntityCreator(PERMISSION_TYPE) {
      public Iterable<Entity> query() {
        return QueryOperations.query(null, PERMISSION_TYPE, new PropertyEqual("name", permission.name()));
      }

      public void created(Entity entity) {
        PrimitiveAssociationSemantics.set(entity, "name", permission.name(), String.class);
      }
    }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  /**
   * Scans the enum constants, so a missing name or one with no matching constant gives null
   * instead of the exception valueOf would throw.
   */
  public static Permission fromDeprecated(Entity permission) {
    String name = PrimitiveAssociationSemantics.get(permission, "name", String.class, null);
    for (Permission p : Permission.values()) {
      if (p.name().equals(name)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Entities whose names match no constant are dropped, so the result may be shorter than the
   * input; the order is kept.
   */
  public static Iterable<Permission> fromDeprecated(Iterable<Entity> permissions) {
    List<Permission> result = new ArrayList<Permission>();
    for (Entity entity : permissions) {
      Permission permission = fromDeprecated(entity);
      if (permission != null) {
        result.add(permission);
      }
    }
    return result;
  }

  public boolean hasPermission(Permission permission, Entity role) {
    // Even this query may create the Permission entity through toDeprecated.
    return QueryOperations.contains(AssociationSemantics.getToMany(role, "permissions"), toDeprecated(permission));
  }

  public void addPermission(Permission permission, Entity role) {
    // The check keeps a permission from being linked twice and keeps repeated calls from logging
    // again.
    if (!(hasPermission(permission, role))) {
      DirectedAssociationSemantics.createToMany(role, "permissions", toDeprecated(permission));
      // A role without a name is logged as "<no role>".
      securityLog.info("permission " + permission.name() + " added to role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"));
    }
  }

  public void removePermission(Permission permission, Entity role) {
    // Removing a permission the role lacks does nothing and logs nothing.
    if (hasPermission(permission, role)) {
      DirectedAssociationSemantics.removeToMany(role, "permissions", toDeprecated(permission));
      securityLog.info("permission " + permission.name() + " removed from role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"));
    }
  }
}
