/*
 * Records which pairs of application version and license text have been seen. update stores the
 * current pair inside a transaction through findOrCreate, which matches on both version and
 * license. isUpdateAfterLicenseExpirationAllowed reads the same two values, from the
 * centralManager bean and the applicationMetaData license blob, and checks whether a record for
 * that pair exists. getEntityCreator supplies the query and the initialization used by
 * findOrCreate.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.controller.CentralManager;

@SuppressWarnings({"RedundantIfStatement", "RedundantSuppression"})
public class LicenseHistoryImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "LicenseHistory";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String version, String license, String __subtype__) {
    final Entity _this = super._constructor(__subtype__);
    // The block sets both fields on the new entity; the break only leaves the labeled block.
    __constructor__: {
      PrimitiveAssociationSemantics.set(_this, "version", version, String.class);
      PrimitiveAssociationSemantics.set(_this, "license", license, String.class);
      break __constructor__;
    }
    return _this;
  }

  private static Entity constructor(String version, String license) {
    return ((LicenseHistoryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(version, license, __ENTITY_TYPE__);
  }

  public static boolean isUpdateAfterLicenseExpirationAllowed() {
    // true only when a record matches both the running application version and the current license
    // text.
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "LicenseHistory", new And(new PropertyEqual("version", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()), new PropertyEqual("license", PrimitiveAssociationSemantics.getBlobAsString(((Entity) ServiceLocator.getBean("applicationMetaData")), "license")))))
    );
  }

  public static void update() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Naming both fields in the params array makes the lookup match on version and license
        // together.
        LicenseHistoryImpl.findOrCreate(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion(), PrimitiveAssociationSemantics.getBlobAsString(((Entity) ServiceLocator.getBean("applicationMetaData")), "license"), new String[]{
          "version",
          "license"
        }
        );
      }
    }
    );
  }

  // The query narrows the parent's results by each field named in queriedParams. With only
  // {"version"}, any record with the same version would match whatever its license.
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String version, final String license, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String versionValue = version;
    final String licenseValue = license;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result;
        result = parent.query();
        if (queriedParams.contains("version")) {
          result = QueryOperations.query(result, "LicenseHistory", new PropertyEqual("version", versionValue));
        }
        if (queriedParams.contains("license")) {
          result = QueryOperations.query(result, "LicenseHistory", new PropertyEqual("license", licenseValue));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity e) {
        parent.created(e);
        PrimitiveAssociationSemantics.set(e, "version", versionValue, String.class);
        PrimitiveAssociationSemantics.set(e, "license", licenseValue, String.class);
      }
    };
  }

  // The param names become the queried set, and the creator runs against the transientEntityStore
  // bean.
  public static Entity findOrCreate(String version, String license, String[] __params__) {
    return LicenseHistoryImpl.getEntityCreator(__ENTITY_TYPE__, version, license, BasePersistentClassImpl.buildSet(__params__)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }


}
