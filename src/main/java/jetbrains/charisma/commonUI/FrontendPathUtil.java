package jetbrains.charisma.commonUI;

import java.io.IOException;

import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

public class FrontendPathUtil {
  protected static Log log = LogFactory.getLog(FrontendPathUtil.class);

  public FrontendPathUtil() {
  }

  public static StaticResource staticResource(String pattern) throws RuntimeException {
    try {
      // Only the bare file name reaches StaticResource, not the resource's full path.
      return new StaticResource(findResource(pattern).getFilename());
    } catch (Exception ioe) {
      if (log.isWarnEnabled()) {
        log.warn(pattern + " cannot be loaded " + ioe.getMessage());
      }
      return null;
    }
  }

  private static Resource findResource(String pattern) throws IOException {
    ClassLoader parent = FrontendPathUtil.class.getClassLoader();
    MyPathMatchingResourcePatternResolver resolver = new MyPathMatchingResourcePatternResolver(new DefaultResourceLoader(parent));

    if (log.isInfoEnabled()) {
      log.info("Searching for pattern " + pattern + " in resources");
    }

    Resource[] resources = ((ResourcePatternResolver) resolver).getResources("**/*.js");
    for (Resource resource : resources) {
      // A substring test, so "main" accepts both "main.3f2a.js" and "domain.js", whichever is
      // listed first.
      if (resource.getFilename().contains(pattern)) {
        return resource;
      }
    }
    if (log.isInfoEnabled()) {
      log.info("Searching for pattern " + pattern + " in classpath:*");
    }

    Resource[] classPathResources = ((ResourcePatternResolver) resolver).getResources("classpath*:**/*.js");

    for (Resource resource : classPathResources) {
      if (resource.getFilename().contains(pattern)) {
        return resource;
      }
    }

    throw new IllegalStateException("Resource not found " + pattern);
  }
}
