/*
 * Serves per-user views of the feature list passed to setFeatures. Every query goes through
 * getFeatures(user, predicate, sorted, product), which returns null for guests, keeps only one
 * product if asked, drops ADMIN features for users without either read permission, and applies an
 * optional predicate. It then sorts by order ascending and, when asked, again by release date
 * descending. The public overloads only choose the predicate (none, or "unseen by this user"), the
 * sorting and the product, and getProducts reduces the result to distinct product names for the
 * current user.
 */
package jetbrains.charisma.smartui.update;

import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

public class FeatureList {
  /**
   * Holds the list passed to setFeatures as is, without copying it. Each query filters and sorts
   * over it again.
   */
  private Iterable<Feature> features;

  public Iterable<Feature> getAllFeaturesSorted(final Entity user) {
    return getFeatures(user, null, true, null);
  }

  public Iterable<Feature> getAllFeaturesSorted(final Entity user, String product) {
    return getFeatures(user, null, true, product);
  }

  /**
   * Unlike the product overload, this one passes sorted=false, so the result is ordered by
   * getOrder only.
   */
  public Iterable<Feature> getUnseenFeatures(final Entity user) {
    return getFeatures(user, new _FunctionTypes._return_P1_E0<Boolean, Feature>() {
      public Boolean invoke(Feature it) {
        return it.isUnseen(user);
      }
    }, false, null);
  }

  public Iterable<Feature> getUnseenFeatures(final Entity user, String product) {
    return getFeatures(user, new _FunctionTypes._return_P1_E0<Boolean, Feature>() {
      public Boolean invoke(Feature it) {
        return it.isUnseen(user);
      }
    }, true, product);
  }

  /**
   * all=true gives every feature visible to the user, and all=false only the unseen ones. Both are
   * sorted by release date and limited to the product when it is not null.
   */
  public Iterable<Feature> getFeatures(final Entity user, boolean all, String product) {
    Iterable<Feature> features;
    if (all) {
      features = getAllFeaturesSorted(user, product);
    } else {
      features = getUnseenFeatures(user, product);
    }
    return features;
  }

  public Iterable<String> getProducts(boolean all){
    // Guests get null, not an empty sequence, so callers must check for it.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) {
      return null;
    }
    // Product names are taken from the sorted feature list and deduplicated with distinct.
    // Features without a product add the localized unknown-product text.
    return Sequence.fromIterable(getFeatures(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), all, null)).select(new ISelector<Feature, String>() {
      public String select(Feature it) {
        return it.getProduct();
      }
    }).distinct();
  }

  public Iterable<Feature> getFeatures(final Entity user, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Feature> filterPredicat, boolean sorted, final String product) {
    // Guests get null before any filtering happens.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return null;
    }
    Iterable<Feature> features = this.features;
    // The comparison uses getProduct, so passing the localized unknown-product text selects the
    // features whose product is null.
    if (product != null) {
      features = Sequence.fromIterable(features).where(new IWhereFilter<Feature>() {
        public boolean accept(Feature it) {
          return it.getProduct().equals(product);
        }
      });
    }
    // ADMIN features stay only for users with ADMIN_READ_APP or READ_PROJECT, as checked by
    // hasReadProjectPermissions.
    if (!(hasReadProjectPermissions(user))) {
      features = Sequence.fromIterable(features).where(new IWhereFilter<Feature>() {
        public boolean accept(Feature it) {
          return it.getType() != FeatureType.ADMIN;
        }
      });
    }
    if (filterPredicat != null) {
      features = Sequence.fromIterable(features).where(filterPredicat);
    }
    // With true the order sort is ascending, so order 1 comes before 5, and the default
    // Integer.MAX_VALUE comes last.
    Iterable<Feature> result = Sequence.fromIterable(features).sort(new ISelector<Feature, Comparable<?>>() {
      public Comparable<?> select(Feature it) {
        return it.getOrder();
      }
    }, true);
    // With false the release-date sort is descending, so the newest release comes first. When
    // sorted is false, the order-sorted result is returned.
    return sorted ? Sequence.fromIterable(result).sort(new ISelector<Feature, Comparable<?>>() {
      public Comparable<?> select(Feature it) {
        return it.getReleaseDate();
      }
    }, false) : result;
  }

  private boolean hasReadProjectPermissions(Entity user) {
    // Either permission is enough: ADMIN_READ_APP or READ_PROJECT.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_READ_APP, user) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_PROJECT, user);
  }

  public void setFeatures(List<Feature> features) {
    this.features = features;
  }
}
