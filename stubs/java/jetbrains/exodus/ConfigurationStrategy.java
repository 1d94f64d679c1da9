// Stand-in for the maker's store configuration: a source of named settings.
package jetbrains.exodus;

public interface ConfigurationStrategy {
  String getProperty(String key);
}
