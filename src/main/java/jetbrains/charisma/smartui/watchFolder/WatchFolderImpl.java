/*
 * Persistence class for "WatchFolder" entities, which are named issue folders with an owner.
 * Before a flush it validates and trims the name, and on deletion it first removes the folder's
 * WatchRule and SharingSetting entities. Access is decided per operation from the owner, given by
 * getOwner, which SavedQueryImpl overrides, and from two sharing groups. Each group is stored in a
 * SharingSetting entity keyed by folder and an "update" flag: false for read sharing, true for
 * update sharing. Per-user watch and pin flags live in WatchRule entities reached through the
 * user's "watchRules", made on first write.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BadCharsException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import org.apache.commons.lang.StringUtils;

public class WatchFolderImpl extends IssueFolderImpl {
  /**
   * Entity type name under which run registers this class instance.
   */
  private static String __ENTITY_TYPE__ = "WatchFolder";

  public void run() {
    // Registers this object as the class instance for "WatchFolder", which whereSharedIsVisible
    // and constructor look up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  /**
   * Also used by SavedQueryImpl, which passes its own entity type and gets the name set here.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity object = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(object, "name", name, String.class);
    return object;
  }

  public void executeBeforeFlushTrigger(Entity object) {
    super.executeBeforeFlushTrigger(object);
    // Removed folders skip the name checks, so deleting a folder with a bad name still goes
    // through.
    if (EntityOperations.isRemoved(object)) {
      return;
    }
    // An unset name reads as IssueFolderImpl.getNullName().
    String name = (String) PrimitiveAssociationSemantics.get(object, "name", String.class, IssueFolderImpl.getNullName());
    if (StringUtils.isBlank(name)) {
      throw new ConstraintsValidationException(new NullPropertyException((TransientEntity) object, "name"));
    }
    if (!isValidName(name)) {
      // Only isValidName decides what is rejected, and RESTRICTED_CHARS is passed along for the
      // error report.
      throw new ConstraintsValidationException(new BadCharsException((TransientEntity) object, "name", "name", RESTRICTED_CHARS));
    }
    // Stored trimmed after both checks, so "  Bugs " is saved as "Bugs". The blank check above
    // makes sure something is left after trimming.
    PrimitiveAssociationSemantics.set(object, "name", name == null ? null : name.trim(), String.class);
  }


  public static Entity constructor(String name) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }


  /**
   * The watch rules and sharing settings of a deleted folder go with it.
   */
  public void destructor(Entity object) {
    // Each query is copied to a list first, so the loop walks a fixed list while its entities are
    // removed.
    for (Entity rule : Sequence.fromIterable(QueryOperations.query(null, "WatchRule", new LinkEqual("watchFolder", object))).toListSequence()) {
      EntityOperations.remove(rule);
    }
    for (Entity setting : Sequence.fromIterable(QueryOperations.query(null, "SharingSetting", new LinkEqual("watchFolder", object))).toListSequence()) {
      EntityOperations.remove(setting);
    }
    // The parent destructor runs only after the dependent rules and settings are gone.
    super.destructor(object);
  }

  /**
   * The user who made the folder (link "owner").
   */
  public Entity getOwner(Entity object) {
    return AssociationSemantics.getToOne(object, "owner");
  }

  public boolean isOwner(Entity object) {
    // Compares with the current user, not a given one. Because getOwner is called here, subclasses
    // that override it change the result.
    return EntityOperations.equals(getOwner(object), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * The owner may do anything with his folder, sharing it needs the permission to share; the members of the
   * group it is shared with may read it, the members of the group it is shared for update with may also change it.
   */
  public boolean isAccessible(Operation operation, Entity user, Entity object) {
    // A null user has no access to anything.
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    if (operation == Operation.CREATE) {
      // CREATE is a permission check alone and does not look at the folder.
      return users.hasPermission(Permission.CREATE_WATCH_FOLDER, user);
    }
    boolean owner = EntityOperations.equals(getOwner(object), user);
    if (operation == Operation.READ) {
      // Membership in either group is enough to read. Example: a user only in the update group can
      // read and update the folder but not share it.
      return owner || isInGroup(user, getShareGroup(object)) || isInGroup(user, getUpdateShareGroup(object));
    }
    if (operation == Operation.UPDATE) {
      return owner || isInGroup(user, getUpdateShareGroup(object));
    }
    if (operation == Operation.SHARE) {
      return owner && users.hasPermission(Permission.SHARE_WATCH_FOLDER, user);
    }
    // Any other operation, such as delete, is allowed to the owner only.
    return owner;
  }

  private static boolean isInGroup(Entity user, Entity group) {
    // A null group means no sharing, so only the owner passes the checks that call this.
    return !(EntityOperations.equals(group, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(group, user);
  }

  public boolean isVisibleFor(Entity user, Entity object) {
    return isAccessible(Operation.READ, user, object);
  }

  /**
   * The group the folder is shared with (entity SharingSetting); null: only its owner sees it.
   */
  public Entity getShareGroup(Entity object) {
    return AssociationSemantics.getToOne(findSharingSetting(object, false), "userGroup");
  }

  public void setShareGroup(Entity group, Entity object) {
    setSharingGroup(object, false, group);
  }

  /**
   * The group whose members may change the folder; null: only its owner.
   */
  public Entity getUpdateShareGroup(Entity object) {
    return AssociationSemantics.getToOne(findSharingSetting(object, true), "userGroup");
  }

  public void setUpdateShareGroup(Entity group, Entity object) {
    setSharingGroup(object, true, group);
  }

  private static Entity findSharingSetting(Entity folder, boolean update) {
    // Takes the first SharingSetting for this folder with the given update flag. false selects
    // read sharing and true selects update sharing.
    return QueryOperations.getFirst(QueryOperations.query(null, "SharingSetting", new And(new LinkEqual("watchFolder", folder), new PropertyEqual("update", update))));
  }

  private static void setSharingGroup(final Entity folder, final boolean update, Entity group) {
    // A null group removes the existing setting of that kind, if there is one, and leaves the
    // other kind alone.
    if (EntityOperations.equals(group, null)) {
      Entity setting = findSharingSetting(folder, update);
      if (!(EntityOperations.equals(setting, null))) {
        EntityOperations.remove(setting);
      }
      return;
    }
    // query() finds the existing setting for folder and flag. created() links a new one to the
    // folder and sets its flag.
    Entity setting = new DnqUtils.QueryingEntityCreator("SharingSetting") {
      public Iterable<Entity> query() {
        return QueryOperations.query(null, "SharingSetting", new And(new LinkEqual("watchFolder", folder), new PropertyEqual("update", update)));
      }

      public void created(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "watchFolder", folder);
        PrimitiveAssociationSemantics.set(it, "update", update, Boolean.class);
      }
    }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    // The group is written on the found or new setting alike, replacing any earlier group.
    DirectedAssociationSemantics.setToOne(setting, "userGroup", group);
  }

  /**
   * The rule of the user for the folder (entity WatchRule), made if there is none.
   */
  public Entity getWatchRule(Entity user, Entity object) {
    // Only the given user's own rules are searched, so each user has at most one rule per folder
    // made through this method.
    Entity rule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "watchRules"), "WatchRule", new LinkEqual("watchFolder", object)));
    if (EntityOperations.equals(rule, null)) {
      rule = WatchRuleImpl.constructor();
      DirectedAssociationSemantics.setToOne(rule, "watchFolder", object);
      // Links the rule to the user in both directions: the user's "watchRules" and the rule's
      // "owner".
      UndirectedAssociationSemantics.setManyToOne(user, "watchRules", "owner", rule);
    }
    return rule;
  }

  /**
   * Whether the user's rule for the folder says so.
   */
  public boolean isWatched(Entity user, RuleType type, Entity object) {
    Entity rule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "watchRules"), "WatchRule", new LinkEqual("watchFolder", object)));
    // No rule or a null value counts as not watched. Only Boolean.TRUE gives true.
    return !(EntityOperations.equals(rule, null)) && Boolean.TRUE.equals(((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).get(type, rule));
  }

  /**
   * A tag or saved search shows among the user's pinned folders unless he unpinned it.
   */
  public boolean isNotUnpinned(Entity user, Entity object) {
    Entity rule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "watchRules"), "WatchRule", new LinkEqual("watchFolder", object)));
    // Only an explicit FALSE for PINNED returns false. A missing rule or a null value counts as
    // pinned.
    return EntityOperations.equals(rule, null) || !(Boolean.FALSE.equals(((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).get(RuleType.PINNED, rule)));
  }

  public void setPinned(Entity user, boolean pinned, Entity object) {
    // Makes the user's rule first if there is none, so unpinning a folder never seen before still
    // gets stored.
    Entity rule = getWatchRule(user, object);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.PINNED, pinned, rule);
  }

  /**
   * Makes the name valid: not blank, without the restricted characters, not too long.
   */
  public void fixName(Entity object) {
    String name = (String) PrimitiveAssociationSemantics.get(object, "name", String.class, null);
    // A blank name becomes the placeholder from getNullName. Otherwise the name is trimmed and its
    // bad characters are replaced. Example: "  R&D <x> " becomes "R_D (x)".
    name = StringUtils.isBlank(name) ? IssueFolderImpl.getNullName() : toValidName(name.trim());
    // The cap comes after replacement, which keeps the length the same, so a valid name never
    // exceeds MAX_LENGHT characters.
    if (name.length() > MAX_LENGHT) {
      name = name.substring(0, MAX_LENGHT);
    }
    PrimitiveAssociationSemantics.set(object, "name", name, String.class);
  }

  /**
   * The folder of the type ("IssueTag", "SavedQuery") whose id is "name-number" (SpecialFolders.getFolderId).
   */
  public static Entity fromId(String entityType, String id) {
    if (id == null) {
      return null;
    }
    long localId;
    try {
      // Only the text after the last '-' is parsed: "Bugs-42" gives 42. An id without '-' is
      // parsed whole, and a non-number such as "Bugs" returns null.
      localId = Long.parseLong(id.substring(id.lastIndexOf('-') + 1));
    } catch (NumberFormatException e) {
      return null;
    }
    // Walks every entity of the type and returns the first one that has this local id and has not
    // been removed.
    for (Entity folder : QueryOperations.queryGetAll(entityType)) {
      if (folder.getId().getLocalId() == localId && !(EntityOperations.isRemoved(folder))) {
        return folder;
      }
    }
    return null;
  }

  /**
   * The folders that are shared with a group the user is in.
   */
  public static Iterable<Entity> whereSharedIsVisible(final Entity user, Iterable<Entity> folders) {
    // Owners are not checked, only the two sharing groups. The result is copied into a list, so
    // the filter runs once per call.
    return Sequence.fromIterable(folders).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        WatchFolderImpl impl = (WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder");
        return isInGroup(user, impl.getShareGroup(it)) || isInGroup(user, impl.getUpdateShareGroup(it));
      }
    }).toListSequence();
  }

  /**
   * Characters named in the BadCharsException when a name fails isValidName.
   */
  public static final String RESTRICTED_CHARS = "<>";

  /**
   * Maximum name length that fixName enforces by truncation.
   */
  public static final int MAX_LENGHT = 150;


  private static boolean isValidName(String name) {
    // Null and empty names pass, because blank names are rejected separately. Otherwise '<', '>',
    // '&' and ',' are rejected.
    return name == null || name.length() == 0 || name.indexOf('<') < 0 && name.indexOf('>') < 0 && name.indexOf('&') < 0 && name.indexOf(',') < 0;
  }

  /**
   * Replaces characters one for one, so the length stays the same. Example: "A&B, <c>" becomes
   * "A_B_ (c)".
   */
  public static String toValidName(String name) {
    name = name.replace('<', '(');
    name = name.replace('>', ')');
    name = name.replace('&', '_');
    name = name.replace(',', '_');
    return name;
  }
}
