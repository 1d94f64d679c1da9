/*
 * Manages the stored shortcut schemes of entity type "ShortcutsJSON". install loads every bundled
 * shortcuts JSON resource into the store, creating or updating one entity per file name.
 * manuallyInstall stores an uploaded scheme and resolves clashes by file name and by title.
 * getCurrentShortcutsJSON resolves the server's selected scheme from the "serverShortcuts" id on
 * the "applicationMetaData" bean and falls back to the defaults bean. delete removes a scheme,
 * always sparing the defaults entity, and reapplies the defaults when the selected scheme is the
 * one deleted.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jetbrains.charisma.misc.FileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

public class SuppliedShortcuts {

  /**
   * The selected scheme is used only when the stored id is non-empty and matches the "id" of some
   * stored scheme. For example, a "serverShortcuts" value of "abc" with no entity of that id
   * returns the defaults rather than null.
   */
  static Entity getCurrentShortcutsJSON() {
    String current = PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", String.class, null);
    if (current != null && current.length() > 0
        &&
        Sequence.fromIterable(QueryOperations.queryGetAll("ShortcutsJSON")).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "id", String.class, null);
          }
        }).contains(current)
        ) {
      return QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", current)));
    }
    return getDefaults();
  }

  /**
   * Collects the JSON files found in any "shortcuts" directory on any classpath entry. A lookup
   * IOException is rethrown unchecked.
   */
  private static Iterable<Resource> getResources() {
    try {
      return Sequence.fromArray(ServiceLocator.getResources("classpath*:**/shortcuts/*.json"));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gives callers a file on disk in both cases. A resource with a "file" URL is used as is. Any
   * other resource, such as one packed in an archive, is copied into a temp file named after the
   * resource.
   */
  private static File getShortcutsFile(Resource resource) throws IOException, FileNotFoundException {
    File shortcutsFile;
    if ("file".equals(resource.getURL().getProtocol())) {
      shortcutsFile = resource.getFile();
    } else {
      shortcutsFile = FileUtil.createTempFile(resource.getFilename());
      FileOutputStream out = new FileOutputStream(shortcutsFile);
      IOUtils.copy(resource.getInputStream(), out);
      out.close();
    }
    return shortcutsFile;
  }

  /**
   * Each resource runs in its own transaction and is matched by the name of its linked "data"
   * PersistentFile. A matching entity is updated; otherwise a new one is constructed. The first
   * IOException ends the loop and is rethrown unchecked, so resources after the failing one are
   * not installed.
   */
  public static void install() {
    try {
      for (final Resource resource : Sequence.fromIterable(getResources())) {
        _Txn.run(new _FunctionTypes._void_P0_E1<IOException>() {
          public void invoke() throws IOException {
            // This stream is read only to get the title. getShortcutsFile opens the resource again
            // for the stored content.
            Shortcuts shc = ShortcutsUtil.readShortcuts(resource.getInputStream());
            Entity json = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new LinksEqualDecorator("data", new PropertyEqual("name", resource.getFilename()), "PersistentFile")));
            if (EntityOperations.equals(json, null)) {
              json = ShortcutsJSONImpl.constructor(getShortcutsFile(resource), resource.getFilename(), shc.getTitle());
            } else {
              ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(json, "ShortcutsJSON")).update(getShortcutsFile(resource), resource.getFilename(), shc.getTitle(), json);
            }
          }
        });
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the entity that now holds the uploaded content. When a scheme with the same file name
   * exists, it is overwritten in place and any other scheme with the same title is removed. When
   * only the title matches, a new entity replaces the old title holder. When neither matches, a
   * new entity is simply created.
   */
  public static Entity manuallyInstall(InputStream file, String fileName, String title) {
    Entity withSameFileName = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new LinksEqualDecorator("data", new PropertyEqual("name", fileName), "PersistentFile")));
    Entity withSameTitle = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("title", title)));
    Entity updatedItem;
    if (!EntityOperations.equals(withSameFileName, null)) {
      PrimitiveAssociationSemantics.setBlob(AssociationSemantics.getToOne(withSameFileName, "data"), "content", file);
      PrimitiveAssociationSemantics.set(withSameFileName, "title", title, String.class);
      if (!EntityOperations.equals(withSameTitle, null) && !EntityOperations.equals(withSameTitle, withSameFileName)) {
        EntityOperations.remove(withSameTitle);
      }
      updatedItem = withSameFileName;
    } else if (!EntityOperations.equals(withSameTitle, null)) {
      updatedItem = ShortcutsJSONImpl.constructor(file, title);
      // This runs before withSameTitle is removed. If the selected scheme has the same title, or
      // its file has the same name, "serverShortcuts" is repointed to the new entity's id.
      if (equalsNullSafe(PrimitiveAssociationSemantics.get(getCurrentShortcutsJSON(), "title", String.class, null), PrimitiveAssociationSemantics.get(updatedItem, "title", String.class, null)) || equalsNullSafe2(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getCurrentShortcutsJSON(), "data"), "name", String.class, null), fileName)) {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", PrimitiveAssociationSemantics.<Comparable>get(updatedItem, "id", String.class, null), String.class);
      }
      EntityOperations.remove(withSameTitle);
    } else {
      updatedItem = ShortcutsJSONImpl.constructor(file, title);
    }
    return updatedItem;
  }

  public static void delete(String id) throws IOException {
    Entity toBeDeleted = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", id)));
    // The defaults entity is never removed, even when its id is passed.
    if (!EntityOperations.equals(toBeDeleted, null) && !equalsNullSafe3(toBeDeleted, getDefaults())) {
      EntityOperations.remove(toBeDeleted);
    }
    // Deleting the selected scheme's id triggers applyDefault whether or not an entity was
    // actually found and removed.
    if (equalsNullSafe4(id, PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", String.class, null))) {
      ShortcutsUtil.applyDefault();
    }
  }

  /**
   * Returns the json field of the "defaultSuppliedShortcuts" bean.
   */
  @NotNull
  public static Entity getDefaults() {
    return ((SuppliedShortcutWrapper) ServiceLocator.getBean("defaultSuppliedShortcuts")).json;
  }

  /**
   * Treats two nulls as equal and a null and a non-null value as unequal; the three helpers below
   * behave identically.
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsNullSafe2(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsNullSafe3(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsNullSafe4(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
