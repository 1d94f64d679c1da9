/*
 * Lists every permission as an operation on a persistent entity type plus a display name. Several
 * constants share the same operation and type, for example UPDATE_ISSUE and PRIVATE_UPDATE_ISSUE,
 * so that pair does not identify a permission. A lookup by the pair, as in PermissionAux, returns
 * the first match in declaration order. The key is the constant's name, so renaming a constant
 * changes its key.
 */
package jetbrains.youtrack.core.security;

/**
 * A permission granted through roles: an operation on the entities of a persistent class.
 * Roles keep their permissions as entities of type "Permission" (see RoleImpl.toDeprecated).
 */
public enum Permission {
  /**
   * Declaration order is significant: a search by operation and type returns the first constant
   * that matches, so moving a constant can change which permission such a search finds.
   */
  READ_ISSUE(Operation.READ, "Issue", "Read Issue"),
  CREATE_ISSUE(Operation.CREATE, "Issue", "Create Issue"),
  UPDATE_ISSUE(Operation.UPDATE, "Issue", "Update Issue"),
  DELETE_ISSUE(Operation.DELETE, "Issue", "Delete Issue"),
  LINK_ISSUE(Operation.LINK, "Issue", "Link Issue"),
  /**
   * Shares READ on Issue with READ_ISSUE above, so a search by that pair yields READ_ISSUE.
   */
  PRIVATE_READ_ISSUE(Operation.READ, "Issue", "Read Issue Private Fields"),
  PRIVATE_UPDATE_ISSUE(Operation.UPDATE, "Issue", "Update Issue Private Fields"),
  READ_COMMENT(Operation.READ, "IssueComment", "Read Comment"),
  CREATE_COMMENT(Operation.CREATE, "IssueComment", "Create Comment"),
  UPDATE_COMMENT(Operation.UPDATE, "IssueComment", "Update Own Comment"),
  /**
   * Shares UPDATE on IssueComment with UPDATE_COMMENT above, so a search by that pair yields
   * UPDATE_COMMENT. The not-own delete below has its own operation, DELETE_NOT_OWN.
   */
  UPDATE_NOT_OWN_COMMENT(Operation.UPDATE, "IssueComment", "Update Not Own Comment"),
  DELETE_COMMENT(Operation.DELETE, "IssueComment", "Delete Own Comment"),
  DELETE_NOT_OWN_COMMENT(Operation.DELETE_NOT_OWN, "IssueComment", "Delete Not Own Comment"),
  CREATE_ATTACHMENT_ISSUE(Operation.CREATE, "IssueAttachment", "Create Attachment"),
  UPDATE_ATTACHMENT_ISSUE(Operation.UPDATE, "IssueAttachment", "Update Not Own Attachment"),
  DELETE_ATTACHMENT_ISSUE(Operation.DELETE, "IssueAttachment", "Delete Not Own Attachment"),
  READ_PROJECT(Operation.READ, "Project", "Read Project"),
  CREATE_PROJECT(Operation.CREATE, "Project", "Create Project"),
  UPDATE_PROJECT(Operation.UPDATE, "Project", "Update Project"),
  DELETE_PROJECT(Operation.DELETE, "Project", "Delete Project"),
  CREATE_WATCH_FOLDER(Operation.CREATE, "WatchFolder", "Create Saved Search and Tag"),
  SHARE_WATCH_FOLDER(Operation.SHARE, "WatchFolder", "Share Saved Search and Tag"),
  READ_USER(Operation.READ, "User", "Read User"),
  /**
   * Same operation and type as READ_USER, which is declared first and is what a search by the pair
   * returns.
   */
  READ_USER_BASIC(Operation.READ, "User", "Read User Basic"),
  CREATE_USER(Operation.CREATE, "User", "Create User"),
  UPDATE_USER(Operation.UPDATE, "User", "Update User"),
  DELETE_USER(Operation.DELETE, "User", "Delete User"),
  READ_USERGROUP(Operation.READ, "UserGroup", "Read Group"),
  CREATE_USERGROUP(Operation.CREATE, "UserGroup", "Create Group"),
  UPDATE_USERGROUP(Operation.UPDATE, "UserGroup", "Update Group"),
  DELETE_USERGROUP(Operation.DELETE, "UserGroup", "Delete Group"),
  READ_ROLE(Operation.READ, "Role", "Read Role"),
  CREATE_ROLE(Operation.CREATE, "Role", "Create Role"),
  UPDATE_ROLE(Operation.UPDATE, "Role", "Update Role"),
  DELETE_ROLE(Operation.DELETE, "Role", "Delete Role"),
  READ_PROFILE(Operation.READ, "UserProfile", "Read Own Profile"),
  UPDATE_PROFILE(Operation.UPDATE, "UserProfile", "Update Own Profile"),
  /**
   * Same operation and type as READ_PROFILE, which a search by the pair returns first.
   */
  READ_NOT_OWN_PROFILE(Operation.READ, "UserProfile", "Read Not Own Profile"),
  UPDATE_NOT_OWN_PROFILE(Operation.UPDATE, "UserProfile", "Update Not Own Profile"),
  ADMIN_READ_APP(Operation.READ, "ApplicationMetaData", "Low-level Admin Read"),
  ADMIN_UPDATE_APP(Operation.UPDATE, "ApplicationMetaData", "Low-level Admin Write");

  private final Operation operation;
  private final String persistentClass;
  private final String humanizedName;

  Permission(Operation operation, String persistentClass, String humanizedName) {
    this.operation = operation;
    this.persistentClass = persistentClass;
    this.humanizedName = humanizedName;
  }

  /**
   * The name the permission is known by in keys and caches.
   */
  public String getKey() {
    // Returns name(), for example "READ_ISSUE"; the humanized name plays no part in the key.
    return name();
  }

  public Operation getOperation() {
    return operation;
  }

  /**
   * The entity type the permission is about.
   */
  public String getPersistentClass() {
    return persistentClass;
  }

  public String getHumanizedName() {
    return humanizedName;
  }

  public String getLowercasedHumanizedName() {
    // Lower-cases with the JVM's default locale, for example "Read Issue" becomes "read issue".
    return humanizedName.toLowerCase();
  }
}
