// Stand-in for the maker's Spring configuration runtime: a resource pattern resolver over a resource loader.
package jetbrains.springframework.configuration.runtime;

import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MyPathMatchingResourcePatternResolver extends PathMatchingResourcePatternResolver {
  public MyPathMatchingResourcePatternResolver(ResourceLoader resourceLoader) {
    super(resourceLoader);
  }
}
