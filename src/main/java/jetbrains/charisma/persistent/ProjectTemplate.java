package jetbrains.charisma.persistent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What a new project gets (bean "defaultProjectTemplate"): its custom fields, by name with their types
 * (setFieldTypes, in order), and the values of their bundles (setFieldValues).
 */
public class ProjectTemplate {
  private Map<String, String> fieldTypes = new LinkedHashMap<String, String>();
  private Map<String, List<String>> fieldValues = new LinkedHashMap<String, List<String>>();

  public void setFieldTypes(Map<String, String> fieldTypes) {
    this.fieldTypes = fieldTypes;
  }

  public void setFieldValues(Map<String, List<String>> fieldValues) {
    this.fieldValues = fieldValues;
  }

  public ProjectBuilder getProjectBuilder() {
    return new ProjectBuilder(this);
  }

  /**
   * Adds the template's fields to the new project, the fields made on first use.
   */
  public void addFields(Entity project) {
    for (Map.Entry<String, String> fieldType : fieldTypes.entrySet()) {
      Entity prototype = CustomFieldPrototypeImpl.findOrCreate(fieldType.getKey(), fieldType.getValue());
      Entity field = ProjectCustomFieldImpl.constructor(project, prototype, false);
      Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
      List<String> values = fieldValues.containsKey(fieldType.getKey()) ? fieldValues.get(fieldType.getKey()) : Collections.<String>emptyList();
      if (bundle != null) {
        for (String value : values) {
          ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).addValue(value, bundle);
        }
      }
    }
  }
}
