/*
 * Keeps the cached permissions consistent with the store by calling Security.invalidate when a
 * change touches data that UserPermissionsCacheData reads. start registers one entity listener per
 * relevant type on the legacy events multiplexer, and destroy removes them in reverse order. Each
 * listener calls invalidate either for every event it handles or only when specific links or
 * properties changed. Separately, after every session flush, flushed calls Security.checkValid.
 * start must run before changes can be seen, because the listener fields are null until then.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;

public class UserPermissionsCacheInvalidationListener implements TransientStoreSessionListener, DisposableBean {

    protected static Log log = LogFactory.getLog(UserPermissionsCacheInvalidationListener.class);
    private IEntityListener listenerProjectCustomField = null;
    private IEntityListener listenerCustomFieldPrototype = null;
    private IEntityListener rolesListener = null;
    private IEntityListener userRolesListener = null;
    private IEntityListener usersListener = null;
    private IEntityListener userGroupsListener = null;
    private IEntityListener projectsListener = null;

    /**
     * Runs after every flush whatever was changed, and leaves it to Security.checkValid to act on
     * any earlier invalidate.
     */
    public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
        ((Security) ServiceLocator.getBean("security")).checkValid();
    }

    /**
     * This listener needs nothing at these flush stages, so these hooks do nothing.
     */
    public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    }

    @Deprecated
    public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    }

    public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
    }

    public void start() {
        if (log.isDebugEnabled()) {
            log.debug("Adding listeners to invalidate cached user permissions to project custom fields");
        }
        // Any add, remove or update of a project custom field invalidates the cache, because
        // UserPermissionsCacheData loads the full ordered list of these fields.
        listenerProjectCustomField = new EntityAdapter<Entity>() {
            @Override
            public void addedSyncAfterConstraints(Entity added) {
                invalidate();
            }

            @Override
            public void removedSyncAfterConstraints(Entity removed) {
                invalidate();
            }

            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                invalidate();
            }
        };
        // For prototypes, only updates are handled. Adding or removing a prototype does not
        // invalidate.
        listenerCustomFieldPrototype = new EntityAdapter<Entity>() {
            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                invalidate();
            }
        };
        // Role updates invalidate only when the permissions link changed, so renaming a role, for
        // example, keeps the cache.
        rolesListener = new EntityAdapter<Entity>() {
            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                if (EntityOperations.hasChanges((TransientEntity) old, "permissions")) {
                    invalidate();
                }
            }
        };
        // Every UserRole update invalidates. Adding or removing a UserRole is expected to show up
        // as a change to the user's or group's roles link.
        userRolesListener = new EntityAdapter<Entity>() {
            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                invalidate();
            }
        };
        // New users invalidate because they have no cache entry yet. Updates invalidate only when
        // group membership or user roles changed, which are the two inputs to a user's handle.
        usersListener = new EntityAdapter<Entity>() {
            @Override
            public void addedSyncAfterConstraints(Entity added) {
                invalidate();
            }

            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                if (EntityOperations.hasChanges((TransientEntity) old, "groups") ||
                        EntityOperations.hasChanges((TransientEntity) old, "userRoles")) {
                    invalidate();
                }
            }
        };
        // Group updates invalidate only when groupRoles changed. Changes to membership are caught
        // through the User listener's groups check.
        userGroupsListener = new EntityAdapter<Entity>() {
            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                if (EntityOperations.hasChanges((TransientEntity) old, "groupRoles")) {
                    invalidate();
                }
            }
        };
        projectsListener = new EntityAdapter<Entity>() {
            @Override
            public void removedSyncAfterConstraints(Entity removed) {
                invalidate();
            }

            @Override
            public void updatedSyncAfterConstraints(Entity old, Entity current) {
                // archived and needsToContinueImport decide the archived set and which projects
                // are in the sorted list. A change to name also triggers a recompute.
                if (EntityOperations.hasChanges((TransientEntity) old, "needsToContinueImport") ||
                        EntityOperations.hasChanges((TransientEntity) old, "archived") ||
                        EntityOperations.hasChanges((TransientEntity) old, "name")) {
                    invalidate();
                }
            }

            @Override
            public void addedSyncAfterConstraints(Entity added) {
                invalidate();
            }
        };
        // Registration is keyed by entity type name. destroy must use the same names and listener
        // instances to unregister them.
        EventsMultiplexerLegacy.getInstance().addListener("ProjectCustomField", listenerProjectCustomField);
        EventsMultiplexerLegacy.getInstance().addListener("CustomFieldPrototype", listenerCustomFieldPrototype);
        EventsMultiplexerLegacy.getInstance().addListener("Role", rolesListener);
        EventsMultiplexerLegacy.getInstance().addListener("UserRole", userRolesListener);
        EventsMultiplexerLegacy.getInstance().addListener("User", usersListener);
        EventsMultiplexerLegacy.getInstance().addListener("UserGroup", userGroupsListener);
        EventsMultiplexerLegacy.getInstance().addListener("Project", projectsListener);
    }

    @Override
    public void destroy() throws Exception {
        // Spring calls this on shutdown. It unregisters in the reverse order of start.
        EventsMultiplexerLegacy.removeListenerSafe("Project", projectsListener);
        EventsMultiplexerLegacy.removeListenerSafe("UserGroup", userGroupsListener);
        EventsMultiplexerLegacy.removeListenerSafe("User", usersListener);
        EventsMultiplexerLegacy.removeListenerSafe("UserRole", userRolesListener);
        EventsMultiplexerLegacy.removeListenerSafe("Role", rolesListener);
        EventsMultiplexerLegacy.removeListenerSafe("CustomFieldPrototype", listenerCustomFieldPrototype);
        EventsMultiplexerLegacy.removeListenerSafe("ProjectCustomField", listenerProjectCustomField);
    }

    /**
     * Looks up the security bean on each call instead of keeping a reference.
     */
    private void invalidate() {
        ((Security) ServiceLocator.getBean("security")).invalidate();
    }
}
