/*
 * Seeds and maintains users, roles and user groups in the entity store for the Security interface,
 * and tracks the root and guest users. initPermissionScheme runs in a fixed order: it creates
 * missing roles from the scheme's permission groups, then creates or updates users, and seeds
 * groups only while the all-users group has no group roles. createRoot and restoreRoot both give
 * the root user system-admin permissions on an empty project set. The root and guest users are
 * cached in fields after their first lookup. The membership methods refuse to touch any group
 * flagged allUsersGroup.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.DefaultRole;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class BaseSecurity implements Security {

  protected static Log log = LogFactory.getLog(BaseSecurity.class);

  /**
   * Cached root user, filled lazily by getRoot and replaced by restoreRoot; subclasses can set it
   * because it is protected.
   */
  protected Entity root;
  /**
   * Cached guest user; it stays null while no user has the login "guest", so every getGuest call
   * repeats the query until one exists.
   */
  private Entity guest;

  /**
   * Creates the root user without checking whether the login is already taken; createRoot performs
   * that check before calling this.
   */
  protected Entity doCreateRoot(String login, String password, String fullname) {
    UserGroupRootImpl.getAllUsersGroup();
    Entity root = UserImpl.constructor(login);
    PrimitiveAssociationSemantics.set(root, "fullName", fullname, String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    // Email and Jabber are set only when their configuration parameters are non-null and
    // non-empty; otherwise the user keeps neither.
    String rootEmail = ConfigurationParameter.getParameter("root.email");
    String rootJabber = ConfigurationParameter.getParameter("root.jabber");
    if (rootEmail != null && rootEmail.length() > 0) {
      PrimitiveAssociationSemantics.set(root, "email", rootEmail, String.class);
    }
    if (rootJabber != null && rootJabber.length() > 0) {
      PrimitiveAssociationSemantics.set(root, "jabberAccountName", rootJabber, String.class);
    }
    ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(DefaultRole.SYSTEM_ADMIN.getName(), root, DefaultRole.SYSTEM_ADMIN.getPermissions(), QueryOperations.empty("Project"));
    // The first flush writes the user and its admin grant before the saved-query subscription and
    // root marking run; the flush below writes those before the user is returned.
    DnqUtils.getCurrentTransientSession().flush();
    ((DefaultSavedQueriesProvider) ServiceLocator.getBean("savedQueriesProvider")).subscribe(root);
    ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).markAsRoot(root);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isDebugEnabled()) {
      log.debug("Created user '" + login + "'");
    }
    return root;
  }

  /**
   * Looks up each scheme user by login and creates it only when absent, with full name and hashed
   * password. An existing user keeps its name and password, but its banned flag is always
   * overwritten from the scheme. The session is flushed after each user.
   */
  protected void createUsers(final DefaultPermissionScheme dps, final Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    for (IMapping<String, DefaultPermissionScheme.UserInfo> record : MapSequence.fromMap(dps.getUsers())) {
      String userLogin = record.key();
      DefaultPermissionScheme.UserInfo info = record.value();
      // getFirst yields null when no user has this login, which selects the creation branch below.
      Entity user = QueryOperations.<Entity>getFirst(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", userLogin)));
      if (EntityOperations.equals(user, null)) {
        UserGroupRootImpl.getAllUsersGroup();
        user = UserImpl.constructor(userLogin);
        PrimitiveAssociationSemantics.set(user, "fullName", info.getFullName(), String.class);
        PrimitiveAssociationSemantics.setHashed(user, "password", info.getPassword());
        if (log.isDebugEnabled()) {
          log.debug("Created user '" + userLogin + "'");
        }
      }
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).setBanned(info.getBanned(), user);
      // A user whose permission group is not a key in permissionGroups still gets created and has
      // its ban flag set, but receives no grant. For example, a group named "X" with no "X" entry
      // is silently skipped.
      if (MapSequence.fromMap(permissionGroups).containsKey(info.getPermissionGroup())) {
        ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(info.getPermissionGroup(), user, MapSequence.fromMap(permissionGroups).get(info.getPermissionGroup()).getPermissions(), QueryOperations.empty("Project"));
      }
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Grants the all-users group its scheme permission group only if that group is present in the
   * map. It then finds or creates each named group and rewrites its description and addNewUser
   * flag on every run.
   */
  protected void createUserGroups(final DefaultPermissionScheme dps, final Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    Entity allUsersGroup = UserGroupRootImpl.getAllUsersGroup();
    String allUsersGroupPermissionsGroup = dps.getAllUsersGroupPermissionGroup();
    if (MapSequence.fromMap(permissionGroups).containsKey(allUsersGroupPermissionsGroup)) {
      ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToGroup(allUsersGroupPermissionsGroup, allUsersGroup, MapSequence.fromMap(permissionGroups).get(allUsersGroupPermissionsGroup).getPermissions(), QueryOperations.empty("Project"));
    }
    for (IMapping<String, DefaultPermissionScheme.UserGroupInfo> record : MapSequence.fromMap(dps.getUserGroups())) {
      String name = record.key();
      DefaultPermissionScheme.UserGroupInfo info = record.value();
      // A null source queries over all UserGroup entities, unlike the user lookups, which start
      // from UserImpl.all().
      Entity ug = QueryOperations.<Entity>getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
      if (EntityOperations.equals(ug, null)) {
        ug = UserGroupImpl.constructor(name);
      }
      // Unlike the all-users grant above, the grant below looks up the group's permission group
      // without a containsKey check, so each scheme group is expected to name a permission group
      // the scheme defines.
      PrimitiveAssociationSemantics.set(ug, "description", info.getDescription(), String.class);
      PrimitiveAssociationSemantics.set(ug, "addNewUser", info.getAddNewUsers(), Boolean.class);
      ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToGroup(info.getPermissionGroup(), ug, MapSequence.fromMap(dps.getPermissionGroups()).get(info.getPermissionGroup()).getPermissions(), QueryOperations.empty("Project"));
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Roles that already exist are left unchanged: their description and permissions are written
   * only when the role is first created here. Users are processed next, then groups.
   */
  @Override
  public void initPermissionScheme(DefaultPermissionScheme dps) {
    final Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups = dps.getPermissionGroups();
    for (IMapping<String, DefaultPermissionScheme.PermissionGroupInfo> record : MapSequence.fromMap(permissionGroups)) {
      String roleName = record.key();
      DefaultPermissionScheme.PermissionGroupInfo info = record.value();
      Entity role = QueryOperations.<Entity>getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName)));
      if (EntityOperations.equals(role, null)) {
        role = RoleImpl.constructor(roleName);
        // The role description is stored as a blob rather than as a plain string property.
        PrimitiveAssociationSemantics.setBlob(role, "description", info.getDescription());
        for (Permission p : Sequence.fromIterable(info.getPermissions())) {
          // Each scheme permission is converted by RoleImpl.toDeprecated before being linked to
          // the new role.
          DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(p));
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
    createUsers(dps, permissionGroups);
    // Groups are seeded only while the all-users group has no group roles. If the scheme's
    // all-users permission group is missing from the map, createUserGroups grants it nothing, so
    // groupRoles stays empty and group seeding repeats on every call.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(UserGroupRootImpl.getAllUsersGroup(), "groupRoles"))) {
      createUserGroups(dps, permissionGroups);
    }
  }

  /**
   * Does nothing when any user already holds this login, whether or not that user is root.
   */
  @Override
  public void createRoot(String login, String password, String fullname) {
    if (QueryOperations.isEmpty(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", login)))) {
      doCreateRoot(login, password, fullname);
    }
  }

  /**
   * Looks up the root inside its own transaction only while the cache is null, then throws
   * IllegalStateException if no root exists; once found, the cached entity is returned without
   * further queries.
   */
  @NotNull
  @Override
  public Entity getRoot() {
    if (EntityOperations.equals(root, null)) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          root = UserImpl.findRoot();
        }
      });
    }
    if (EntityOperations.equals(root, null)) {
      throw new IllegalStateException("root is not created");
    }
    return root;
  }

  /**
   * May return null; the result is cached only once a user with the login "guest" has been found.
   */
  @Override
  public Entity getGuest() {
    if (EntityOperations.equals(guest, null)) {
      guest = QueryOperations.<Entity>getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "guest")));
    }
    return guest;
  }

  /**
   * Linking a user to the group flagged allUsersGroup is ignored without error.
   */
  @Override
  public void addUserToUserGroup(Entity user, Entity group) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", group);
    }
  }

  /**
   * Unlinking from the group flagged allUsersGroup is likewise ignored.
   */
  @Override
  public void removeUserFromUserGroup(Entity user, Entity group) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.removeManyToMany(user, "groups", "users", group);
    }
  }

  /**
   * Nothing is linked if either the child or the parent is the all-users group, so that group
   * never enters the group hierarchy.
   */
  @Override
  public void addGroupToParentGroup(Entity userGroup, Entity parent) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) && !((Boolean) PrimitiveAssociationSemantics.get(parent, "allUsersGroup", Boolean.class, null))) {
      AggregationAssociationSemantics.createOneToMany(parent, "children", "parent", userGroup);
    }
  }

  /**
   * The same all-users check applies, so no link involving that group is removed.
   */
  @Override
  public void removeGroupFromParentGroup(Entity userGroup, Entity parent) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) && !((Boolean) PrimitiveAssociationSemantics.get(parent, "allUsersGroup", Boolean.class, null))) {
      AggregationAssociationSemantics.removeOneToMany(parent, "children", "parent", userGroup);
    }
  }

  /**
   * Finds the root by scanning all users for the root mark, frees the wanted login, and creates a
   * root named after the login if none exists. It then sets the login and password, lifts any ban
   * and regrants system admin. For example, restoring login "boss" while another user holds it
   * first renames that user to a generated login, then gives "boss" to the root.
   */
  @Override
  public void restoreRoot(String login, String password) {
    Entity root = QueryOperations.<Entity>getFirst(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("User"))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it);
      }
    }));
    ensureUserCanTakeLogin(login, root);
    // The flush writes any rename of the previous login owner before the root's login is changed
    // below.
    DnqUtils.getCurrentTransientSession().flush();
    if (EntityOperations.equals(root, null)) {
      root = UserImpl.constructor(login);
      PrimitiveAssociationSemantics.set(root, "fullName", login, String.class);
      ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).markAsRoot(root);
    }
    // Updating the cache means getRoot returns this entity directly, without a lookup.
    this.root = root;
    PrimitiveAssociationSemantics.set(root, "login", login, String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).setBanned(false, root);
    ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(DefaultRole.SYSTEM_ADMIN.getName(), root, DefaultRole.SYSTEM_ADMIN.getPermissions(), QueryOperations.empty("Project"));
  }

  /**
   * When the given user already has the login, nothing changes. Otherwise any other holder of that
   * login is renamed to a value LoginUtils.generate derives from its current login.
   */
  private void ensureUserCanTakeLogin(String login, Entity user) {
    // if another user already holds the wanted login, give that user a generated one
    if (!(((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).equals(login))) {
      Entity currentLoginOwner = QueryOperations.<Entity>getFirst(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", login)));
      if (!(EntityOperations.equals(currentLoginOwner, null))) {
        PrimitiveAssociationSemantics.set(currentLoginOwner, "login", LoginUtils.generate(((String) PrimitiveAssociationSemantics.get(currentLoginOwner, "login", String.class, "<no user>"))), String.class);
      }
    }
  }

  /**
   * Returns immediately: this class keeps no permission cache to wait for.
   */
  @Override
  public void waitForPermissionCacheRecalculation() {
    // do nothing
  }

}
