/*
 * Creates BundleElement entities with a name and an ordinal. BundleImpl.addValue passes the
 * bundle's current value count as the ordinal, and BundleImpl.getValues sorts the elements by it.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A value of a bundle (entity BundleElement): a name and its place among the bundle's values.
 */
public class BundleElementImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BundleElement";

  /**
   * Registers this instance under the entity type, which is how
   * DnqUtils.getPersistentClassInstance finds it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Entity create(String name, int ordinal) {
    Entity element = super._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(element, "name", name, String.class);
    PrimitiveAssociationSemantics.set(element, "ordinal", ordinal, Integer.class);
    return element;
  }
}
