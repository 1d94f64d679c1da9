/*
 * Persistent behaviour for the "User" entity type on a DNQ/Exodus entity store. Static factories
 * fetch the UserImpl instance registered by run through DnqUtils and call one of the _constructor
 * overloads; most of these end in register, which stamps a registration time, attaches a profile
 * and runs the registration handlers. Instance methods take the entity as a trailing _this_
 * argument instead of using Java fields, so one shared object serves every user entity. The
 * before-flush trigger enforces login rules at commit, and permission, group and issue-visibility
 * queries go to Security, PermissionAux and UserPermissionsUtil beans looked up through
 * ServiceLocator.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import jetbrains.charisma.errors.SecurityUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingUrls;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.PermissionAux;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UserImpl extends BaseUserImpl {

  /**
   * Entity type name used to register this instance in run and as the type in every query, find
   * and factory call below, so all of them must agree on it.
   */
  private static String __ENTITY_TYPE__ = "User";

  /**
   * Reserved login of the guest account; isGuest compares against it, and the flush trigger stops
   * a persisted user whose previous login was this value from changing its login.
   */
  public static final String GUEST_LOGIN = "guest";
  public static final String VOTED_ISSUES_VIEW_NAME = "Voted Issues";
  /**
   * The "security" logger records creation, deletion and root changes, apart from the class logger
   * used for login repairs and slow-call traces.
   */
  private static final Log securityLog = LogFactory.getLog("security");
  protected static Log log = LogFactory.getLog(UserImpl.class);

  /**
   * Registers this object as the persistent class for "User"; the static factories cast the result
   * of getPersistentClassInstance back to UserImpl, so they rely on this registration having
   * happened.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    final Entity _newInstance_ = super._constructor(_entityType_);
    this.register(_newInstance_);
    return _newInstance_;
  }

  /**
   * Same as the three-argument form with allowBanned set to false.
   */
  protected Entity _constructor(String login, String _entityType_) {
    final Entity _newInstance_ = _constructor(login, false, _entityType_);
    return _newInstance_;
  }

  /**
   * Login and an empty hashed password are set before register, so the registration handlers and
   * the "created" log line already see the login.
   */
  protected Entity _constructor(String login, boolean allowBanned, String _entityType_) {
    final Entity _newInstance_ = super._constructor(_entityType_);
    // properties
    {
      // setting 'login' value
      PrimitiveAssociationSemantics.set(_newInstance_, "login", login, String.class);
    }
    {
      // initializing 'password' property
      PrimitiveAssociationSemantics.setHashed(_newInstance_, "password", "");
    }
    UserImpl.this.register(_newInstance_);
    return _newInstance_;
  }

  /**
   * Builds a user without calling register: the registration time is set directly, the profile is
   * an InaccessibleUserProfileImpl instead of a UserProfileImpl, and no registration handlers run
   * and no creation is logged.
   */
  protected Entity _constructor(boolean fake, String _entityType_) {
    final Entity _newInstance_ = super._constructor(_entityType_);
    // properties
    {
      // setting 'registered' value
      PrimitiveAssociationSemantics.set(_newInstance_, "registered", Long.valueOf(System.currentTimeMillis()));
    }
    {
      // creating dependent profile
      final Entity _profileEntity_ = InaccessibleUserProfileImpl.constructor();
      {
        // initializing profile.'user'
        DirectedAssociationSemantics.setToOne(_newInstance_, "profile", _profileEntity_);
        DirectedAssociationSemantics.setToOne(_profileEntity_, "user", _newInstance_);
      }
    }
    return _newInstance_;
  }

  /**
   * Each public factory looks up the registered instance and forwards the entity type name to the
   * matching _constructor overload.
   */
  public static Entity constructor() {
    final Entity _newInstance_ = ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    return _newInstance_;
  }

  public static Entity constructor(String login) {
    final Entity _newInstance_ = ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, __ENTITY_TYPE__);
    return _newInstance_;
  }

  public static Entity constructor(String login, boolean allowBanned) {
    final Entity _newInstance_ = ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, allowBanned, __ENTITY_TYPE__);
    return _newInstance_;
  }

  protected static Entity constructor(boolean fake) {
    final Entity _newInstance_ = ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fake, __ENTITY_TYPE__);
    return _newInstance_;
  }

  /**
   * Sets login, email, hashed password and full name but, unlike the login-only overloads, does
   * not call register, so no profile or registration time is created here. An empty visibleName is
   * stored as null, e.g. "" becomes null, which lets the flush trigger later copy the login into
   * fullName.
   */
  protected Entity _constructor(String login, String email, String password, String visibleName, String _entityType_) {
    final Entity _newInstance_ = super._constructor(_entityType_);
    // properties
    {
      // setting 'login' value
      PrimitiveAssociationSemantics.set(_newInstance_, "login", login, String.class);
    }
    {
      // setting 'email' value
      PrimitiveAssociationSemantics.set(_newInstance_, "email", email, String.class);
    }
    {
      // initializing 'password' property
      PrimitiveAssociationSemantics.setHashed(_newInstance_, "password", password);
    }
    {
      // setting 'fullName' value
      PrimitiveAssociationSemantics.set(_newInstance_, "fullName", (visibleName != null && visibleName.length() > 0) ? visibleName : null, String.class);
    }
    return _newInstance_;
  }

  /**
   * Private entry point for the four-field creation path; only code in this class can create users
   * this way.
   */
  private static Entity constructor(String login, String email, String password, String visibleName) {
    final Entity _newInstance_ = ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, email, password, visibleName, __ENTITY_TYPE__);
    return _newInstance_;
  }

  /**
   * Only users already persisted are logged as deleted, so a user created and removed within one
   * transaction leaves no deletion line.
   */
  @Override
  public void destructor(Entity _this_) {
    if (!(EntityOperations.isNew(_this_))) {
      UserImpl.securityLog.info("user " + UserImpl.this.getVisibleNameWithLogin(_this_) + " deleted");
    }
    // the user's dependent profile and search request go with him
    for (String dependent : new String[]{"profile", "searchRequest"}) {
      if (AssociationSemantics.getToOne(_this_, dependent) != null) {
        EntityOperations.remove(AssociationSemantics.getToOne(_this_, dependent));
      }
    }
    super.destructor(_this_);
  }

  /**
   * A null login returns null without querying; otherwise the first user whose login matches
   * exactly, and fixLogin treats a null result as meaning the login is free.
   */
  public static Entity findUser(String login) {
    return ((login == null) ? null : QueryOperations.getFirst(DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper(DnqUtils.getCurrentPersistentSession().find(__ENTITY_TYPE__, "login", login))));
  }

  /**
   * First user flagged root; markAsRoot clears the flag on all others before setting it, so
   * through that path at most one user carries it.
   */
  public static Entity findRoot() {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("root", Boolean.TRUE)));
  }

  /**
   * The text comes only from the localized message, filled with the login as it was before the
   * current transaction's changes, with "<no user>" as the default.
   */
  @Override
  public String getDisplayName(Entity _this_) {
    super.getDisplayName(_this_);
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.user_{user_name}", PrimitiveAssociationSemantics.getOldValue((TransientEntity) _this_, "login", String.class, "<no user>"));
  }

  /**
   * Does nothing when the user is already root. Otherwise every user currently flagged root is
   * cleared and logged, and only then is this user flagged, so there is never a moment with two
   * flags set.
   */
  public void markAsRoot(Entity _this_) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(_this_, "root", Boolean.class, null))) {
      Sequence.fromIterable(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("root", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "root", Boolean.valueOf(false), Boolean.class);
          UserImpl.securityLog.info("User " + ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it) + " is no longer root");
        }
      });
      PrimitiveAssociationSemantics.set(_this_, "root", Boolean.valueOf(true), Boolean.class);
      UserImpl.securityLog.info("User " + UserImpl.this.getVisibleNameWithLogin(_this_) + " is now root");
    }
  }

  /**
   * Shared tail of the creating overloads, run after their properties are set: records the
   * registration time, creates a UserProfileImpl linked both ways, then runs the
   * userRegistrationHandlers bean. The log line reads the login, so the default constructor logs
   * "<no user>".
   */
  public void register(Entity _this_) {
    // init
    PrimitiveAssociationSemantics.set(_this_, "registered", Long.valueOf(System.currentTimeMillis()));
    final Entity user = _this_;
    // creating dependent profile
    final Entity profile = UserProfileImpl.constructor();
    {
      // initializing profile.'user'
      DirectedAssociationSemantics.setToOne(_this_, "profile", profile);
      DirectedAssociationSemantics.setToOne(profile, "user", user);
    }
    // handlers
    ((ObsoleteUserRegistrationHandlers) ServiceLocator.getBean("userRegistrationHandlers")).register(_this_);
    UserImpl.securityLog.info("user " + ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")) + " created");
  }

  @Override
  public void executeBeforeFlushTrigger(Entity _this_) {
    super.executeBeforeFlushTrigger(_this_);
    // trigger
    if ((!(EntityOperations.isNew(_this_)) && UserImpl.nullSafeEquals(PrimitiveAssociationSemantics.getOldValue((TransientEntity) _this_, "login", String.class, "<no user>"), GUEST_LOGIN) && EntityOperations.hasChanges((TransientEntity) _this_, "login"))) {
      // Both branches throw the same message; for a removed entity the inner exception is built
      // without the entity, otherwise the entity is attached to it.
      throw (EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest"), (TransientEntity) _this_)));
    }
    // isSystem and isService are asked through the persistent class registered for this entity, so
    // a subtype can answer for itself; in this class both return false, which makes the login
    // check apply.
    if ((!(((UserImpl) DnqUtils.getPersistentClassInstance(_this_, __ENTITY_TYPE__)).isSystem(_this_)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(_this_, __ENTITY_TYPE__)).isService(_this_)) && !(LoginUtils.isValidLogin(((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, null)))) && (EntityOperations.isNew(_this_) || EntityOperations.hasChanges((TransientEntity) _this_, "login")))) {
      throw (EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_user_login", PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_user_login", PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")), (TransientEntity) _this_)));
    }
    // The copy keeps fullName filled, so getVisibleName and getVisibleNameWithLogin then take
    // their full-name branch, which shows the login anyway.
    if ((EntityOperations.hasChanges((TransientEntity) _this_, "login") && UserImpl.isNullOrEmpty(((String) PrimitiveAssociationSemantics.get(_this_, "fullName", String.class, null))))) {
      PrimitiveAssociationSemantics.set(_this_, "fullName", ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")), String.class);
    }
  }

  /**
   * Repairs an invalid login. LoginUtils.fix proposes a replacement and a null or empty proposal
   * throws. If it differs from the current login, numbered variants are tried until findUser finds
   * no owner; each increment is applied to the previous candidate, e.g. "john" taken gives
   * increment("john", 1), and if that is taken too, increment of that result with 2.
   */
  public void fixLogin(Entity _this_) {
    if (!(LoginUtils.isValidLogin(((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, null))))) {
      String replacement = LoginUtils.fix(((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, null)));
      if ((replacement == null) || (replacement.length() == 0)) {
        throw (EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_login", PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_login", PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")), (TransientEntity) _this_)));
      }
      // When fix returns the current login unchanged nothing is written and nothing is logged.
      if (!(((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")).equals(replacement))) {
        int i = 0;
        while (!(EntityOperations.equals(UserImpl.findUser(replacement), null))) {
          replacement = LoginUtils.increment(replacement, (++i));
        }
        // The info check avoids building the message string when info logging is off.
        if (UserImpl.log.isInfoEnabled()) {
          UserImpl.log.info("Invalid user login " + ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")) + " replaced with " + replacement);
        }
        PrimitiveAssociationSemantics.set(_this_, "login", replacement, String.class);
      }
    }
  }

  /**
   * Local part of the entity id, read straight from the store id.
   */
  public long getPersistentLocalId(Entity _this_) {
    return _this_.getId().getLocalId();
  }

  /**
   * Full name when non-empty, otherwise the login, or "<no user>" when the login is unset.
   */
  public String getVisibleName(Entity _this_) {
    return UserImpl.isNullOrEmptyVisibleName(((String) PrimitiveAssociationSemantics.get(_this_, "fullName", String.class, null))) ? ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")) : ((String) PrimitiveAssociationSemantics.get(_this_, "fullName", String.class, null));
  }

  /**
   * With fullName "Ann Lee" and login "ann" this gives "Ann Lee (ann)"; with no full name it gives
   * just "ann".
   */
  public String getVisibleNameWithLogin(Entity _this_) {
    return UserImpl.isNullOrEmptyVisibleNameWithLogin(((String) PrimitiveAssociationSemantics.get(_this_, "fullName", String.class, null))) ? ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")) : ((((String) PrimitiveAssociationSemantics.get(_this_, "fullName", String.class, null)) + " (") + ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, "<no user>")) + ")");
  }

  /**
   * Appends the email after a single space only when it is non-empty; otherwise the result equals
   * getVisibleNameWithLogin.
   */
  public String getVisibleNameWithLoginAndEmail(Entity _this_) {
    String result = UserImpl.this.getVisibleNameWithLogin(_this_);
    if (UserImpl.isNotNullOrEmpty(((String) PrimitiveAssociationSemantics.get(_this_, "email", String.class, null)))) {
      result += (" " + ((String) PrimitiveAssociationSemantics.get(_this_, "email", String.class, null)));
    }
    return result;
  }

  public boolean isBanned(Entity _this_) {
    return ((Boolean) PrimitiveAssociationSemantics.get(_this_, "banned", Boolean.class, null));
  }

  /**
   * True when the banned flag was modified in the current transaction, regardless of its value.
   */
  public boolean bannedHasChanges(Entity _this_) {
    return EntityOperations.hasChanges((TransientEntity) _this_, "banned");
  }

  public void setBanned(boolean value, Entity _this_) {
    PrimitiveAssociationSemantics.set(_this_, "banned", Boolean.valueOf(value), Boolean.class);
  }

  /**
   * true selects users whose flag equals TRUE; false selects the complement, which also includes
   * users with no flag stored.
   */
  public static Iterable<Entity> filterBanned(Iterable<Entity> source, boolean value) {
    return value ? QueryOperations.query(source, __ENTITY_TYPE__, new PropertyEqual("banned", Boolean.TRUE)) : QueryOperations.query(source, __ENTITY_TYPE__, new UnaryNot(new PropertyEqual("banned", Boolean.TRUE)));
  }

  /**
   * A null user gets the default avatar; otherwise the avatar comes from RingUrls when Ring is
   * enabled, else also the default.
   */
  public String getAvatarUrl(Entity _this_) {
    if (EntityOperations.equals(_this_, null)) {
      return ((DefaultAvatarUrlHolder) ServiceLocator.getBean("defaultAvatarUrl")).getUrl();
    }
    return (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() ? ((RingUrls) ServiceLocator.getBean("ringUrls")).getHubUserAvatarUrl(_this_) : ((DefaultAvatarUrlHolder) ServiceLocator.getBean("defaultAvatarUrl")).getUrl());
  }

  /**
   * The all-users group comes first, then the user's direct groups; isInGroup searches this
   * sequence.
   */
  public Iterable<Entity> getUserGroups(Entity _this_) {
    return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), AssociationSemantics.getToMany(_this_, "groups"));
  }

  public boolean hasPermission(Permission permission, Entity _this_) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(_this_, permission);
  }

  /**
   * An empty project list counts as permitted; otherwise true when at least one project grants the
   * permission.
   */
  public boolean hasPermissionInAtLeastOneProject(final Permission permission, Iterable<Entity> projects, final Entity _this_) {
    if (QueryOperations.isEmpty(projects)) {
      return true;
    }
    return !(QueryOperations.isEmpty(Sequence.fromIterable(projects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return UserImpl.this.hasPermission(permission, it, _this_);
      }
    })));
  }

  /**
   * An empty list counts as permitted; otherwise true only when no project lacks the permission.
   */
  public boolean hasPermissionInAllProject(final Permission permission, Iterable<Entity> projects, final Entity _this_) {
    if (QueryOperations.isEmpty(projects)) {
      return true;
    }
    return QueryOperations.isEmpty(Sequence.fromIterable(projects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(UserImpl.this.hasPermission(permission, it, _this_));
      }
    }));
  }

  /**
   * The permission is resolved from the entity type and operation by PermissionAux, then checked
   * without a project.
   */
  public boolean hasPermission(String entityType, Operation operation, Entity _this_) {
    return UserImpl.this.hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(entityType, operation), _this_);
  }

  public boolean hasPermission(Permission permission, Entity project, Entity _this_) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(_this_, permission, project);
  }

  /**
   * Same resolution as above, checked within the given project.
   */
  public boolean hasPermission(String entityType, Operation operation, Entity project, Entity _this_) {
    return UserImpl.this.hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(entityType, operation), project, _this_);
  }

  @NotNull
  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity _this_) {
    return ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(_this_, access);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Security.CustomFieldsAccess access, Entity project, Entity _this_) {
    return ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(_this_, access, project);
  }

  /**
   * The group is found by name; an unknown name gives false, whereas isInGroup with a null group
   * entity gives true.
   */
  public boolean isInGroup(String groupName, Entity _this_) {
    final Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", groupName)));
    return EntityOperations.equals(group, null) ? false : isInGroup(group, _this_);
  }

  /**
   * A null group or the all-users group answers true without a query; any other group is searched
   * in getUserGroups, resolved through the entity's registered class.
   */
  public boolean isInGroup(Entity group, Entity _this_) {
    return ((EntityOperations.equals(group, null) || ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)))) ? true : QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(_this_, __ENTITY_TYPE__)).getUserGroups(_this_), group);
  }

  /**
   * Starts from the direct groups and unions the ancestors of each; groups whose ancestors come
   * back null add nothing. The Wrappers holder lets the anonymous visitor replace the accumulated
   * result.
   */
  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(Entity _this_) {
    final Wrappers._T<Iterable<Entity>> res = new Wrappers._T<Iterable<Entity>>(AssociationSemantics.getToMany(_this_, "groups"));
    Sequence.fromIterable(AssociationSemantics.getToMany(_this_, "groups")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // retrieve ancestors
        Iterable<Entity> ancestors = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getAncestorsOrNull(it);
        if (ancestors != null) {
          res.value = QueryOperations.union(res.value, ancestors);
        }
      }
    });
    return res.value;
  }

  /**
   * Users with READ_USERGROUP see every group; others see their own groups with ancestors. Both
   * lists are sorted by name and put after the all-users group.
   */
  public Iterable<Entity> getVisibleUserGroupsSorted(Entity _this_) {
    return (hasPermission(Permission.READ_USERGROUP, _this_)) ? QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.query(UserGroupRootImpl.getAllGroups(), "UserGroup", new SortByProperty(null, "name", true))) : QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.query(getUserGroupsExcludingAllUsersGroup(_this_), "UserGroup", new SortByProperty(null, "name", true)));
  }

  /**
   * Issues in projects with READ_ISSUE, cut down to those the group rules allow, plus reported
   * issues visible in projects where the user may only create. Example: read in {A, B} and create
   * in {B, C} gives create-only {C}, so in C only applyVisibleReported decides. Drafts and deleted
   * issues are removed last.
   */
  public Iterable<Entity> applyPermissions(Iterable<Entity> issues, Entity _this_) {
    Collection<Entity> permittedProjects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(_this_, Permission.READ_ISSUE, false);
    Collection<Entity> createProjectsList = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(_this_, Permission.CREATE_ISSUE, false);
    // A copy, so removing the readable projects does not alter the collection Security returned.
    Set<Entity> createProjects = new HashSet(createProjectsList);
    SetSequence.fromSet(createProjects).removeSequence(CollectionSequence.fromCollection(permittedProjects));
    Iterable<Entity> visibleReported;
    // With no create-only projects the reported-issue branch is skipped and the union below is not
    // taken.
    if (QueryOperations.isEmpty(createProjects)) {
      visibleReported = null;
    } else {
      visibleReported = UserPermissionsUtil.applyVisibleReported(_this_, issues, createProjects, Collections.EMPTY_SET);
    }
    // Group rules run over all issues, and the intersection with the project filter restricts them
    // to the given issues.
    Iterable<Entity> result = QueryOperations.intersect(UserPermissionsUtil.filterByPermittedProjects(issues, permittedProjects, Collections.EMPTY_SET), ((UserImpl) DnqUtils.getPersistentClassInstance(_this_, __ENTITY_TYPE__)).applyGroupPermissions(QueryOperations.queryGetAll("Issue"), _this_));
    if (visibleReported != null) {
      result = QueryOperations.union(result, visibleReported);
    }
    return ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(result);
  }

  /**
   * An issue is visible when the user reported it, when it has neither a permitted group nor a
   * permitted user, or when the permitted user is this user; each direct group then adds issues
   * permitted to that group, but parent groups are not considered.
   */
  protected Iterable<Entity> applyGroupPermissions(Iterable<Entity> issues, Entity _this_) {
    Iterable<Entity> result = QueryOperations.query(issues, "Issue", new Or(new Or(new LinkEqual("reporter", _this_), new And(new LinkEqual("permittedGroup", null), new LinkEqual("permittedUser", null))), new LinkEqual("permittedUser", _this_)));
    for (Entity group : Sequence.fromIterable(AssociationSemantics.getToMany(_this_, "groups"))) {
      result = QueryOperations.union(result, QueryOperations.query(issues, "Issue", new LinkEqual("permittedGroup", group)));
    }
    return result;
  }

  /**
   * Base answers consulted by the flush trigger's login check; both are false here.
   */
  public boolean isSystem(Entity _this_) {
    return false;
  }

  public boolean isService(Entity _this_) {
    return false;
  }

  /**
   * Case-sensitive comparison with the reserved guest login.
   */
  public boolean isGuest(Entity _this_) {
    return ((String) PrimitiveAssociationSemantics.get(_this_, "login", String.class, null)).equals(GUEST_LOGIN);
  }

  public boolean isRoot(Entity _this_) {
    return ((Boolean) PrimitiveAssociationSemantics.get(_this_, "root", Boolean.class, null));
  }

  /**
   * At trace level the Throwable records the caller's stack. Direct roles and the distinct roles
   * of direct groups are gathered into one set, so a role reached both ways appears once.
   */
  public Iterable<Entity> getUserRolesInMemory(Entity _this_) {
    // slow code
    if (UserImpl.log.isTraceEnabled()) {
      UserImpl.log.trace("Slow method getUserRolesInMemory() called", new Throwable());
    }
    Set<Entity> roles = new HashSet<Entity>();
    for (Entity role : AssociationSemantics.getToMany(_this_, "userRoles")) {
      roles.add(role);
    }
    for (Entity groupRole : QueryOperations.distinct(Sequence.fromIterable(AssociationSemantics.getToMany(_this_, "groups")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.getToMany(it, "groupRoles");
      }
    }))) {
      roles.add(groupRole);
    }
    return roles;
  }

  /**
   * The user passed as userToCheck may act on this user when it is the same entity or holds the
   * User permission for the operation; for DELETE a root user is refused either way.
   */
  public boolean isAccessible(Operation operation, Entity userToCheck, Entity _this_) {
    boolean allowed = EntityOperations.equals(userToCheck, _this_) || ((UserImpl) DnqUtils.getPersistentClassInstance(userToCheck, __ENTITY_TYPE__)).hasPermission(__ENTITY_TYPE__, operation, userToCheck);
    if (Operation.DELETE == operation) {
      allowed = allowed && !((Boolean) PrimitiveAssociationSemantics.get(_this_, "root", Boolean.class, null));
    }
    return allowed;
  }

  /**
   * Throws through SecurityUtil with the given message when the predicate rejects this user,
   * otherwise returns quietly.
   */
  public void checkAccess(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, String errorMessage, Entity _this_) {
    if (!(predicate.invoke(_this_))) {
      SecurityUtil.throwAccessSecurityException(errorMessage, _this_);
    }
  }

  /**
   * With create set, DraftCommentImpl finds or makes the draft; without it, the first of the
   * user's drafts for that issue is returned, or none.
   */
  public Entity getCommentDraft(Entity issue, boolean create, Entity _this_) {
    return (create) ? DraftCommentImpl.getOrCreate(_this_, issue) : QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(_this_, "draftComments"), "DraftComment", new LinkEqual("issue", issue)));
  }

  /**
   * Defaults to creating the draft when missing.
   */
  public Entity getCommentDraft(Entity issue, Entity _this_) {
    return UserImpl.this.getCommentDraft(issue, true, _this_);
  }

  /**
   * Any one of the four issue permissions is enough to allow commands.
   */
  public boolean hasAccessToCommands(Entity _this_) {
    return UserImpl.this.hasPermission(Permission.UPDATE_ISSUE, _this_) || UserImpl.this.hasPermission(Permission.PRIVATE_UPDATE_ISSUE, _this_) || UserImpl.this.hasPermission(Permission.CREATE_COMMENT, _this_) || UserImpl.this.hasPermission(Permission.LINK_ISSUE, _this_);
  }

  /**
   * Group membership changes go through the Security bean rather than editing the groups link
   * here.
   */
  public void addGroup(Entity group, Entity _this_) {
    ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(_this_, group);
  }

  public void removeGroup(Entity group, Entity _this_) {
    ((Security) ServiceLocator.getBean("security")).removeUserFromUserGroup(_this_, group);
  }

  /**
   * Reads the markdown preference from the general profile that UserProfileService holds for this
   * user.
   */
  public boolean shouldUseMarkdown(Entity _this_) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(_this_).isUseMarkdown();
  }

  /**
   * Only attributes named in _queriedAttrs_ narrow the parent query, each by exact match; created
   * always sets all four values. An empty visibleName becomes null before both steps, so the
   * fullName query then matches users without a full name.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, String login, String email, String password, String visibleName, Set<String> _queriedAttrs_) {
    final DnqUtils.QueryingEntityCreator parentCreator = DnqUtils.getEntityCreator(entityType, _queriedAttrs_);
    final String loginValue = login;
    final String emailValue = email;
    final String passwordValue = password;
    final String visibleNameValue = (visibleName != null && visibleName.length() > 0) ? visibleName : null;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parentCreator.query();
        if (_queriedAttrs_.contains("login")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("login", loginValue));
        }
        if (_queriedAttrs_.contains("email")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("email", emailValue));
        }
        if (_queriedAttrs_.contains("password")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("password", passwordValue));
        }
        if (_queriedAttrs_.contains("fullName")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("fullName", visibleNameValue));
        }
        return result;
      }

      public void created(@NotNull final Entity entity) {
        parentCreator.created(entity);
        // setting 'login' value
        PrimitiveAssociationSemantics.set(entity, "login", loginValue, String.class);
        // setting 'email' value
        PrimitiveAssociationSemantics.set(entity, "email", emailValue, String.class);
        {
          // initializing 'password' property
          PrimitiveAssociationSemantics.setHashed(entity, "password", passwordValue);
        }
        // setting 'fullName' value
        PrimitiveAssociationSemantics.set(entity, "fullName", visibleNameValue, String.class);
      }
    };
  }

  /**
   * The varargs become the queried-attribute set, e.g. passing only "login" matches on login
   * alone, and the creator runs against the transientEntityStore bean.
   */
  public static Entity findOrCreate(String login, String email, String password, String visibleName, String... _queriedAttrs_) {
    return UserImpl.getEntityCreator(__ENTITY_TYPE__, login, email, password, visibleName, BasePersistentClassImpl.buildSet(_queriedAttrs_)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  /**
   * Every stored user, wrapped for the current transient session.
   */
  public static Iterable<Entity> all() {
    return DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper(DnqUtils.getCurrentPersistentSession().getAll(__ENTITY_TYPE__));
  }

  /**
   * Two nulls count as equal; a null never equals a non-null value.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Same test as isNullOrEmpty, used by getVisibleName.
   */
  public static boolean isNullOrEmptyVisibleName(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Same test again, used by getVisibleNameWithLogin.
   */
  public static boolean isNullOrEmptyVisibleNameWithLogin(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotNullOrEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
