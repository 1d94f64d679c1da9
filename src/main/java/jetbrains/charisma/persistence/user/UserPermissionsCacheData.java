/*
 * Builds a snapshot of every user's effective permissions in one pass over the store, so later
 * permission checks need no per-user queries. It first preloads group membership, the roles
 * granted to groups and the roles granted to users into maps keyed by entity local id, and also
 * loads the issue-related permissions, archived projects, ordered projects and ordered project
 * custom fields. It then walks all users and combines each user's roles and groups into a
 * PermissionData. Users whose roles and groups give the same handle share one PermissionData,
 * which is stored in the inherited permissions map and linked from userPermissions.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All work happens in the constructor, so creating an instance is the same as recomputing the
 * cache from the current store contents.
 */
class UserPermissionsCacheData extends BaseUserPermissionsCacheData {

    private static final Log log = LogFactory.getLog(UserPermissionsCacheData.class);

    /**
     * Preloading has to finish before the user loop, because each PermissionData reads the shared
     * params and the preloaded maps. The trace branch logs a Throwable so that the caller's stack
     * shows who started the recalculation.
     */
    UserPermissionsCacheData() {
        if (log.isTraceEnabled()) {
            log.trace("Start (re)calculating user permissions", new Throwable());
        } else if (log.isDebugEnabled()) {
            log.debug("Start (re)calculating user permissions");
        }
        // The same start time is used for both debug messages, so the final figure includes the
        // preload time.
        long time = System.nanoTime();

        // The all-users group is added to every user's groups. Users who belong to no group get
        // this single shared NanoSet, which holds only that group.
        final Entity allUsersGroup = (Entity) ServiceLocator.getBean("allUsersGroup");
        final NanoSet allUsersSet = new NanoSet(allUsersGroup);

        final LongHashMap<Set<Entity>> userData = preloadGroups();
        final PermissionData.InitParams params = new PermissionData.InitParams();
        params.allGroupsData = preloadGroupRoles();
        final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = preloadUserRoles();

        // Keeps only permissions whose persistent class is IssueWorkItem, IssueComment, Issue or
        // Project. Permissions with a null class fail all four checks and are dropped.
        params.issueRelatedPermissions
                = SetSequence.fromSetWithValues(new HashSet<Permission>(), Sequence.fromIterable(((Sequence.fromArray(Permission.values())))).where(new IWhereFilter<Permission>() {
            public boolean accept(Permission it) {
                String persistentClass = it.getPersistentClass();
                return nullSafeEqualsIssueWorkItem(persistentClass, "IssueWorkItem") ||
                        nullSafeEqualsIssueComment(persistentClass, "IssueComment") ||
                        nullSafeEqualsIssue(persistentClass, "Issue") ||
                        nullSafeEqualsProject(persistentClass, "Project");
            }
        }));
        // Loaded once and passed through params, so every PermissionData sees the same set of
        // archived projects.
        params.archivedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), QueryOperations.query(null, "Project", new PropertyEqual("archived", Boolean.TRUE)));
        // Projects with needsToContinueImport set to true are left out. Projects where the
        // property is false or unset stay in, and the list is then ordered by
        // ProjectImpl.COMPARATOR.
        params.sortedProjects = new ArrayList<Entity>(Sequence.fromIterable(QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", Boolean.TRUE)))).toListSequence());
        Collections.sort(params.sortedProjects, ProjectImpl.COMPARATOR);
        // Orders all ProjectCustomField entities by the ordinal from getOrdinalNoCache.
        params.allProjectCustomFields = Sequence.fromIterable(QueryOperations.query(((Iterable<Entity>) QueryOperations.queryGetAll("ProjectCustomField")), "ProjectCustomField", ComparableGetterSort.create(null, new ComparableGetter() {
            public Comparable select(Entity it) {
                return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getOrdinalNoCache(it);
            }
        }, true))).toListSequence();

        if (log.isDebugEnabled()) {
            final long preloadTime = System.nanoTime() - time;
            // Integer division truncates to whole seconds, so 1,800,000,000 ns is logged as "1s".
            log.debug("Finish preloading security principals in: " + (preloadTime / 1000000000L) + "s");
        }

        // For each user, roles and groups are looked up by local id. A user with no UserRole gets
        // two empty sets, and a user with no group gets null groups at this point.
        for (Entity user : QueryOperations.queryGetAll("User")) {
            long id = user.getId().getLocalId();
            Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            Set<Entity> groups = userData.get(id);
            final Set<Entity> ur = pair == null ? Collections.<Entity>emptySet() : pair.getFirst();
            Set<Entity> r = pair == null ? Collections.<Entity>emptySet() : pair.getSecond();
            // The handle is computed before the all-users group is added. Because every user
            // receives that group, leaving it out of the key does not change which users share
            // data.
            String handle = PermissionData.createHandle(ur, groups);

            // Reuse step: a second user with the same handle maps to the existing PermissionData,
            // and no new one is built.
            if (permissions.containsKey(handle)) {
                userPermissions.put(getUserKey(user), permissions.get(handle));
                continue;
            }

            // Adding to groups changes the set stored in userData. Each user has their own set
            // there, so this affects only the current user.
            if (groups == null) {
                groups = allUsersSet;
            } else {
                groups.add(allUsersGroup);
            }
            PermissionData data = new PermissionData(ur, r, groups, handle, params);
            userPermissions.put(getUserKey(user), data);
            permissions.put(handle, data);
        }

        if (log.isDebugEnabled()) {
            time = System.nanoTime() - time;
            log.debug("Finish calculating user permissions in: " + (time / 1000000000L) + "s");
        }
    }

    /**
     * Groups UserRole entities by the local id of their user. The first set in each pair holds the
     * UserRole entities; the second holds the Role entities they point to. A role granted twice
     * appears once in the second set but twice in the first.
     */
    private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadUserRoles() {
        LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
        // UserRoles with no user link belong to groups and are handled by preloadGroupRoles.
        for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("user", null)))) {
            Entity user = AssociationSemantics.getToOne(userRole, "user");
            long id = user.getId().getLocalId();
            Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            Set<Entity> userRolesSet;
            Set<Entity> rolesSet;
            if (pair == null) {
                userRolesSet = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                rolesSet = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                pair = new Pair<Set<Entity>, Set<Entity>>(userRolesSet, rolesSet);
                userRoles.put(id, pair);
            } else {
                userRolesSet = pair.getFirst();
                rolesSet = pair.getSecond();
            }
            userRolesSet.add(userRole);
            rolesSet.add(AssociationSemantics.getToOne(userRole, "role"));
        }
        return userRoles;
    }

    /**
     * Same shape as preloadUserRoles, but keyed by the local id of the UserRole's userGroup. It
     * feeds params.allGroupsData.
     */
    private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadGroupRoles() {
        LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
        for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("userGroup", null)))) {
            Entity userGroup = AssociationSemantics.getToOne(userRole, "userGroup");
            long id = userGroup.getId().getLocalId();
            Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
            Set<Entity> userRolesSet;
            Set<Entity> rolesSet;
            if (pair == null) {
                userRolesSet = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                rolesSet = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                pair = new Pair<Set<Entity>, Set<Entity>>(userRolesSet, rolesSet);
                userRoles.put(id, pair);
            } else {
                userRolesSet = pair.getFirst();
                rolesSet = pair.getSecond();
            }
            userRolesSet.add(userRole);
            rolesSet.add(AssociationSemantics.getToOne(userRole, "role"));
        }
        return userRoles;
    }

    /**
     * Inverts each group's users link into a map from user local id to the groups that user
     * belongs to. A user in no group has no entry, so the constructor's lookup returns null.
     */
    private LongHashMap<Set<Entity>> preloadGroups() {
        LongHashMap<Set<Entity>> userGroups = new LongHashMap<Set<Entity>>();
        for (Entity userGroup : QueryOperations.queryGetAll("UserGroup")) {
            for (Entity user : AssociationSemantics.getToMany(userGroup, "users")) {
                long id = user.getId().getLocalId();
                Set<Entity> set = userGroups.get(id);
                if (set == null) {
                    set = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                    userGroups.put(id, set);
                }
                set.add(userGroup);
            }
        }
        return userGroups;
    }

    /**
     * Returns true when both arguments are null or a.equals(b). The four helpers have identical
     * bodies and differ only in name.
     */
    private static boolean nullSafeEqualsIssue(Object a, Object b) {
        return (a != null) ? a.equals(b) : a == (b);
    }

    private static boolean nullSafeEqualsIssueComment(Object a, Object b) {
        return (a != null) ? a.equals(b) : a == (b);
    }

    private static boolean nullSafeEqualsIssueWorkItem(Object a, Object b) {
        return (a != null) ? a.equals(b) : a == (b);
    }

    private static boolean nullSafeEqualsProject(Object a, Object b) {
        return (a != null) ? a.equals(b) : a == (b);
    }
}
