// Stand-in for the webr page framework: what the current thread builds output for; links are local (relative to
// the web application) while a request of the page servlet is served, and absolute otherwise.
package jetbrains.mps.webr.runtime.builderContext;

public class BuilderThreadContext {
  private static final ThreadLocal<BuilderThreadContext> CURRENT = new ThreadLocal<BuilderThreadContext>();

  private final boolean localLinks;

  public BuilderThreadContext(boolean localLinks) {
    this.localLinks = localLinks;
  }

  public static BuilderThreadContext getBuilderThreadContext() {
    return CURRENT.get();
  }

  public static void setBuilderThreadContext(BuilderThreadContext context) {
    if (context == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  public boolean hasLocalLinks() {
    return localLinks;
  }
}
