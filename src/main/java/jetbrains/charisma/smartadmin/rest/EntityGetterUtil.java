/*
 * Looks up roles, permissions, users, groups, user roles, projects and issue link types by name.
 * Each method hands its lookup result to ResponseUtil.assertExist together with a type label, the
 * requested name and the caller's shouldExist flag, then returns the result unchanged. Callers
 * pass true when the entity must already be there and false when creating one, as PUT on a user
 * login does.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityGetterUtil {
    /**
     * Matches the name exactly and takes the first role if several share it.
     */
    public static Entity getRole(String roleName, boolean shouldExist) {
        Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName)));
        ResponseUtil.assertExist("Role", role, roleName, shouldExist);
        return role;
    }

    public static jetbrains.youtrack.core.security.Permission getPermission(String permissionName, boolean shouldExist) {
        jetbrains.youtrack.core.security.Permission permission = null;
        try {
            // Unknown or differently cased names make Enum.valueOf throw IllegalArgumentException;
            // the catch turns that into null so assertExist can report it.
            permission = Enum.valueOf(jetbrains.youtrack.core.security.Permission.class, permissionName);
        } catch (IllegalArgumentException ignored) {
        }
        ResponseUtil.assertExist("Permission", permission, permissionName, shouldExist);
        return permission;
    }

    public static Entity getUser(String login, boolean shouldExist) {
        Entity user = UserImpl.findUser(login);
        ResponseUtil.assertExist("User", user, login, shouldExist);
        return user;
    }

    public static Entity getUserGroup(String groupName, boolean shouldExist) {
        Entity userGroup = UserGroupImpl.findUserGroup(groupName);
        ResponseUtil.assertExist("Group", userGroup, groupName, shouldExist);
        return userGroup;
    }

    /**
     * Searches only among the given group's user roles, matching the name of each one's linked
     * Role, so a role of that name held through another group is not found.
     */
    public static Entity getUserRole(Entity group, String userRoleName, boolean shouldExist) {
        Entity userRole = QueryOperations.getFirst(QueryOperations.query(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", userRoleName), "Role")));
        ResponseUtil.assertExist("Role", userRole, userRoleName, shouldExist);
        return userRole;
    }

    /**
     * Projects are matched on shortName, the value ProjectBean exposes as id.
     */
    public static Entity getProject(String projectShortName, boolean shouldExist) {
        Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", projectShortName)));
        ResponseUtil.assertExist("Project", project, projectShortName, shouldExist);
        return project;
    }

    public static Entity getIssueLinkPrototype(String linkName, boolean shouldExist) {
        Entity issueLinkPrototype = IssueLinkPrototypeImpl.find(linkName);
        ResponseUtil.assertExist("Issue link type", issueLinkPrototype, linkName, shouldExist);
        return issueLinkPrototype;
    }

}
