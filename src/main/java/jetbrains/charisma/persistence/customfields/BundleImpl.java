/*
 * A single instance registered by run() serves every bundle, so each method takes the bundle
 * entity as an argument. Values are read by querying the "values" link, either sorted by ordinal
 * or filtered by name. New values get the current value count as their ordinal, which puts them
 * after the existing ones.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The values a custom field of a project can take (entity Bundle): its elements (entities BundleElement with a
 * name and an ordinal, link "values"). A bundle made read-only takes no new values.
 */
public class BundleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Bundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity bundle = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(bundle, "name", name, String.class);
    return bundle;
  }

  /**
   * Uses the registered instance, so run() must already have been called.
   */
  public static Entity constructor(String name) {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public Iterable<Entity> getValues(Entity bundle) {
    return QueryOperations.query(AssociationSemantics.getToMany(bundle, "values"), "BundleElement", new SortByProperty(null, "ordinal", true));
  }

  public Iterable<String> getValuePresentations(Entity bundle) {
    return Sequence.fromIterable(getValues(bundle)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // An element with no name shows as an empty string.
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "");
      }
    }).toListSequence();
  }

  public Entity findValue(String name, Entity bundle) {
    // If several elements share the name, only the first match is returned.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "values"), "BundleElement", new PropertyEqual("name", name)));
  }

  /**
   * A new value of the bundle, after the ones it has.
   */
  public Entity addValue(String name, Entity bundle) {
    // The ordinal is the count before the add: with values 0, 1 and 2, the new one gets 3.
    Entity element = ((BundleElementImpl) DnqUtils.getPersistentClassInstance(null, "BundleElement")).create(name, AssociationSemantics.getToManySize(bundle, "values"));
    // Links both ends: the bundle's "values" gets the element, and the element's "bundle" points
    // back to its owner.
    AggregationAssociationSemantics.createOneToMany(bundle, "values", "bundle", element);
    return element;
  }

  public boolean isEditable(Entity bundle) {
    // A bundle whose readOnly flag is true is not editable.
    return !((Boolean) PrimitiveAssociationSemantics.get(bundle, "readOnly", Boolean.class, null));
  }
}
