// Stand-in for the webr page framework: renders the page of a TemplateActionController (its component tree, in a
// store session, with the client script and the page's collected script added to the HTML), and handles the events
// the page posts to /_events (inputs populated, the handler run, the queued commands answered as script).
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.webr.runtime.component.RedirectCommand;
import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PageRenderer {
  protected static Log log = LogFactory.getLog(PageRenderer.class);
  public static final String CLIENT_SCRIPT = "jetbrains/mps/webr/runtime/servlet/webr.js";

  private PageRenderer() {
  }

  /**
   * @return false when the page's root component denied access (nothing was written)
   */
  public static boolean render(TemplateActionController action, HttpServletRequest request, HttpServletResponse response, int status) throws IOException {
    action.fillActionParameters(request);
    if (!action.allowAnonymous() && !isSignedIn()) {
      String query = request.getQueryString();
      getSecurityNavigator().saveRequestedUrl(request.getRequestURL() + (query == null ? "" : "?" + query));
      getSecurityNavigator().getLoginRedirect().doAction(response);
      return true;
    }
    WindowManager windows = WindowManager.getOrCreateWindowManager(request.getSession(true));
    windows.addWindow(action.getWindowId(), action);
    BaseApplication.setCurrentWindowId(action.getWindowId());
    RequestTransaction transaction = action.isTransactional() ? RequestTransaction.begin() : null;
    boolean success = false;
    String redirect = null;
    String page = null;
    try {
      TBuilderContext builderContext = new TBuilderContext(action);
      PageWriter pageWriter = null;
      if (action.isStreamedOutput()) {
        pageWriter = new PageWriter(request, response, status);
        builderContext.setStreamWriter(pageWriter);
      }
      TemplateComponent root = action.createTemplateComponent(builderContext);
      if (root == null) {
        return false;
      }
      action.setRootTemplateComponent(root);
      TemplateComponent.buildTemplateComponent(root, builderContext);
      if (transaction != null && !action.isReadonly()) {
        transaction.flush();
      }
      StringBuilder commandScript = new StringBuilder();
      for (JsCommand command : BaseApplication.getCompositeCommand().takeCommands()) {
        if (command instanceof RedirectCommand && redirect == null && !response.isCommitted()) {
          redirect = ((RedirectCommand) command).getUrl();
        }
        commandScript.append(command.getJavaScript());
      }
      if (redirect == null) {
        Set<String> scripts = getTemplateScripts(action);
        scripts.addAll(builderContext.getScriptDependencies());
        String tail = getTail(action, builderContext, commandScript.toString());
        if (pageWriter != null) {
          pageWriter.finish(builderContext.getContent(), scripts, tail);
        } else {
          page = addTail(addHead(builderContext.getContent(), request, scripts), tail);
        }
      }
      success = true;
    } finally {
      if (transaction != null) {
        if (success && !action.isReadonly()) {
          transaction.commit();
        } else {
          transaction.abort();
        }
      }
      if (!success || redirect != null) {
        windows.removeWindow(action.getWindowId());
      }
      if (!success) {
        BaseApplication.getCompositeCommand().takeCommands();
      }
    }
    if (redirect != null) {
      response.sendRedirect(redirect);
    } else if (page != null) {
      response.setStatus(status);
      response.setContentType("text/html;charset=UTF-8");
      Writer writer = response.getWriter();
      writer.write(page);
    }
    return true;
  }

  public static void handleEvent(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String windowId = request.getParameter("__window");
    WindowManager windows = WindowManager.getWindowManager();
    ActionController found = windows == null || windowId == null ? null : windows.getActionController(windowId);
    response.setContentType("text/javascript;charset=UTF-8");
    if (!(found instanceof TemplateActionController) || ((TemplateActionController) found).getRootTemplateComponent(false) == null) {
      // the server does not know the page any more: load it again
      response.getWriter().write(JsCommand.call("Webr.cmd.reload"));
      return;
    }
    TemplateActionController action = (TemplateActionController) found;
    BaseApplication.setCurrentWindowId(windowId);
    synchronized (action) {
      if (!action.allowAnonymous() && !isSignedIn()) {
        getSecurityNavigator().getLoginRedirect().doAction(response);
        return;
      }
      JsCompositeCommandResponse commands = BaseApplication.getCompositeCommand();
      for (JsCommand command : action.takeQueuedCommands()) {
        commands.addCommand(command);
      }
      RequestTransaction transaction = RequestTransaction.begin();
      String script;
      try {
        TemplateComponent root = action.getRootTemplateComponent(false);
        for (TemplateComponent component : TemplateComponent.collect(root)) {
          component.populateInputs(request);
        }
        String eventName = request.getParameter("__event");
        List<TemplateEventHandler> handlers = findHandlers(root, eventName);
        if (handlers.isEmpty() && log.isDebugEnabled()) {
          log.debug("No handler of event " + eventName + " in window " + windowId);
        }
        for (TemplateEventHandler handler : handlers) {
          if (handler.isEnabled()) {
            handler.handle();
          }
        }
        transaction.flush();
        script = commands.getJavaScript() + registerEvents(root);
        transaction.commit();
      } catch (Throwable t) {
        transaction.abort();
        commands.takeCommands();
        // a broken rule of the data (constraints checked at flush) is told to the user as it is
        boolean userError = t instanceof LogicException || t instanceof ConstraintsValidationException;
        if (!(userError)) {
          log.error("Failed to handle event " + request.getParameter("__event"), t);
        }
        String message = userError ? t.getLocalizedMessage() : "Internal error: " + t;
        script = JsCommand.call("Webr.cmd.message", "error", message, null, 0);
      }
      response.getWriter().write(script);
    }
  }

  // the handlers of the event in the components that have one: the widget's own component before the ancestors that
  // also handle the event of their child's widget
  private static List<TemplateEventHandler> findHandlers(TemplateComponent root, String eventName) {
    List<TemplateEventHandler> result = new ArrayList<TemplateEventHandler>();
    if (eventName == null) {
      return result;
    }
    for (TemplateComponent component : TemplateComponent.collect(root)) {
      TemplateEventHandler handler = component.getEventHandler(eventName);
      if (handler != null) {
        result.add(0, handler);
      }
    }
    return result;
  }

  private static String registerEvents(TemplateComponent root) {
    Set<String> names = new LinkedHashSet<String>();
    for (TemplateComponent component : TemplateComponent.collect(root)) {
      names.addAll(component.getEventNames());
    }
    return JsCommand.call("Webr.cmd.register", String.join("\n", names));
  }

  private static String getTail(TemplateActionController action, TBuilderContext builderContext, String commandScript) {
    TemplateComponent root = action.getRootTemplateComponent(false);
    return "<script type=\"text/javascript\">\n" + registerEvents(root) + builderContext.getContentBlock(TBuilderContext.JAVASCRIPT_CONTENT) + commandScript + "</script>\n";
  }

  static String getHead(HttpServletRequest request, Collection<String> scripts) {
    String contextPath = request.getContextPath();
    StringBuilder head = new StringBuilder();
    head.append(scriptTag(UrlUtil.getClasspathResourceUri(CLIENT_SCRIPT, true)));
    for (String script : scripts) {
      head.append(scriptTag(UrlUtil.getClasspathResourceUri(script, true)));
    }
    head.append("<script type=\"text/javascript\">\n").append(JsCommand.call("Webr.init", BaseApplication.getCurrentWindowId(), contextPath + "/" + UrlUtil.EVENTS_PATH)).append("</script>\n");
    return head.toString();
  }

  // a script, or a stylesheet (.css) that a page depends on
  static String scriptTag(String url) {
    if (url.endsWith(".css")) {
      return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlStringUtil.html(url) + "\"/>\n";
    }
    return "<script type=\"text/javascript\" src=\"" + HtmlStringUtil.html(url) + "\"></script>\n";
  }

  static String addHead(String html, HttpServletRequest request, Collection<String> scripts) {
    String head = getHead(request, scripts);
    String lower = html.toLowerCase();
    int headTag = lower.indexOf("<head");
    if (headTag >= 0) {
      int end = lower.indexOf('>', headTag);
      return html.substring(0, end + 1) + "\n" + head + html.substring(end + 1);
    }
    int bodyTag = lower.indexOf("<body");
    if (bodyTag >= 0) {
      return html.substring(0, bodyTag) + head + html.substring(bodyTag);
    }
    return head + html;
  }

  static String addTail(String html, String tail) {
    int bodyEnd = html.toLowerCase().lastIndexOf("</body>");
    return bodyEnd >= 0 ? html.substring(0, bodyEnd) + tail + html.substring(bodyEnd) : html + tail;
  }

  static Set<String> getTemplateScripts(TemplateActionController action) {
    Set<String> result = new LinkedHashSet<String>();
    TemplateComponent root = action.getRootTemplateComponent(true);
    TemplateDependencyManager manager = (TemplateDependencyManager) ServiceLocator.getOptionalBean("templateDependencyManager");
    if (root != null && manager != null) {
      result.addAll(manager.getTemplateJsDependency(root.getClass().getName()).getScripts());
    }
    return result;
  }

  private static boolean isSignedIn() {
    return ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal() != null;
  }

  private static SecurityNavigator getSecurityNavigator() {
    return (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
  }
}
