package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;
import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Persistent "ShortcutsJSON" entity behaviour: each entity has an id, a title and a "data" file
 * link holding the JSON. run registers this instance as the persistent class for the entity type.
 * The static constructor overloads then fetch that registered instance and call the matching
 * _constructor, so run must happen before any of them. The default entity uses id "Default" and a
 * localized title; the other overloads derive the id from the given content.
 */
public class ShortcutsJSONImpl extends BasePersistentClassImpl {

    private static String __ENTITY_TYPE__ = "ShortcutsJSON";

    /**
     * Id of the built-in shortcut set; SuppliedShortcutWrapper looks the default entity up by it.
     */
    public static String DEFAULT_ID = "Default";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(final String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        // The default entity has no "data" file attached, only an id and a title.
        PrimitiveAssociationSemantics.set(entity, "id", DEFAULT_ID, String.class);
        PrimitiveAssociationSemantics.set(entity, "title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuppliedShortcuts.Default"), String.class);
        return entity;
    }

    protected Entity _constructor(final File content, final String name, final String title, final String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        // The id is the given name, and the file content is stored under that same name.
        PrimitiveAssociationSemantics.set(entity, "id", name, String.class);
        DirectedAssociationSemantics.setToOne(entity, "data", PersistentFileImpl.constructor(content, name));
        PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
        return entity;
    }

    protected Entity _constructor(final DiskFileItem content, final String title, final String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        // The id is the uploaded item's name, so uploading two files with the same name gives both
        // the same id.
        PrimitiveAssociationSemantics.set(entity, "id", content.getName(), String.class);
        DirectedAssociationSemantics.setToOne(entity, "data", PersistentFileImpl.constructor(content));
        PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
        return entity;
    }

    protected Entity _constructor(final InputStream content, final String title, final String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        // The id is derived from the title, so title "Emacs" gives id "Emacs_id". The stream is
        // passed along with the title and "UTF-8".
        PrimitiveAssociationSemantics.set(entity, "id", title + "_id", String.class);
        DirectedAssociationSemantics.setToOne(entity, "data", PersistentFileImpl.constructor(content, title, "UTF-8"));
        PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
        return entity;
    }

    void update(final File content, final String name, final String title, Entity entity) {
        // An existing id is kept; name becomes the id only when none is set.
        if (PrimitiveAssociationSemantics.get(entity, "id", String.class, null) == null) {
            PrimitiveAssociationSemantics.set(entity, "id", name, String.class);
        }
        // Overwrites the blob on the already linked data entity rather than linking a new file.
        PrimitiveAssociationSemantics.setBlob(AssociationSemantics.getToOne(entity, "data"), "content", content);
        PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    }

    static Entity constructor() {
        return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

    static Entity constructor(File content, String name, String title) {
        return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, title, __ENTITY_TYPE__);
    }

    static Entity constructor(DiskFileItem content, String title) {
        return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, title, __ENTITY_TYPE__);
    }

    static Entity constructor(InputStream content, String title) {
        return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, title, __ENTITY_TYPE__);
    }

    static String getTitleById(final String id) {
        // Reads the title of the first ShortcutsJSON entity whose id equals the argument.
        return (String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", id))), "title", String.class, null);
    }

}
