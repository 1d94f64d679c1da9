package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The editor of any custom field in the issue list: the CustomFieldValue template (property editorTemplateName).
 */
public class CustomFieldValueEditor extends CustomFieldEditor {
  public boolean isCompatible(Entity prototype, Entity projectCustomField) {
    return true;
  }

  /**
   * The field's name as the client shows it.
   */
  public Object buildDTOData(Entity projectCustomField) {
    Entity prototype = AssociationSemantics.getToOne(projectCustomField, "prototype");
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype);
  }
}
