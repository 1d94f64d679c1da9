// Stand-in for the webr page framework: the beans of the "webLocal" scope of one HTTP session (or of one background
// thread), with the servlet context of the web application.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanContainer implements HttpSessionBindingListener {
  protected static Log log = LogFactory.getLog(BeanContainer.class);

  private final Map<String, Object> beans = new HashMap<String, Object>();
  private final List<Runnable> destructionCallbacks = new ArrayList<Runnable>();

  public ServletContext getContext() {
    return WebLocalScope.getServletContext();
  }

  synchronized Object getBean(String name) {
    return beans.get(name);
  }

  synchronized void putBean(String name, Object bean) {
    beans.put(name, bean);
  }

  synchronized Object removeBean(String name) {
    return beans.remove(name);
  }

  synchronized void addDestructionCallback(Runnable callback) {
    destructionCallbacks.add(callback);
  }

  public void valueBound(HttpSessionBindingEvent event) {
  }

  public void valueUnbound(HttpSessionBindingEvent event) {
    List<Runnable> callbacks;
    synchronized (this) {
      callbacks = new ArrayList<Runnable>(destructionCallbacks);
      destructionCallbacks.clear();
      beans.clear();
    }
    for (Runnable callback : callbacks) {
      try {
        callback.run();
      } catch (RuntimeException e) {
        log.warn("Failed to destroy a session bean", e);
      }
    }
  }
}
