package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.core.security.Permission;

/**
 * A custom field in one project (entity ProjectCustomField, link "fields" of the project): the field
 * ("prototype"), the bundle of its values, whether it may be empty and the text of no value, the permissions
 * to read and change it, its place among the project's fields.
 */
public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectCustomField";
  private static final String PRIVATE_READ_ISSUE = "PRIVATE_READ_ISSUE";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds the field to the project; a field whose values come from a bundle gets a new bundle.
   */
  protected Entity _constructor(Entity project, Entity prototype, boolean isPrivate, String _entityType_) {
    Entity field = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(prototype, "instances", "prototype", field);
    PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
    PrimitiveAssociationSemantics.set(field, "nullValueText", generateEmptyFieldText(prototype), String.class);
    PrimitiveAssociationSemantics.set(field, "private", isPrivate, Boolean.class);
    PrimitiveAssociationSemantics.set(field, "readPermissionName", (isPrivate ? PRIVATE_READ_ISSUE : Permission.READ_ISSUE.name()), String.class);
    PrimitiveAssociationSemantics.set(field, "writePermissionName", (isPrivate ? Permission.PRIVATE_UPDATE_ISSUE : Permission.UPDATE_ISSUE).name(), String.class);
    PrimitiveAssociationSemantics.set(field, "ordinal", AssociationSemantics.getToManySize(project, "fields"), Integer.class);
    FieldType type = (FieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    if (type.hasEntityValues() && !(type.hasUserValues())) {
      DirectedAssociationSemantics.setToOne(field, "bundle", BundleImpl.constructor((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)));
    }
    AggregationAssociationSemantics.createOneToMany(project, "fields", "project", field);
    return field;
  }

  public static Entity constructor(Entity project, Entity prototype, boolean isPrivate) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, isPrivate, __ENTITY_TYPE__);
  }

  /**
   * The text of "no value" for the field: "No Priority".
   */
  public static String generateEmptyFieldText(Entity prototype) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomField.No_{0}", (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  public Entity getPrototype(Entity field) {
    return AssociationSemantics.getToOne(field, "prototype");
  }

  public Entity getBundle(Entity field) {
    return AssociationSemantics.getToOne(field, "bundle");
  }

  private AbstractCustomFieldPrototypeImpl prototypeImpl(Entity prototype) {
    return (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
  }

  private FieldType getType(Entity field) {
    Entity prototype = getPrototype(field);
    return (FieldType) prototypeImpl(prototype).getType(prototype);
  }

  public FieldValueRenderer getValueRenderer(Entity field) {
    String emptyText = (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
    return getType(field).createRenderer(emptyText != null ? emptyText : generateEmptyFieldText(getPrototype(field)));
  }

  private Object getValue(Entity issue, Entity field) {
    return getType(field).getValue(issue, getPrototype(field));
  }

  @SuppressWarnings("unchecked")
  public String getValuePresentation(Entity issue, Entity field) {
    return getValueRenderer(field).getPresentation(getValue(issue, field), DetalizationLevel.BASIC);
  }

  @SuppressWarnings("unchecked")
  public String getFullValuePresentation(Entity issue, Entity field) {
    return getValueRenderer(field).getPresentation(getValue(issue, field), DetalizationLevel.FULL);
  }

  @SuppressWarnings("unchecked")
  public String getCssClass(Entity issue, Entity field) {
    return getValueRenderer(field).getCssClass(getValue(issue, field));
  }

  public Comparable getOrdinalNoCache(Entity field) {
    return (Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null);
  }

  public boolean isPrivate(Entity field) {
    return (Boolean) PrimitiveAssociationSemantics.get(field, "private", Boolean.class, null);
  }

  public boolean isReadAccessible(Entity field) {
    return isReadAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), field);
  }

  /**
   * The user may read the field if he has its read permission in the project, or, for a field that is not
   * private, may create issues there.
   */
  public boolean isReadAccessible(Entity user, Entity field) {
    Entity project = AssociationSemantics.getToOne(field, "project");
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    return users.hasPermission(permission(field, "readPermissionName", Permission.READ_ISSUE), project, user) || (!(isPrivate(field)) && users.hasPermission(Permission.CREATE_ISSUE, project, user));
  }

  /**
   * The current user may change the field of the issue: he has its write permission in the project, or he is
   * writing the draft of the issue.
   */
  public boolean isWriteAccessible(Entity issue, Entity field) {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), user) && !(EntityOperations.equals(user, null))) {
      return true;
    }
    Entity project = AssociationSemantics.getToOne(field, "project");
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission(field, "writePermissionName", Permission.UPDATE_ISSUE), project, user);
  }

  private static Permission permission(Entity field, String property, Permission defaultPermission) {
    String name = (String) PrimitiveAssociationSemantics.get(field, property, String.class, null);
    return name == null ? defaultPermission : Permission.valueOf(name);
  }

  /**
   * Whether the text names a value of the field: a value of its bundle, or a value of its type.
   */
  public boolean canCreateValueFromString(String text, Entity field) {
    return createValueFromString(text, field) != null;
  }

  public Object createValueFromString(String text, Entity field) {
    FieldType type = getType(field);
    if (!(type.hasEntityValues())) {
      try {
        return type.createValueFromString(text);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    if (type.hasUserValues()) {
      return UserImpl.findUser(text);
    }
    Entity bundle = getBundle(field);
    return bundle == null ? null : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).findValue(text, bundle);
  }

  /**
   * Adds a value of the name to the field's bundle and returns it.
   */
  public Entity addValue(String text, Entity field) {
    Entity bundle = getBundle(field);
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).addValue(text, bundle);
  }
}
