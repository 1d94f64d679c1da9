/*
 * Loads every ProjectCustomField entity once, when the snapshot is built, and wraps each one in a
 * Field. A Field copies the entity's prototype, read and write permission names, privacy flag,
 * project and bundle at construction time. Callers can then scan the public list without reading
 * those associations again.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldsSnapshot {
  public final List<Field> projectCustomFields;

  public ProjectCustomFieldsSnapshot() {
    // The query runs in the constructor, and toListSequence builds the whole list at once. Fields
    // added or changed after this point are not reflected in the snapshot.
    projectCustomFields = Sequence.fromIterable(QueryOperations.queryGetAll("ProjectCustomField")).select(new ISelector<Entity, Field>() {
      public Field select(Entity it) {
        return new Field(it);
      }
    }).toListSequence();
  }

  /**
   * Field is a non-static inner class, so each instance is tied to the snapshot that created it.
   */
  public class Field {
    public final Entity projectCustomField;
    public final Entity prototype;
    public final String readPermissionName;
    public final String writePermissionName;
    public boolean isPrivate;
    public final Entity bundle;
    public final EntityId bundleId;
    public final Entity project;

    public Field(Entity field) {
      projectCustomField = field;
      prototype = AssociationSemantics.getToOne(field, "prototype");
      readPermissionName = (String) PrimitiveAssociationSemantics.get(projectCustomField, "readPermissionName", String.class, null);
      writePermissionName = (String) PrimitiveAssociationSemantics.get(projectCustomField, "writePermissionName", String.class, null);
      // Privacy and the bundle both come from ProjectCustomFieldImpl, the persistent-class
      // instance, rather than from a stored property.
      isPrivate = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isPrivate(projectCustomField);
      project = AssociationSemantics.getToOne(field, "project");
      bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
      // If the field has no bundle, bundleId stays null. Code that reads bundleId must handle that
      // case.
      if (!(EntityOperations.equals(bundle, null))) {
        bundleId = bundle.getId();
      } else {
        bundleId = null;
      }
    }
  }
}
