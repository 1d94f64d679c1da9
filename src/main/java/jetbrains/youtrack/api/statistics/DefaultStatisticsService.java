package jetbrains.youtrack.api.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Counts feature uses in memory, while the administrator allows collecting statistics (property
 * "allowStatisticsCollection" of the application metadata, unset = allowed).
 */
public class DefaultStatisticsService implements StatisticsService {
  private final Map<String, AtomicLong> instanceCounts = new ConcurrentHashMap<String, AtomicLong>();
  private final Map<String, AtomicLong> userCounts = new ConcurrentHashMap<String, AtomicLong>();

  public void incForUser(StatisticsFeatureDescription feature) {
    if (isAllowed()) {
      Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      inc(userCounts, feature.getId() + "/" + (user == null ? "" : user.toIdString()));
      inc(instanceCounts, feature.getId());
    }
  }

  public void incForInstance(StatisticsFeatureDescription feature) {
    if (isAllowed()) {
      inc(instanceCounts, feature.getId());
    }
  }

  /**
   * How often the feature was used in the instance.
   */
  public long getCount(StatisticsFeatureDescription feature) {
    AtomicLong count = instanceCounts.get(feature.getId());
    return count == null ? 0 : count.get();
  }

  private static void inc(Map<String, AtomicLong> counts, String key) {
    counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
  }

  private static boolean isAllowed() {
    Object allowed = ((Entity) ServiceLocator.getBean("applicationMetaData")).getProperty("allowStatisticsCollection");
    return allowed == null || Boolean.TRUE.equals(allowed);
  }
}
