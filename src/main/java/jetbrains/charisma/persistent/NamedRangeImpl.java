/*
 * Defines the NamedRange persistent enum: thirteen EnumConst constants that share one container.
 * run registers both the class instance and that container under the "NamedRange" entity type.
 * Each constant's update calls updateConstructor, which is empty, so updating a constant entity
 * changes no property. The display name is read from the entity's stored __ENUM_CONST_NAME__
 * property.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NamedRangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "NamedRange";

  /**
   * Container listing every NamedRange constant; run registers it under the entity type.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      // The array is built anew on each call from the static fields, so it holds the constants as
      // they are when getAll runs. A new constant must be added here as well as declared below.
      return new EnumConst[]{
        THIS_WEEK,
        NEXT_WEEK,
        THIS_MONTH,
        NEXT_MONTH,
        THIS_YEAR,
        LAST_WEEK,
        LAST_MONTH,
        LAST_YEAR,
        NEXT_YEAR,
        TODAY,
        TOMORROW,
        YESTERDAY,
        LAST_WORKING_DAY
      };
    }

    public final EnumConst.Container[] getReferencedEnums() {
      // NamedRange refers to no other enum, so the array is empty.
      return new EnumConst.Container[]{
      };
    }

    public void initStaticVariables() {
    }

  }
  ;
  /**
   * Each constant passes its name, the owning entity type and the shared container to EnumConst.
   */
  public final static EnumConst THIS_WEEK = new EnumConst("THIS_WEEK", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst NEXT_WEEK = new EnumConst("NEXT_WEEK", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst THIS_MONTH = new EnumConst("THIS_MONTH", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst NEXT_MONTH = new EnumConst("NEXT_MONTH", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst THIS_YEAR = new EnumConst("THIS_YEAR", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst LAST_WEEK = new EnumConst("LAST_WEEK", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst LAST_MONTH = new EnumConst("LAST_MONTH", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst LAST_YEAR = new EnumConst("LAST_YEAR", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst NEXT_YEAR = new EnumConst("NEXT_YEAR", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst TODAY = new EnumConst("TODAY", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst TOMORROW = new EnumConst("TOMORROW", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst YESTERDAY = new EnumConst("YESTERDAY", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  public final static EnumConst LAST_WORKING_DAY = new EnumConst("LAST_WORKING_DAY", "NamedRange", __CONTAINER__) {
    public final void update(Entity _this) {
      NamedRangeImpl.updateConstructor(_this);
    }
  }
  ;
  private static final String __CLASS_SIMPLE_NAME__ = "NamedRange";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    // The enum container is registered under the same type name as the class instance, so lookups
    // by "NamedRange" find both.
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity _this) {
    // The base result is discarded; the name comes only from the __ENUM_CONST_NAME__ property, and
    // null is returned when that property is unset.
    super.getDisplayName(_this);
    return PrimitiveAssociationSemantics.get(_this, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Empty, so every constant's update leaves the entity unchanged.
   */
  private static void updateConstructor(Entity _this) {
  }

}
