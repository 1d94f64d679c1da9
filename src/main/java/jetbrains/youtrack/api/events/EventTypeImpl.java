/*
 * Defines the persistent enum EventType with six constants, each tied to the entity type name and
 * to one shared container. run registers this class and the container with DnqUtils under that
 * name, so that lookups by "EventType" find them.
 */
package jetbrains.youtrack.api.events;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.PersistentEnumConst;

/**
 * Persistent enum of the kinds of change an event records.
 */
public class EventTypeImpl extends BasePersistentClassImpl {
  /**
   * Declared before the constants, which read it in their constructors; static fields are
   * initialized in text order.
   */
  private static String __ENTITY_TYPE__ = "EventType";

  /**
   * getAll reads the constants when it is called, not when the container is created, which is why
   * the container can come before them; each call builds a new array.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ADD, REMOVE, MODIFY, MODIFY_PROPERTY, MODIFY_LINK, MODIFY_STUB};
    }

    // EventType refers to no other enums.
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public final static PersistentEnumConst ADD = new PersistentEnumConst("ADD", __ENTITY_TYPE__, __CONTAINER__) {
    // update does nothing for this constant, and the same holds for every other constant here.
    public final void update(Entity _this) {
    }
  };
  public final static PersistentEnumConst REMOVE = new PersistentEnumConst("REMOVE", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
    }
  };
  public final static PersistentEnumConst MODIFY = new PersistentEnumConst("MODIFY", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
    }
  };
  public final static PersistentEnumConst MODIFY_PROPERTY = new PersistentEnumConst("MODIFY_PROPERTY", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
    }
  };
  public final static PersistentEnumConst MODIFY_LINK = new PersistentEnumConst("MODIFY_LINK", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
    }
  };
  public final static PersistentEnumConst MODIFY_STUB = new PersistentEnumConst("MODIFY_STUB", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
    }
  };

  /**
   * Registers the persistent class and its enum container under the name "EventType".
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }
}
