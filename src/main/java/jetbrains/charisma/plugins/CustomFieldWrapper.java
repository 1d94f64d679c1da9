/*
 * Wraps one project custom field for one issue. The constructor caches the value renderer and the
 * field's name and display name, both taken from the field's prototype. Reads ask the captured
 * field type for the issue's value, and writes go through the prototype after checking that the
 * field still exists and that its type has not changed. Presentation methods render the value at
 * basic, full or primitive detail. The basic and full forms substitute a localized "set value"
 * prompt when a draft issue leaves a mandatory field empty.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.errors.IssueAwareReadonlyTransactionException;
import jetbrains.charisma.misc.Message;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.executor.ComponentCallback;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.exodus.util.StringInterner;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class CustomFieldWrapper<T extends Entity, V> {
  /**
   * Project custom field entity being wrapped; its prototype supplies the name, the type and
   * access to the value.
   */
  protected T field;
  protected String name;
  /**
   * Localized name from the prototype, or the plain name when the localized one is null or empty.
   */
  private String namePresenatation;
  protected Entity issue;
  protected FieldValueRenderer<V> valueRenderer;
  /**
   * Field type captured at construction; setFieldValue refuses to write once the prototype's
   * current type differs from it.
   */
  protected CustomFieldType type;

  protected CustomFieldWrapper(Entity issue, T field, CustomFieldType type) {
    this.field = field;
    this.issue = issue;
    this.type = type;
    this.valueRenderer = ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(this.field, "ProjectCustomField")).getValueRenderer(this.field);
    Entity prototype = ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field);
    // Interning lets the many wrappers built for the same field share one string instance for the
    // name.
    name = StringInterner.intern(PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null));
    namePresenatation = PrimitiveAssociationSemantics.<String>get(prototype, "localizedName", String.class, null);
    // A missing or empty localized name falls back to the name, so "" shows as the prototype's
    // plain name.
    if (namePresenatation == null || namePresenatation.length() == 0) {
      namePresenatation = name;
    } else {
      namePresenatation = StringInterner.intern(namePresenatation);
    }
  }

  protected V getFieldValue() {
    try {
      // Reads go through the captured type rather than the prototype's current type. Either
      // entity-removal exception becomes null, so callers see an empty value instead of a failure.
      Object value = this.type.getValue(getIssue(), ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
      // Unchecked cast: V has to match what the type returns for this prototype.
      return (V) value;
    } catch (EntityRemovedException e) {
      return null;
    } catch (EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  protected void setFieldValue(V value) {
    // Returns silently when the field entity is removed. On a type mismatch the verify call shows
    // a message before returning false, so nothing is written.
    if (EntityOperations.isRemoved(this.field) || !verifyTypeAndNotificateFail(issue)) {
      return;
    }
    // The old value is read first so that a null write can be skipped when the field is already
    // empty.
    V oldValue = (V) ((CustomFieldPrototypeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).getValue(getIssue(), ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
    try {
      if (value != null) {
        ((CustomFieldPrototypeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).setValue(getIssue(), value, ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
      } else {
        // Null is written only when there is something to clear, so clearing an already empty
        // field performs no write.
        if (oldValue != null) {
          ((CustomFieldPrototypeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).setValue(getIssue(), null, ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
        }
      }
    } catch (ReadonlyTransactionException re) {
      // Re-thrown with the issue attached, so the failure can be related to the issue being
      // edited.
      throw new IssueAwareReadonlyTransactionException(getIssue(), re);
    }
  }

  public final String getPresentation() {
    V fieldValue = getFieldValue();
    // Example: a draft issue with a null value in a field whose canBeEmpty is false returns the
    // prompt instead of the renderer output.
    if (showMandatoryFieldText(fieldValue)) {
      return getSetValueMessage();
    }
    return StringInterner.intern(getValueRenderer().getPresentation(fieldValue, DetalizationLevel.BASIC));
  }

  public final String getFullPresentation() {
    V fieldValue = getFieldValue();
    if (showMandatoryFieldText(fieldValue)) {
      return getSetValueMessage();
    }
    return StringInterner.intern(getValueRenderer().getPresentation(fieldValue, DetalizationLevel.FULL));
  }

  public final String getString() {
    // Unlike the two methods above, this never substitutes the prompt; it always renders at
    // primitive detail.
    return StringInterner.intern(getValueRenderer().getPresentation(getFieldValue(), DetalizationLevel.PRIMITIVE));
  }

  @Nullable
  public String getEmptyElementText() {
    // Returns the configured empty text only when the field allows emptiness; null means no empty
    // choice should be offered.
    if (PrimitiveAssociationSemantics.<Boolean>get(field, "canBeEmpty", Boolean.class, null)) {
      return StringInterner.intern(PrimitiveAssociationSemantics.<String>get(field, "nullValueText", String.class, null));
    } else {
      return null;
    }
  }

  public String getFieldNamePresentation() {
    return namePresenatation;
  }

  public String getFieldName() {
    return name;
  }

  public FieldValueRenderer<V> getValueRenderer() {
    return valueRenderer;
  }

  public boolean isWriteAccessible() {
    // Write access is decided by the project field for this particular issue.
    return ((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(getIssue(), field);
  }

  public T getProjectCustomField() {
    return field;
  }

  public Entity getIssue() {
    return issue;
  }

  public void registerCallback(_FunctionTypes._void_P1_E0<? super String> callback) {
    final String fieldName = getFieldName();
    final Entity it = getIssue();
    // The callback is registered in the issue's component callback, keyed by this field's name.
    ComponentCallback.<Entity>getCallback(it).register(fieldName, callback);
  }

  // A draft issue with an empty value in a field that can't be empty shows the "set value" prompt
  private boolean showMandatoryFieldText(V fieldValue) {
    // Worked cases: draft with an empty list and canBeEmpty false gives true; draft with null and
    // canBeEmpty true gives false; a non-draft issue always gives false.
    return (fieldValue == null && ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue")).isDraft(issue) ||
      fieldValue != null &&
        ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue")).isDraft(issue) &&
        (fieldValue instanceof Iterable) && Sequence.fromIterable(((Iterable) fieldValue)).isEmpty()) && !(Boolean) PrimitiveAssociationSemantics.<Boolean>get(field, "canBeEmpty", Boolean.class, null);
  }

  private boolean verifyTypeAndNotificateFail(Entity issue) {
    // The prototype's current type is compared by reference with the type captured when the
    // wrapper was built.
    if (((AbstractCustomFieldPrototypeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)) == this.type) {
      return true;
    }
    // On a mismatch, a localized message naming the field is shown for the issue, and false blocks
    // the write.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    String message = localizer.localizedMsg("CustomFieldWrapper.Type_of_custom_field_<b>{0}</b>_has_been_changed_<a_href_javascript_window_location_reload_>Reload</a>", PrimitiveAssociationSemantics.<String>get(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "name", String.class, null));
    Message.show(message, issue);
    return false;
  }

  public String getCssClass() {
    // The value is read fresh on each call, so the CSS class follows the current value.
    return getValueRenderer().getCssClass(getValue());
  }

  public CustomFieldType getType() {
    return type;
  }

  public V getValue() {
    return getFieldValue();
  }

  public void setValue(V value) {
    setFieldValue(value);
  }

  /**
   * Static, so callers can get the prompt text without a wrapper instance.
   */
  public static String getSetValueMessage() {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.localizedMsg("CustomFieldWrapper.Set_value");
  }
}
