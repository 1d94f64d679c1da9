/*
 * Base for a custom field editor. A settable template name identifies the editor's template.
 * Subclasses decide whether the editor fits a given prototype and project field pair, and they
 * build the DTO data for a field.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public abstract class CustomFieldEditor {
  private String myEditorTemplateName;

  public CustomFieldEditor() {
  }

  public String getEditorTemplateName() {
    return myEditorTemplateName;
  }

  public void setEditorTemplateName(String value) {
    myEditorTemplateName = value;
  }

  public abstract boolean isCompatible(Entity prototypeId, Entity projectCustomFieldId);

  public abstract Object buildDTOData(Entity customFieldId);
}
