/*
 * Contract that supplies the groups, and in one method also users, offered for visibility, taken
 * from a parser context, a project or an issue, with an optional nullable sort key.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.Nullable;

public interface VisibilityOptionsProvider {
    Iterable<Entity> getSortedGroupsForVisibility(IContext context, @Nullable String sort);

    Iterable<Entity> getAllGroupsForVisibility(IContext context);

    Iterable<Entity> getSortedGroupsForVisibility(Entity project, @Nullable String sort);

    Iterable<Entity> getSortedGroupsAndUsersForVisibility(Iterable<Entity> usersAndGroups, Entity issue, String filter);
}
