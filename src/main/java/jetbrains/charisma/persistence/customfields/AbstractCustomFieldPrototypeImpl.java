package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

/**
 * A custom field as a whole (entity AbstractCustomFieldPrototype): a name, a type ("string", "enum[1]",
 * "version[*]", ...) and the id under which issues keep their values of it; each project that uses the field
 * has a ProjectCustomField of it.
 */
public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractCustomFieldPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String typeName, String _entityType_) {
    Entity prototype = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(prototype, "name", name, String.class);
    PrimitiveAssociationSemantics.set(prototype, "typeName", typeName, String.class);
    PrimitiveAssociationSemantics.set(prototype, "id", "customField" + prototype.getId().getLocalId(), String.class);
    PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", true, Boolean.class);
    FieldType type = (FieldType) getType(prototype);
    if (type.hasEntityValues()) {
      // the issues' link to the values is in the model before any issue has a value (release notes sort by it)
      ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", (type.hasUserValues() ? "User" : "BundleElement"), AssociationType.Directed, getId(prototype), (type.hasManyValues() ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1), false, false, false, false, null, null, false, false, false, false);
    }
    return prototype;
  }

  public CustomFieldType getType(Entity prototype) {
    return FieldType.get((String) PrimitiveAssociationSemantics.get(prototype, "typeName", String.class, null));
  }

  /**
   * The name of the property or link under which an issue keeps its value of the field.
   */
  public String getId(Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, "id", String.class, null);
  }

  public String getNamePresentation(Entity prototype) {
    String localized = (String) PrimitiveAssociationSemantics.get(prototype, "localizedName", String.class, null);
    return localized != null && localized.length() > 0 ? localized : (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  public FieldValueRenderer getValueRenderer(String emptyText, Entity prototype) {
    return ((FieldType) getType(prototype)).createRenderer(emptyText);
  }
}
