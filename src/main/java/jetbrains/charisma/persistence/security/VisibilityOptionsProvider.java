package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.Nullable;

public interface VisibilityOptionsProvider {
    Iterable<Entity> getSortedGroupsForVisibility(IContext context, @Nullable String sort);

    Iterable<Entity> getAllGroupsForVisibility(IContext context);

    /**
     * The groups and users the issue (or its comment, attachment) can be made visible to, matching the filter,
     * the ones already chosen first.
     */
    Iterable<Entity> getSortedGroupsAndUsersForVisibility(Iterable<Entity> usersAndGroups, Entity issue, @Nullable String filter);
}
