package jetbrains.youtrack.core.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A user's rule for a tag or saved search (links "owner" and "watchFolder"): one Boolean property per RuleType,
 * unset until the user says otherwise.
 */
public class WatchRuleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WatchRule";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public void set(RuleType type, Boolean value, Entity rule) {
    PrimitiveAssociationSemantics.set(rule, type.name(), value, Boolean.class);
  }

  /**
   * The rule's value for the type: true, false, or null when never set.
   */
  public Boolean get(RuleType type, Entity rule) {
    return (Boolean) PrimitiveAssociationSemantics.get(rule, type.name(), null);
  }

  /**
   * Takes the values of another rule (of a user merged into this rule's owner) that this rule does not have
   * yet, and deletes the other rule.
   */
  public void merge(Entity from, Entity into) {
    for (RuleType type : RuleType.values()) {
      Boolean value = get(type, from);
      if (value != null && get(type, into) == null) {
        set(type, value, into);
      }
    }
    EntityOperations.remove(from);
  }
}
