package jetbrains.youtrack.api.application;

/**
 * The workflow rule engine as far as this program calls it: the threads whose changes the rules ignore.
 */
public class RuleEngine {
  private static final Object IGNORE_FLAG = new Object();
  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();

  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }

  public boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }
}
