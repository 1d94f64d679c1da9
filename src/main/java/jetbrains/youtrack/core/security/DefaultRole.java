/*
 * Declares the five starting roles, each with an EnumSet of permissions built at construction from
 * its base role's set plus its own list. The result is a chain: Observer is contained in Reporter,
 * Reporter in Developer, and Developer in Project Admin. System Admin has no base and takes every
 * Permission constant.
 */
package jetbrains.youtrack.core.security;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The roles a new installation starts with (DefaultPermissionScheme); each role has the permissions
 * of the role it extends plus its own.
 */
public enum DefaultRole {
  OBSERVER("Observer", "Reads projects, issues and comments", null,
      Permission.READ_PROJECT, Permission.READ_ISSUE, Permission.READ_COMMENT, Permission.READ_USER_BASIC, Permission.READ_PROFILE),
  REPORTER("Reporter", "Reports issues, comments and attaches files", OBSERVER,
      Permission.CREATE_ISSUE, Permission.CREATE_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.CREATE_ATTACHMENT_ISSUE,
      Permission.CREATE_WATCH_FOLDER, Permission.UPDATE_PROFILE),
  DEVELOPER("Developer", "Works on issues", REPORTER,
      Permission.UPDATE_ISSUE, Permission.LINK_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE, Permission.SHARE_WATCH_FOLDER,
      Permission.READ_USER, Permission.READ_USERGROUP),
  PROJECT_ADMIN("Project Admin", "Administers projects and moderates their issues", DEVELOPER,
      Permission.UPDATE_PROJECT, Permission.DELETE_ISSUE, Permission.UPDATE_NOT_OWN_COMMENT, Permission.DELETE_NOT_OWN_COMMENT,
      Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE, Permission.READ_ROLE),
  /**
   * Permission.values() is read when the enum initialises, so a constant added to Permission
   * reaches System Admin without editing this line.
   */
  SYSTEM_ADMIN("System Admin", "Has every permission", null, Permission.values());

  private final String name;
  private final String description;
  private final Set<Permission> permissions = EnumSet.noneOf(Permission.class);

  /**
   * A base must be a constant declared earlier in this enum, because Java rejects forward
   * references to enum constants in their initialisers. Its set is copied in, so each role owns
   * its own set.
   */
  DefaultRole(String name, String description, DefaultRole base, Permission... permissions) {
    this.name = name;
    this.description = description;
    if (base != null) {
      this.permissions.addAll(base.permissions);
    }
    this.permissions.addAll(Arrays.asList(permissions));
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Iterable<Permission> getPermissions() {
    // Returns the role's own set rather than a copy; DefaultPermissionScheme passes this same
    // object on.
    return permissions;
  }
}
