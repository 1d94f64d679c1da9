// Stand-in for the webr page framework: the servlet of the pages (mount it on /*, after WebrFilter). It finds the
// application's controllers (ActionFactory subclasses under the init parameter basePackage, default
// jetbrains.charisma) and serves the URL shapes that UrlUtil builds:
//   /                                   redirect to the page named by init parameter defaultPage (default Issues)
//   /<page>[/<id>]?...                  page of a RootTemplateController (name without case), e.g. /issues/X, /login
//   /_events                            events posted by the page script (see PageRenderer)
//   /_rss/<feed>?...                    RssTemplateFactory
//   /_dispatch/<name>[/<id>]?...        dispatch action (ActionFactory)
//   /_action/<controller>/<action>?...  action of a plain controller (SimpleActionController)
//   /_classpath/<path>                  static resource from the classpath (scripts, styles, images)
//   /_persistent/<file id>              content of a stored file (PersistentFile entity, blob "content")
// Unknown pages, and pages whose object is not found (RESTNotFoundException), answer 404 with the NotFound page; a
// page whose root component denies access sends a visitor to sign in, or a signed-in user to the AccessDenied page
// (403), as does a page that refuses its data (SecurityException); a failing page answers 500 with the Exception page.
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import webr.framework.url.UrlUtil;

public class WebrServlet extends HttpServlet {
  protected static Log log = LogFactory.getLog(WebrServlet.class);
  private static final Set<String> STATIC_EXTENSIONS = new HashSet<String>(Arrays.asList(
      "js", "css", "png", "gif", "jpg", "jpeg", "svg", "ico", "swf", "html", "woff", "woff2", "ttf", "eot"));
  private static final String ERROR_PAGE_RENDERED = WebrServlet.class.getName() + ".errorPage";

  private final Map<String, RootTemplateController> pages = new HashMap<String, RootTemplateController>();
  private final Map<String, RssTemplateFactory> feeds = new HashMap<String, RssTemplateFactory>();
  private final Map<String, ActionFactory> actions = new HashMap<String, ActionFactory>();
  private String defaultPage;

  public void init() throws ServletException {
    String basePackage = getInitParameter("basePackage");
    defaultPage = getInitParameter("defaultPage");
    if (defaultPage == null) {
      defaultPage = "Issues";
    }
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(ActionFactory.class));
    for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage == null ? "jetbrains.charisma" : basePackage)) {
      ActionFactory factory;
      try {
        factory = (ActionFactory) Class.forName(candidate.getBeanClassName()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new ServletException("Can't create the controller " + candidate.getBeanClassName(), e);
      }
      String name = factory.getName().toLowerCase(Locale.ENGLISH);
      if (factory instanceof RootTemplateController) {
        pages.put(name, (RootTemplateController) factory);
      } else if (factory instanceof RssTemplateFactory) {
        feeds.put(name, (RssTemplateFactory) factory);
      } else {
        actions.put(name, factory);
      }
    }
    log.info("Pages " + pages.keySet() + ", feeds " + feeds.keySet() + ", actions " + actions.keySet());
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String path = request.getPathInfo();
    String[] segments = (path == null || path.length() <= 1 ? "" : path.substring(1)).split("/", 3);
    String first = segments[0];
    String second = segments.length > 1 ? segments[1] : null;
    String rest = segments.length > 2 ? segments[2] : null;
    if (first.isEmpty()) {
      response.sendRedirect(UrlUtil.getHtmlTemplateUri(defaultPage, ""));
    } else if (UrlUtil.EVENTS_PATH.equals(first)) {
      PageRenderer.handleEvent(request, response);
    } else if (UrlUtil.CLASSPATH_PATH.equals(first)) {
      serveResource(path.substring(UrlUtil.CLASSPATH_PATH.length() + 2), response);
    } else if (UrlUtil.PERSISTENT_PATH.equals(first)) {
      serveFile(second, response);
    } else if (UrlUtil.RSS_PATH.equals(first)) {
      RssTemplateFactory feed = second == null ? null : feeds.get(second.toLowerCase(Locale.ENGLISH));
      process(feed == null ? null : feed.createAction(rest, null), request, response);
    } else if (UrlUtil.DISPATCH_PATH.equals(first)) {
      ActionFactory factory = second == null ? null : actions.get(second.toLowerCase(Locale.ENGLISH));
      process(factory == null ? null : factory.createAction(rest, null), request, response);
    } else if (UrlUtil.ACTION_PATH.equals(first)) {
      ActionFactory factory = second == null ? null : actions.get(second.toLowerCase(Locale.ENGLISH));
      process(factory == null || rest == null ? null : factory.createAction(rest, null), request, response);
    } else {
      String id = second == null ? null : (rest == null ? second : second + "/" + rest);
      renderPage(first, id, request, response, HttpServletResponse.SC_OK);
    }
  }

  private void process(ActionController action, HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (action == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      action.process(request, response);
    }
  }

  private void renderPage(String pageName, String id, HttpServletRequest request, HttpServletResponse response, int status) throws IOException {
    RootTemplateController controller = pages.get(pageName.toLowerCase(Locale.ENGLISH));
    if (controller == null) {
      renderErrorPage("NotFound", HttpServletResponse.SC_NOT_FOUND, "Not found: " + request.getRequestURI(), null, request, response);
      return;
    }
    ActionController action = controller.createAction(id, WindowManager.newWindowId());
    if (!(action instanceof TemplateActionController)) {
      process(action, request, response);
      return;
    }
    boolean rendered;
    try {
      rendered = PageRenderer.render((TemplateActionController) action, request, response, status);
    } catch (RESTNotFoundException e) {
      renderErrorPage("NotFound", HttpServletResponse.SC_NOT_FOUND, e.getMessage(), null, request, response);
      return;
    } catch (SecurityException e) {
      renderErrorPage("AccessDenied", HttpServletResponse.SC_FORBIDDEN, e.getMessage(), null, request, response);
      return;
    } catch (RuntimeException e) {
      log.error("Failed to render " + request.getRequestURI(), e);
      renderErrorPage("Exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()), e, request, response);
      return;
    }
    if (!rendered) {
      if (((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal() == null) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginRedirect().doAction(response);
      } else {
        renderErrorPage("AccessDenied", HttpServletResponse.SC_FORBIDDEN, "Access denied", null, request, response);
      }
    }
  }

  private void renderErrorPage(String pageName, int status, String message, Throwable exception, HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (response.isCommitted()) {
      return;
    }
    if (request.getAttribute(ERROR_PAGE_RENDERED) != null || !pages.containsKey(pageName.toLowerCase(Locale.ENGLISH))) {
      response.sendError(status, message);
      return;
    }
    request.setAttribute(ERROR_PAGE_RENDERED, pageName);
    request.setAttribute("javax.servlet.error.status_code", status);
    request.setAttribute("javax.servlet.error.message", message);
    if (exception != null) {
      request.setAttribute("javax.servlet.error.exception", exception);
    }
    response.resetBuffer();
    renderPage(pageName, null, request, response, status);
  }

  private void serveResource(String resourcePath, HttpServletResponse response) throws IOException {
    String extension = resourcePath.substring(resourcePath.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
    InputStream content = resourcePath.contains("..") || !STATIC_EXTENSIONS.contains(extension) ? null : getClass().getClassLoader().getResourceAsStream(resourcePath);
    if (content == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      String contentType = getServletContext().getMimeType(resourcePath);
      response.setContentType(contentType == null ? "application/octet-stream" : contentType);
      response.setHeader("Cache-Control", "max-age=3600");
      IOUtils.copy(content, response.getOutputStream());
    } finally {
      content.close();
    }
  }

  private void serveFile(String fileId, HttpServletResponse response) throws IOException {
    if (fileId == null || ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal() == null) {
      response.sendError(fileId == null ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    RequestTransaction transaction = RequestTransaction.begin();
    try {
      Entity file = (Entity) TypeConvertManager.getInstance().fromString(fileId, Entity.class.getName());
      InputStream content = file == null ? null : PrimitiveAssociationSemantics.getBlob(file, "content");
      if (content == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      try {
        String name = (String) PrimitiveAssociationSemantics.get(file, "name", String.class, null);
        String contentType = name == null ? null : getServletContext().getMimeType(name);
        response.setContentType(contentType == null ? "application/octet-stream" : contentType);
        if (name != null) {
          response.setHeader("Content-Disposition", "inline; filename=\"" + name.replace("\"", "") + "\"");
        }
        OutputStream out = response.getOutputStream();
        IOUtils.copy(content, out);
      } finally {
        content.close();
      }
    } finally {
      transaction.abort();
    }
  }
}
