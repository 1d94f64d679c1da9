package jetbrains.youtrack.api.statistics;

/**
 * Bean "statService": counts uses of features, per user and for the whole instance.
 */
public interface StatisticsService {
  /**
   * Each call counts one more use of the feature.
   */
  void incForUser(StatisticsFeatureDescription feature);

  void incForInstance(StatisticsFeatureDescription feature);
}
