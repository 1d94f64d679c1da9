/*
 * Describes the starting permission scheme as three maps keyed by name and kept in insertion
 * order: one role per DefaultRole with its description and permissions, the guest user, and the
 * "New Users" group. createInitialData seeds a store only when it has no root user. It first hands
 * a fresh scheme to the security bean's initPermissionScheme and only then creates the root
 * account. The nested info classes hold their values in final fields and expose them through
 * getters.
 */
package jetbrains.youtrack.core.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.user.PasswordGenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The users, groups and roles of a new installation (Security.initPermissionScheme): the roles of DefaultRole,
 * the guest, the group "All Users" as Observer and the group "New Users", which registered users join, as Reporter.
 */
public class DefaultPermissionScheme {
  /**
   * Used only by createInitialData, to report a generated root password.
   */
  protected static Log log = LogFactory.getLog(DefaultPermissionScheme.class);

  public static final String ROOT_LOGIN = "root";
  public static final String NEW_USERS_GROUP = "New Users";

  /**
   * Role name to role info; LinkedHashMap keeps DefaultRole declaration order, so the roles come
   * out Observer, Reporter, Developer, Project Admin, System Admin.
   */
  private final Map<String, PermissionGroupInfo> permissionGroups = new LinkedHashMap<String, PermissionGroupInfo>();
  private final Map<String, UserInfo> users = new LinkedHashMap<String, UserInfo>();
  private final Map<String, UserGroupInfo> userGroups = new LinkedHashMap<String, UserGroupInfo>();

  public DefaultPermissionScheme() {
    for (DefaultRole role : DefaultRole.values()) {
      // getPermissions returns the role's own EnumSet, so each PermissionGroupInfo shares that set
      // object with the enum constant rather than holding a copy.
      permissionGroups.put(role.getName(), new PermissionGroupInfo(role.getDescription(), role.getPermissions()));
    }
    // Each scheme instance gives the guest a fresh random 12-character password. The guest is not
    // banned and has no direct role (null).
    users.put(UserImpl.GUEST_LOGIN, new UserInfo("Guest", PasswordGenerator.generate(), false, null));
    // The true flag is addNewUsers; the group's role is Reporter, referenced by name, so it must
    // match a key of permissionGroups.
    userGroups.put(NEW_USERS_GROUP, new UserGroupInfo("Registered users join this group", true, DefaultRole.REPORTER.getName()));
  }

  /**
   * First-start data: on a store without a root user, creates the roles, the guest, the groups and the root user,
   * whose password is the setting jetbrains.youtrack.overrideRootPassword (generated and logged when not set).
   * Runs inside the caller's transaction.
   */
  public static void createInitialData() {
    // The root lookup compared with null means no root exists yet. Any existing root turns the
    // whole method into a no-op, so later starts never reseed the store.
    if (!(EntityOperations.equals(UserImpl.findRoot(), null))) {
      return;
    }
    Security security = (Security) ServiceLocator.getBean("security");
    security.initPermissionScheme(new DefaultPermissionScheme());
    String password = null;
    // The keys are tried in order and the first one with a value wins; once password is set, the
    // remaining keys are still iterated but not read.
    for (String key : ConfigurationParameter.ROOT_PASSWORD.getKey()) {
      if (password == null) {
        password = ConfigurationParameter.getParameter(key);
      }
    }
    // With no key set, a random password is generated and reported only through the warning log;
    // with warn logging off, this code shows it nowhere.
    if (password == null) {
      password = PasswordGenerator.generate();
      if (log.isWarnEnabled()) {
        log.warn("jetbrains.youtrack.overrideRootPassword is not set; user " + ROOT_LOGIN + " gets the password " + password);
      }
    }
    // Runs after initPermissionScheme, so the roles and groups already exist when root is created.
    security.createRoot(ROOT_LOGIN, password, "Root");
  }

  public Map<String, PermissionGroupInfo> getPermissionGroups() {
    return permissionGroups;
  }

  public Map<String, UserInfo> getUsers() {
    return users;
  }

  public Map<String, UserGroupInfo> getUserGroups() {
    return userGroups;
  }

  /**
   * The All Users group's role is not kept in the maps; callers ask for it here and always get
   * "Observer".
   */
  public String getAllUsersGroupPermissionGroup() {
    return DefaultRole.OBSERVER.getName();
  }

  public static class PermissionGroupInfo {
    private final String description;
    private final Iterable<Permission> permissions;

    public PermissionGroupInfo(String description, Iterable<Permission> permissions) {
      this.description = description;
      this.permissions = permissions;
    }

    public String getDescription() {
      return description;
    }

    public Iterable<Permission> getPermissions() {
      return permissions;
    }
  }

  public static class UserInfo {
    private final String fullName;
    private final String password;
    private final boolean banned;
    private final String permissionGroup;

    public UserInfo(String fullName, String password, boolean banned, String permissionGroup) {
      this.fullName = fullName;
      this.password = password;
      this.banned = banned;
      this.permissionGroup = permissionGroup;
    }

    public String getFullName() {
      return fullName;
    }

    public String getPassword() {
      return password;
    }

    public boolean getBanned() {
      return banned;
    }

    /**
     * The role given to the user directly, or null for none.
     */
    public String getPermissionGroup() {
      return permissionGroup;
    }
  }

  public static class UserGroupInfo {
    private final String description;
    private final boolean addNewUsers;
    private final String permissionGroup;

    public UserGroupInfo(String description, boolean addNewUsers, String permissionGroup) {
      this.description = description;
      this.addNewUsers = addNewUsers;
      this.permissionGroup = permissionGroup;
    }

    public String getDescription() {
      return description;
    }

    public Boolean getAddNewUsers() {
      return addNewUsers;
    }

    public String getPermissionGroup() {
      return permissionGroup;
    }
  }
}
