package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity "UserGroup": users ("users", opposite "groups"), roles given to the group ("groupRoles", UserRole) and a
 * tree of groups ("parent"/"children"): members of a group are members of its ancestors. The one group marked
 * "allUsersGroup" holds every user without links (UserGroupRootImpl).
 */
public class UserGroupImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroup";

  private static final Log securityLog = LogFactory.getLog("security");

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    securityLog.info("group " + name + " created");
    return entity;
  }

  public static Entity constructor(String name) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity findUserGroup(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  public static String getAllUsersGroupNameInLocale() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.All_Users");
  }

  /**
   * Visibility of issues, comments and attachments may be restricted to groups once there are groups besides
   * "All Users".
   */
  public static boolean isPermittedGroupChangeAllowed() {
    return !(QueryOperations.isEmpty(UserGroupRootImpl.getAllGroups()));
  }

  public Iterable<Entity> getUserRoles(Entity group) {
    return AssociationSemantics.getToMany(group, "groupRoles");
  }

  /**
   * The parent, its parent and so on; null for a group without a parent.
   */
  public Iterable<Entity> getAncestorsOrNull(Entity group) {
    List<Entity> result = null;
    for (Entity parent = AssociationSemantics.getToOne(group, "parent"); !(EntityOperations.equals(parent, null)); parent = AssociationSemantics.getToOne(parent, "parent")) {
      if (result == null) {
        result = new ArrayList<Entity>();
      }
      result.add(parent);
    }
    return result;
  }

  public Iterable<Entity> getUsers(Entity group) {
    return (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null) ? UserImpl.all() : AssociationSemantics.getToMany(group, "users"));
  }

  public Iterable<Entity> getUsersIncludingChildrenGroups(Entity group) {
    Iterable<Entity> result = getUsers(group);
    for (Entity child : AssociationSemantics.getToMany(group, "children")) {
      result = QueryOperations.union(result, getUsersIncludingChildrenGroups(child));
    }
    return result;
  }
}
