/*
 * When run, registers this class and its enum container with DnqUtils under "DetailLevel". Each
 * constant's update writes its ord and title key onto its entity. getTitle localizes that key, and
 * getSorted orders all levels by ord.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.PersistentEnumConst;

/**
 * Persistent enum of how much of each issue the issue list shows: one line (SUMMARY, ord 10), compact
 * (DESCRIPTION, 20), detailed (PROPERTIES, 30).
 */
public class DetailLevelImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DetailLevel";

  /**
   * Lists the three constants in the order SUMMARY, DESCRIPTION, PROPERTIES; it references no
   * other enums and has no static setup.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SUMMARY, DESCRIPTION, PROPERTIES};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public final static PersistentEnumConst SUMMARY = new PersistentEnumConst("SUMMARY", __ENTITY_TYPE__, __CONTAINER__) {
    // Each constant's update writes its ord and title key; getSorted orders by these ords, 10, 20
    // and 30.
    public final void update(Entity _this) {
      DetailLevelImpl.updateConstructor(10, "DetailLevel.One_line", _this);
    }
  };
  public final static PersistentEnumConst DESCRIPTION = new PersistentEnumConst("DESCRIPTION", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
      DetailLevelImpl.updateConstructor(20, "DetailLevel.Compact", _this);
    }
  };
  public final static PersistentEnumConst PROPERTIES = new PersistentEnumConst("PROPERTIES", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
      DetailLevelImpl.updateConstructor(30, "DetailLevel.Detailed", _this);
    }
  };

  /**
   * Registers the instance and the container under "DetailLevel" so that DnqUtils lookups by this
   * type find them.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  private static void updateConstructor(int ord, String titleKey, Entity _this) {
    // Both properties are overwritten on every update, so changing a number here changes the
    // stored order.
    PrimitiveAssociationSemantics.set(_this, "ord", ord, Integer.class);
    PrimitiveAssociationSemantics.set(_this, "titleKey", titleKey, String.class);
  }

  public String getTitle(Entity detailLevel) {
    // The title key stored on the entity is passed to the localizer, so the text shown comes from
    // the message of that key.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg((String) PrimitiveAssociationSemantics.get(detailLevel, "titleKey", String.class, null));
  }

  /**
   * The detail levels from the least to the most detailed.
   */
  public static Iterable<Entity> getSorted() {
    // Sorts ascending on "ord"; for example, stored ords 30, 10, 20 come back as SUMMARY,
    // DESCRIPTION, PROPERTIES.
    return QueryOperations.query(QueryOperations.queryGetAll(__ENTITY_TYPE__), __ENTITY_TYPE__, new SortByProperty(null, "ord", true));
  }
}
