package jetbrains.charisma.maintenance;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

/**
 * Bean "sessionManager": knows the live HTTP sessions (registered as an HttpSessionListener of the web
 * application) and ends those of a user who is banned or removed. The user of a session is the principal of
 * the session's bean "principalManager".
 */
public class SessionManager implements HttpSessionListener {
  protected static Log log = LogFactory.getLog(SessionManager.class);

  private final Set<HttpSession> sessions = Collections.newSetFromMap(new ConcurrentHashMap<HttpSession, Boolean>());
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "Session invalidation");
    thread.setDaemon(true);
    return thread;
  });

  public void sessionCreated(HttpSessionEvent event) {
    sessions.add(event.getSession());
  }

  public void sessionDestroyed(HttpSessionEvent event) {
    sessions.remove(event.getSession());
  }

  public void asyncInvalidateSession(Entity user) {
    final Object userId = user.getId();
    executor.execute(() -> {
      for (HttpSession session : sessions) {
        try {
          if (isSessionOf(session, userId)) {
            if (log.isInfoEnabled()) {
              log.info("Invalidate session " + session.getId() + " of user " + userId);
            }
            session.invalidate();
          }
        } catch (IllegalStateException e) {
          // the session has ended meanwhile
          sessions.remove(session);
        }
      }
    });
  }

  /**
   * Reads the session's bean "principalManager" (scope webLocal) with the session's bean container on this thread.
   */
  private static boolean isSessionOf(HttpSession session, Object userId) {
    WebLocalScope.setLocalBeanContainer(WebLocalScope.getSessionContainer(session));
    try {
      Entity principal = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal();
      return principal != null && userId.equals(principal.getId());
    } finally {
      WebLocalScope.removeLocalBeanContainer();
    }
  }
}
