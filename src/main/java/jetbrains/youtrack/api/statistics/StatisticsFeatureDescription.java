package jetbrains.youtrack.api.statistics;

/**
 * A feature whose use is counted (beans "feature*"): its id.
 */
public class StatisticsFeatureDescription {
  /**
   * The key under which the feature's uses are counted.
   */
  private final String id;

  public StatisticsFeatureDescription(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
