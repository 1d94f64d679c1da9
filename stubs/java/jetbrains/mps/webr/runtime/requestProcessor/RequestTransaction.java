// Stand-in for the webr page framework: the store session a request is processed in; it is opened only when the
// thread has none, and then committed (or aborted) at the end.
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequestTransaction {
  private final TransientStoreSession session;

  private RequestTransaction(TransientStoreSession session) {
    this.session = session;
  }

  public static RequestTransaction begin() {
    return new RequestTransaction(DnqUtils.getCurrentTransientSession() == null ? DnqUtils.beginTransientSession() : null);
  }

  /**
   * Saves the changes so far, so that the store's listeners run (and queue their client commands) now.
   */
  public void flush() {
    if (session != null && session.isOpened()) {
      session.flush();
    }
  }

  public void commit() {
    if (session != null && session.isOpened()) {
      session.commit();
    }
  }

  public void abort() {
    if (session != null && session.isOpened()) {
      session.abort();
    }
  }

  public static void abortCurrent() {
    TransientStoreSession current = DnqUtils.getCurrentTransientSession();
    if (current != null && current.isOpened()) {
      current.abort();
    }
  }
}
