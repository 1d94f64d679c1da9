package jetbrains.youtrack.parser.api;

/**
 * The key of a prefix tree of values of type T (keys are compared by identity).
 */
public class PrefixIterableKey<T> {
  private final String name;

  public PrefixIterableKey(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
