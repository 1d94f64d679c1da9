/*
 * Grants and revokes permissions by working through a Role that is found or created by its
 * permission-group name, plus the UserRole that links a user or group to that Role and a set of
 * projects. Each operation first changes the Role's permissions while running as the system user;
 * a failure there is logged and does not stop the project-link step that follows. Grants replace
 * the UserRole's project links with the given projects. Revokes either remove the given projects
 * or clear all of them. restrictTo is not supported.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackPermissionsManagerImpl implements InternalPermissionManager {

    protected static Log log = LogFactory.getLog(YouTrackPermissionsManagerImpl.class);

    @Override
    public void grantPermissionsToUser(String permissionGroup, Entity user, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
        // The Role is looked up by its name property, so every caller that uses the same
        // permissionGroup changes the same Role.
        final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");

        try {
            // Permission edits run inside SystemUserImpl.asSystem. An exception thrown by any
            // addPermission leaves the remaining permissions unadded.
            SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
                @Override
                public void invoke() throws Exception {
                    try {
                        for (Permission permission : Sequence.fromIterable(permissions)) {
                            ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(permission, role);
                        }
                    } catch (Exception e) {
                        // The exception is rethrown unchanged, so the outer catch receives the
                        // original exception.
                        throw e;
                    }
                }
            });
        } catch (Exception e) {
            // The error is logged and then swallowed, so the UserRole update below still runs even
            // if adding permissions failed.
            if (log.isErrorEnabled()) {
                log.error("Failed to add permission to role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
            }
        }

        // The holder object allows the anonymous visitor below to read a value that is reassigned
        // after the lookup. getFirst means that if several UserRoles link this Role, only the
        // first is changed.
        final Wrappers._T<Entity> modifiedUserRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "userRoles"), "UserRole", new LinkEqual("role", role))));
        if (EntityOperations.equals(modifiedUserRole.value, null)) {
            modifiedUserRole.value = UserRoleImpl.createRoleForUser(user, role);
        } else {
            // Clearing before linking makes a grant replace the projects instead of adding to
            // them. For example, an existing {A, B} granted with {C} ends as {C}, and an empty
            // projects list leaves none.
            DirectedAssociationSemantics.clearToMany(modifiedUserRole.value, "projects");
        }
        Sequence.fromIterable(((Iterable<Entity>) projects)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.createToMany(modifiedUserRole.value, "projects", it);
            }
        });
    }

    @Override
    public void revokePermissionsFromUser(String permissionGroup, Entity user, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
        final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");

        try {
            SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
                @Override
                public void invoke() throws Exception {
                    try {
                        for (Permission permission : Sequence.fromIterable(permissions)) {
                            ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).removePermission(permission, role);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
            });
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to revoke permissions from role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
            }
        }

        final Entity modifiedUserRole = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "userRoles"), "UserRole", new LinkEqual("role", role)));
        if (!(EntityOperations.equals(modifiedUserRole, null))) {
            // With projects given, only those links are removed. For example, {A, B, C} revoked
            // with {B} becomes {A, C}. An empty projects list removes every project link.
            if (!(QueryOperations.isEmpty(projects))) {
                Sequence.fromIterable(((Iterable<Entity>) projects)).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        DirectedAssociationSemantics.removeToMany(modifiedUserRole, "projects", it);
                    }
                });
            } else {
                DirectedAssociationSemantics.clearToMany(modifiedUserRole, "projects");
            }
        }
    }

    @Override
    public void grantPermissionsToGroup(String permissionGroup, Entity group, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
        final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");

        try {
            SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
                @Override
                public void invoke() throws Exception {
                    try {
                        for (Permission permission : Sequence.fromIterable(permissions)) {
                            ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(permission, role);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
            });
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to add permission to role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
            }
        }

        final Wrappers._T<Entity> modifiedUserRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(group, "groupRoles"), "UserRole", new LinkEqual("role", role))));
        if (EntityOperations.equals(modifiedUserRole.value, null)) {
            modifiedUserRole.value = UserRoleImpl.createRoleForGroup(group, role);
        } else {
            DirectedAssociationSemantics.clearToMany(modifiedUserRole.value, "projects");
        }
        Sequence.fromIterable(((Iterable<Entity>) projects)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.createToMany(modifiedUserRole.value, "projects", it);
            }
        });
    }

    @Override
    public void restrictTo(Iterable<Entity> projects) {
        // Every call fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
