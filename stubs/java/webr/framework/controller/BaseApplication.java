// Stand-in for the webr page framework: the request the current thread serves (set by WebrFilter), its window and
// the client commands queued while it is processed; fields kept per HTTP session or per window.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.runtime.response.JsCompositeCommandResponse;

public class BaseApplication {
  private static final ThreadLocal<RequestState> CURRENT = new ThreadLocal<RequestState>();

  private BaseApplication() {
  }

  public static void beginRequest(HttpServletRequest request, HttpServletResponse response) {
    CURRENT.set(new RequestState(request, response));
  }

  public static void endRequest() {
    CURRENT.remove();
  }

  public static boolean isInsideRequestProcessing() {
    return CURRENT.get() != null;
  }

  public static HttpServletRequest getRequest() {
    RequestState state = CURRENT.get();
    return state == null ? null : state.request;
  }

  public static String getCurrentWindowId() {
    RequestState state = CURRENT.get();
    return state == null ? null : state.windowId;
  }

  public static void setCurrentWindowId(String windowId) {
    CURRENT.get().windowId = windowId;
  }

  public static JsCompositeCommandResponse getCompositeCommand() {
    RequestState state = CURRENT.get();
    return state == null ? null : state.commands;
  }

  @SuppressWarnings("unchecked")
  public static <T> T getSessionField(String name, boolean sessionWide) {
    TemplateActionController window = sessionWide ? null : getCurrentWindow();
    if (window != null) {
      return (T) window.getWindowField(name);
    }
    HttpServletRequest request = getRequest();
    HttpSession session = request == null ? null : request.getSession(false);
    return session == null ? null : (T) session.getAttribute(name);
  }

  public static <T> void setSessionField(String name, T value, boolean sessionWide) {
    TemplateActionController window = sessionWide ? null : getCurrentWindow();
    if (window != null) {
      window.setWindowField(name, value);
    } else if (getRequest() != null) {
      getRequest().getSession(true).setAttribute(name, value);
    }
  }

  private static TemplateActionController getCurrentWindow() {
    WindowManager windowManager = WindowManager.getWindowManager();
    String windowId = getCurrentWindowId();
    ActionController action = windowManager == null || windowId == null ? null : windowManager.getActionController(windowId);
    return action instanceof TemplateActionController ? (TemplateActionController) action : null;
  }

  private static class RequestState {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final JsCompositeCommandResponse commands = new JsCompositeCommandResponse();
    private String windowId;

    private RequestState(HttpServletRequest request, HttpServletResponse response) {
      this.request = request;
      this.response = response;
    }
  }
}
