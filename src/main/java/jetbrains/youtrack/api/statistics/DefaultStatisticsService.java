/*
 * Keeps one FeatureUsage row per feature and user, plus one row per feature with no user that
 * holds the instance total. Each increment runs in its own transaction and checks the permission
 * flag inside it. getCount reads only the instance row.
 */
package jetbrains.youtrack.api.statistics;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Counts feature uses in the store (entities FeatureUsage: feature, user or none for the whole instance, count),
 * only while the collection of statistics is allowed (property "allowStatisticsCollection" of the application
 * metadata, set from the setting jetbrains.youtrack.statistics.enabled). The counts are sent nowhere.
 */
public class DefaultStatisticsService implements StatisticsService {

  /**
   * Counts a use twice, on the current user's row and on the instance row, so getCount includes
   * the per-user uses as well.
   */
  public void incForUser(final StatisticsFeatureDescription feature) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The flag is read inside the transaction on every call, so a change of it applies from
        // the next use on.
        if (isAllowed()) {
          inc(feature, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
          inc(feature, null);
        }
      }
    });
  }

  public void incForInstance(final StatisticsFeatureDescription feature) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (isAllowed()) {
          inc(feature, null);
        }
      }
    });
  }

  /**
   * How often the feature was used in the instance.
   */
  public long getCount(final StatisticsFeatureDescription feature) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        Entity usage = QueryOperations.getFirst(query(feature, null));
        // No row means the feature was never counted while counting was allowed, so 0 is returned
        // instead of null.
        return usage == null ? 0L : (Long) PrimitiveAssociationSemantics.get(usage, "count", Long.class, null);
      }
    });
  }

  private static void inc(final StatisticsFeatureDescription feature, final Entity user) {
    // query() finds the row for this feature and user, and created() starts a new row at 0. So the
    // first use of a feature ends at count 1 after the increment below.
    Entity usage = new DnqUtils.QueryingEntityCreator("FeatureUsage") {
      public Iterable<Entity> query() {
        return DefaultStatisticsService.query(feature, user);
      }

      public void created(Entity created) {
        PrimitiveAssociationSemantics.set(created, "feature", feature.getId(), String.class);
        DirectedAssociationSemantics.setToOne(created, "user", user);
        PrimitiveAssociationSemantics.set(created, "count", 0L, Long.class);
      }
    }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    PrimitiveAssociationSemantics.set(usage, "count", (Long) PrimitiveAssociationSemantics.get(usage, "count", Long.class, null) + 1, Long.class);
  }

  private static Iterable<Entity> query(StatisticsFeatureDescription feature, Entity user) {
    // LinkEqual with a null user matches the rows without a user, which is how the instance row is
    // told apart from the per-user rows.
    return QueryOperations.query(null, "FeatureUsage", new And(new PropertyEqual("feature", feature.getId()), new LinkEqual("user", user)));
  }

  private static boolean isAllowed() {
    // Boolean.TRUE.equals makes a missing or null property count as not allowed.
    return Boolean.TRUE.equals(((Entity) ServiceLocator.getBean("applicationMetaData")).getProperty("allowStatisticsCollection"));
  }
}
