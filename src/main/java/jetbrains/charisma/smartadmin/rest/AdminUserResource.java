/*
 * Serves the user administration REST endpoints: listing users by filter, reading one user,
 * creating or updating users, listing a user's groups and roles, and adding or removing group
 * membership. Every endpoint first checks that the caller is logged in, then checks the
 * permissions it needs, then resolves logins and group names through EntityGetterUtil or UserImpl,
 * whose results go to ResponseUtil.assertExist. Creating a user through PUT and changing group
 * membership call RestUtil.waitForPermissionCacheRecalculation before replying. Results are
 * returned as UserRef, UserBean, UserGroupRef or UserRole objects, rendered as XML or JSON in
 * UTF-8.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.user.PasswordGenerator;

@Path("/admin/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminUserResource implements Resource {

    public AdminUserResource() {
    }

    // Lists at most 10 users matching the optional group, role, project and permission filters,
    // sorted by login ascending. start is an offset into that sorted list: start=20 yields users
    // 21 to 30, while null, 0 or a negative value starts from the first user.
    @GET
    public List<UserRef> get(@QueryParam("group") String group, @QueryParam("role") String role, @QueryParam("project") String project, @QueryParam("permission") String permission, @QueryParam("start") Integer start) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USER, null);

        Iterable<Entity> users = find(group, role, project, permission);
        // Sorting has to come before skip and take, otherwise each page would be cut from an
        // unordered result and pages could overlap.
        users = QueryOperations.query(users, "User", new SortByProperty(null, "login", true));
        if (start != null && start > 0) {
            users = QueryOperations.skip(users, start);
        }
        // The page size is fixed at 10; no query parameter changes it.
        users = QueryOperations.take(users, 10);
        return ListSequence.fromListWithValues(new ArrayList<UserRef>(),
          Sequence.fromIterable(users).select(new ISelector<Entity, UserRef>() {
                        public UserRef select(Entity u) {
                            return new UserRef(u);
                        }
                    }));
    }

    // Returns the full profile of one user. READ_USER, READ_NOT_OWN_PROFILE and READ_PROFILE are
    // all checked unconditionally, even when the login is the caller's own, and the login is
    // looked up as an entity that must exist.
    @GET
    @Path("/{login}")

    public UserBean get_Login(@PathParam("login") String login) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USER, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_NOT_OWN_PROFILE, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_PROFILE, null);

        return new UserBean(EntityGetterUtil.getUser(login, true));
    }

    // Creates a user with the given login and, unlike post, never updates an existing one. Needs
    // CREATE_USER, and email goes through ResponseUtil.isRequired.
    @PUT
    @Path("/{login}")

    public Response put_Login(@PathParam("login") String login, @QueryParam("fullName") String fullName, @QueryParam("email") String email, @QueryParam("jabber") String jabber, @QueryParam("password") String password) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.CREATE_USER, null);

        // Looks the login up with shouldExist false, the opposite of the other endpoints; only the
        // assertExist check inside matters, since the returned entity is discarded.
        EntityGetterUtil.getUser(login, false);
        ResponseUtil.isRequired("email", email);

        Entity user = UserImpl.constructor(login);
        // A missing or empty password is replaced by a generated one; either way it is stored
        // through setHashed.
        PrimitiveAssociationSemantics.setHashed(user, "password", password != null && password.length() > 0 ? password : PasswordGenerator.generate());
        // An empty fullName falls back to the login, so login "jdoe" sent without fullName gets
        // the full name "jdoe".
        PrimitiveAssociationSemantics.set(user, "fullName", fullName != null && fullName.length() > 0 ? fullName : login, String.class);
        PrimitiveAssociationSemantics.set(user, "email", email, String.class);
        // jabber is written even when null or empty, unlike post, which skips empty values.
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).fixLogin(user);

        // Waits for permission cache recalculation before responding, as the group membership
        // endpoints do.
        RestUtil.waitForPermissionCacheRecalculation();
        // The URL is built from the login read back from the entity after fixLogin, not from the
        // request parameter, so any change fixLogin made to the login shows in it.
        return ResponseUtil.created(RestAdminUrls.getUserUrl(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")));
    }

    // Creates the user if the login is unknown, otherwise updates it. Only login is required up
    // front; email becomes required only for a new user, and a new user gets a generated password
    // because this endpoint takes no password parameter.
    @POST

    public UserBean post(@QueryParam("login") String login, @QueryParam("fullName") String fullName, @QueryParam("email") String email, @QueryParam("jabber") String jabber) {
        IsLoggedInSecurityConstraint.check();

        ResponseUtil.isRequired("login", login);

        UserBean u = null;
        Entity user = UserImpl.findUser(login);
        // The permission check runs before the null test and receives the user as found, so for an
        // unknown login it is given null.
        RequirePermissionToCreateUpdateUserProfileSecurityConstraint.check(user);
        if (EntityOperations.equals(user, null)) {
            ResponseUtil.isRequired("email", email);
            user = UserImpl.constructor(login);
            PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
        }
        // On update, empty fullName and jabber leave the stored values alone, but email is written
        // whenever it is not null, so email="" replaces the stored address with an empty string.
        if (fullName != null && fullName.length() > 0) {
            PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
        }
        if (email != null) {
            PrimitiveAssociationSemantics.set(user, "email", email, String.class);
        }
        if (jabber != null && jabber.length() > 0) {
            PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
        }
        // Flushes the transient session so pending changes are written before the UserBean is
        // built from the entity.
        DnqUtils.getCurrentTransientSession().flush();
        return new UserBean(user);
    }

    // Lists the groups returned by UserImpl.getUserGroups for the user, sorted by group name
    // ascending; needs READ_USER and READ_USERGROUP and an existing user.
    @GET
    @Path("/{login}/group")

    public List<UserGroupRef> get_LoginGroup(@PathParam("login") String login) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USER, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USERGROUP, null);

        Entity user = EntityGetterUtil.getUser(login, true);
        return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, UserGroupRef>() {
            public UserGroupRef select(Entity it) {
                return new UserGroupRef(it);
            }
        }));
    }

    // Adds the user to the group; both must exist. Needs UPDATE_USER and READ_USERGROUP, and waits
    // for permission cache recalculation before replying with 200 OK.
    @POST
    @Path("/{login}/group/{group}")

    public Response post_LoginGroupGroup(@PathParam("login") String login, @PathParam("group") String group) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_USER, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USERGROUP, null);

        Entity user = EntityGetterUtil.getUser(login, true);
        Entity ug = EntityGetterUtil.getUserGroup(group, true);
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).addGroup(ug, user);
        RestUtil.waitForPermissionCacheRecalculation();
        return Response.ok().build();
    }

    // Removes the user from the group with the same checks and the same ordering as
    // post_LoginGroupGroup; the reply is 200 OK.
    @DELETE
    @Path("/{login}/group/{group}")

    public Response delete_LoginGroupGroup(@PathParam("login") String login, @PathParam("group") String group) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_USER, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USERGROUP, null);

        Entity user = EntityGetterUtil.getUser(login, true);
        Entity ug = EntityGetterUtil.getUserGroup(group, true);
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).removeGroup(ug, user);
        RestUtil.waitForPermissionCacheRecalculation();
        return Response.ok().build();
    }

    // Lists the user's roles from UserHelper.getUserRolesLegacy, each as a role name plus a map of
    // the projects it covers; needs READ_USER and READ_ROLE.
    @GET
    @Path("/{login}/role")

    public List<UserRole> get_LoginRole(@PathParam("login") String login) {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USER, null);
        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_ROLE, null);

        Entity user = EntityGetterUtil.getUser(login, true);
        return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(UserHelper.getUserRolesLegacy(user)).select(new ISelector<Entity, UserRole>() {
            public UserRole select(Entity it) {
                // Maps project shortName to project name; a HashMap keeps no order, and two
                // projects with the same shortName collapse into one entry.
                Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
                Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
                    }
                });
                // The role name falls back to "<no role>" when none is found.
                return new UserRole(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "role"), "name", String.class, "<no role>"), projects);
            }
        }));
    }

    // Resolves each non-empty filter to its entity or enum constant and asserts that it exists;
    // null or empty filters stay null when passed to UserHelper.getFilteredUsers.
    private Iterable<Entity> find(String group, String role, String project, String permission) {
        Entity g = null;
        if (group != null && group.length() > 0) {
            g = UserGroupImpl.findUserGroup(group);
            ResponseUtil.assertExist("Group", g, group, true);
        }
        Entity r = null;
        if (role != null && role.length() > 0) {
            // Roles are matched on exact name and the first match is taken.
            r = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", role)));
            ResponseUtil.assertExist("Role", r, role, true);
        }
        Entity p = null;
        if (project != null && project.length() > 0) {
            p = ProjectImpl.findProject(project);
            ResponseUtil.assertExist("Project", p, project, true);
        }
        jetbrains.youtrack.core.security.Permission perm = null;
        if (permission != null && permission.length() > 0) {
            // Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown
            // names; catching it leaves perm null so assertExist reports it, e.g. "READ_USER"
            // resolves but "read_user" does not.
            try {
                perm = Enum.valueOf(jetbrains.youtrack.core.security.Permission.class, permission);
            } catch (IllegalArgumentException ignored) {
            }
            ResponseUtil.assertExist("Permission", perm, permission, true);
        }
        return UserHelper.getFilteredUsers(g, r, p, perm);
    }
}
