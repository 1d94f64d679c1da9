/*
 * Keeps one context per thread, and a thread with none set gets a shared stateless default.
 * Resetting replaces the thread's context with whatever its reset() returns, so a context
 * returning null drops back to the default.
 */
package jetbrains.charisma.context;

public class ContextProvider {
  private static final Context WEBR_CONTEXT = new WebrContext();

  private static final ThreadLocal<Context> context = new ThreadLocal<Context>();

  public static void resetContext() {
    final Context current = context.get();
    if (current != null) {
      context.set(current.reset());
    }
  }

  public static void setContext(final Context value) {
    context.set(value);
  }

  public static void unsetContext() {
    context.remove();
  }

  public static Context getContext() {
    final Context current = context.get();
    return current == null ? WEBR_CONTEXT : current;
  }
}
