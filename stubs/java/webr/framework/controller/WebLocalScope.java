// Stand-in for the webr page framework: the Spring scope "webLocal" (register it with a CustomScopeConfigurer);
// its beans live in the BeanContainer of the current thread: the HTTP session's container while a request is
// served (set by WebrFilter), otherwise a container created for the thread.
package webr.framework.controller;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalScope implements Scope {
  private static final String SESSION_ATTRIBUTE = BeanContainer.class.getName();
  private static final ThreadLocal<BeanContainer> LOCAL = new ThreadLocal<BeanContainer>();
  private static volatile ServletContext servletContext;

  public static void setServletContext(ServletContext context) {
    servletContext = context;
  }

  static ServletContext getServletContext() {
    return servletContext;
  }

  public static BeanContainer getContainer() {
    BeanContainer container = LOCAL.get();
    if (container == null) {
      container = new BeanContainer();
      LOCAL.set(container);
    }
    return container;
  }

  public static BeanContainer getContainerDontCreate() {
    return LOCAL.get();
  }

  public static BeanContainer getNullableContainer() {
    return LOCAL.get();
  }

  public static void setLocalBeanContainer(BeanContainer container) {
    LOCAL.set(container);
  }

  public static void removeLocalBeanContainer() {
    LOCAL.remove();
  }

  public static BeanContainer getSessionContainer(HttpSession session) {
    synchronized (session) {
      BeanContainer container = (BeanContainer) session.getAttribute(SESSION_ATTRIBUTE);
      if (container == null) {
        container = new BeanContainer();
        session.setAttribute(SESSION_ATTRIBUTE, container);
      }
      return container;
    }
  }

  public Object get(String name, ObjectFactory<?> objectFactory) {
    BeanContainer container = getContainer();
    synchronized (container) {
      Object bean = container.getBean(name);
      if (bean == null) {
        bean = objectFactory.getObject();
        container.putBean(name, bean);
      }
      return bean;
    }
  }

  public Object remove(String name) {
    return getContainer().removeBean(name);
  }

  public void registerDestructionCallback(String name, Runnable callback) {
    getContainer().addDestructionCallback(callback);
  }

  public Object resolveContextualObject(String key) {
    return null;
  }

  public String getConversationId() {
    return null;
  }
}
