// Stand-in for the webr page framework: the windows (rendered pages, each with its action controller and component
// tree) of one HTTP session, by window id; the oldest are dropped beyond a limit and all when the session ends.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.controller.BaseApplication;

public class WindowManager implements HttpSessionBindingListener {
  private static final String SESSION_ATTRIBUTE = WindowManager.class.getName();
  private static final int MAX_WINDOWS = 30;

  private final Map<String, TemplateActionController> windows = new LinkedHashMap<String, TemplateActionController>(16, 0.75f, true);

  public static WindowManager getWindowManager() {
    HttpServletRequest request = BaseApplication.getRequest();
    HttpSession session = request == null ? null : request.getSession(false);
    if (session == null) {
      return null;
    }
    return (WindowManager) session.getAttribute(SESSION_ATTRIBUTE);
  }

  public static WindowManager getOrCreateWindowManager(HttpSession session) {
    synchronized (session) {
      WindowManager manager = (WindowManager) session.getAttribute(SESSION_ATTRIBUTE);
      if (manager == null) {
        manager = new WindowManager();
        session.setAttribute(SESSION_ATTRIBUTE, manager);
      }
      return manager;
    }
  }

  public static String newWindowId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public String getRequestWindowId() {
    return BaseApplication.getCurrentWindowId();
  }

  public synchronized ActionController getActionController(String windowId) {
    return windows.get(windowId);
  }

  public void addWindow(String windowId, TemplateActionController action) {
    List<TemplateActionController> dropped = new ArrayList<TemplateActionController>();
    synchronized (this) {
      windows.put(windowId, action);
      while (windows.size() > MAX_WINDOWS) {
        String eldest = windows.keySet().iterator().next();
        dropped.add(windows.remove(eldest));
      }
    }
    for (TemplateActionController droppedAction : dropped) {
      droppedAction.close();
    }
  }

  public void removeWindow(String windowId) {
    TemplateActionController action;
    synchronized (this) {
      action = windows.remove(windowId);
    }
    if (action != null) {
      action.close();
    }
  }

  public void valueBound(HttpSessionBindingEvent event) {
  }

  public void valueUnbound(HttpSessionBindingEvent event) {
    List<TemplateActionController> all;
    synchronized (this) {
      all = new ArrayList<TemplateActionController>(windows.values());
      windows.clear();
    }
    for (TemplateActionController action : all) {
      action.close();
    }
  }
}
