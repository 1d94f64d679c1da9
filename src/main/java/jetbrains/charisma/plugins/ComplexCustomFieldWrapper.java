/*
 * Custom field wrapper for fields whose values come from a set of entities, which subclasses list.
 * Values are loaded eagerly only while the issue is a draft. The element dialog is looked up from
 * the current request data holder using the bundle of the project field.
 */
package jetbrains.charisma.plugins;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;

public abstract class ComplexCustomFieldWrapper<T extends Entity, V> extends CustomFieldWrapper<T, V> {
  protected ComplexCustomFieldWrapper(Entity issue, T field, CustomFieldType type) {
    super(issue, field, type);
  }

  public abstract Iterable<Entity> getPossibleValues();

  public boolean eagerLoadValues() {
    return ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<IssueImpl>getPersistentClassInstance(getIssue(), "Issue")).isDraft(getIssue());
  }

  public String getElementDialog() {
    return IssueRequestDataHolder.get().getBundleElementDialog(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field));
  }
}
