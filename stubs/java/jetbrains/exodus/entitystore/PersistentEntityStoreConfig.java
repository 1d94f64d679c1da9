// Stand-in for the maker's entity store: the store settings.
package jetbrains.exodus.entitystore;

public class PersistentEntityStoreConfig {
  private volatile boolean cachingDisabled;

  public boolean isCachingDisabled() {
    return cachingDisabled;
  }

  public void setCachingDisabled(boolean cachingDisabled) {
    this.cachingDisabled = cachingDisabled;
  }
}
