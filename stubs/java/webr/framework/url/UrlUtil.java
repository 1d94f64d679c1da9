// Stand-in for the webr page framework: the URLs of pages, feeds, controllers, resources, stored files and REST
// resources, in the shapes that WebrServlet serves:
//   /<page>[/<id>]?..., /_rss/<feed>?..., /_dispatch/<name>[/<id>]?..., /_action/<controller>/<action>?...,
//   /_classpath/<path>, /_persistent/<file id>, /_events (event posts), /rest/... (REST).
// Links are relative to the server (context path) while a page request is served, absolute otherwise.
package webr.framework.url;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;

public class UrlUtil {
  public static final String EVENTS_PATH = "_events";
  public static final String RSS_PATH = "_rss";
  public static final String DISPATCH_PATH = "_dispatch";
  public static final String ACTION_PATH = "_action";
  public static final String CLASSPATH_PATH = "_classpath";
  public static final String PERSISTENT_PATH = "_persistent";
  public static final String REST_PATH = "rest";

  private UrlUtil() {
  }

  public enum UrlPrefix {
    CONTEXT_PATH,
    GLOBAL_BASE_URL
  }

  public static class Url {
    private UrlPrefix urlPrefix;
    private final List<String> pathElements = new ArrayList<String>();
    private final List<String[]> queryParameters = new ArrayList<String[]>();

    public Url() {
    }

    public void setUrlPrefix(UrlPrefix urlPrefix) {
      this.urlPrefix = urlPrefix;
    }

    public Url addPathElements(String... elements) {
      for (String element : elements) {
        pathElements.add(element);
      }
      return this;
    }

    public Url addQueryParameters(QueryParameter... parameters) {
      for (QueryParameter parameter : parameters) {
        addQueryParameter(parameter.getName(), parameter.getValue());
      }
      return this;
    }

    public void addQueryParameter(String name, Object value) {
      if (value != null) {
        queryParameters.add(new String[]{name, String.valueOf(value)});
      }
    }

    public String toString() {
      StringBuilder result = new StringBuilder();
      if (urlPrefix == UrlPrefix.CONTEXT_PATH) {
        result.append(getContextPath());
      } else if (urlPrefix == UrlPrefix.GLOBAL_BASE_URL) {
        result.append(getGlobalBaseUrl());
      }
      for (String element : pathElements) {
        result.append('/').append(encodePathElement(element));
      }
      char separator = '?';
      for (String[] parameter : queryParameters) {
        result.append(separator).append(encode(parameter[0])).append('=').append(encode(parameter[1]));
        separator = '&';
      }
      return result.toString();
    }

    public URI toURI() {
      try {
        return new URI(toString());
      } catch (URISyntaxException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static String getRootURI() {
    return getLinkPrefix();
  }

  public static String getGlobalBaseUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      HostToBaseUrlConfiguration configuration = (HostToBaseUrlConfiguration) ServiceLocator.getOptionalBean("hostToBaseUrlConfiguration");
      return configuration == null ? "" : configuration.getBaseUrl();
    }
    StringBuilder result = new StringBuilder(request.getScheme()).append("://").append(request.getServerName());
    int port = request.getServerPort();
    if (!("http".equals(request.getScheme()) && port == 80) && !("https".equals(request.getScheme()) && port == 443)) {
      result.append(':').append(port);
    }
    return result.append(request.getContextPath()).toString();
  }

  private static String getContextPath() {
    HttpServletRequest request = BaseApplication.getRequest();
    return request == null ? getGlobalBaseUrl() : request.getContextPath();
  }

  private static String getLinkPrefix() {
    BuilderThreadContext context = BuilderThreadContext.getBuilderThreadContext();
    if (context != null && context.hasLocalLinks() && BaseApplication.isInsideRequestProcessing()) {
      return getContextPath();
    }
    return getGlobalBaseUrl();
  }

  public static String getHtmlTemplateUri(String templateName, String idParameterName, QueryParameter... parameters) {
    return link(lowerFirst(templateName), idParameterName, parameters);
  }

  public static String getRssTemplateUri(String feedName, QueryParameter... parameters) {
    return link(RSS_PATH + "/" + feedName, null, parameters);
  }

  public static String getDispatchActionUrl(String actionName, String idParameterName, QueryParameter... parameters) {
    return link(DISPATCH_PATH + "/" + actionName, idParameterName, parameters);
  }

  public static String getActionUrl(String controllerName, String actionName, boolean post, boolean newWindow, QueryParameter... parameters) {
    return link(ACTION_PATH + "/" + controllerName + "/" + actionName, null, parameters);
  }

  public static String getClasspathResourceUri(String path, boolean cacheable) {
    return getLinkPrefix() + "/" + CLASSPATH_PATH + "/" + (path.startsWith("/") ? path.substring(1) : path);
  }

  public static String getPersistentFileUrl(Entity file, String name, String contentType, Boolean inline) {
    return getLinkPrefix() + "/" + PERSISTENT_PATH + "/" + encodePathElement(TypeConvertManager.getInstance().toString(file));
  }

  public static Url getRestPathUri(String... pathElements) {
    Url url = new Url();
    url.setUrlPrefix(UrlPrefix.GLOBAL_BASE_URL);
    url.addPathElements(REST_PATH);
    url.addPathElements(pathElements);
    return url;
  }

  private static String link(String path, String idParameterName, QueryParameter[] parameters) {
    String id = null;
    StringBuilder query = new StringBuilder();
    for (QueryParameter parameter : parameters) {
      if (parameter.getValue() == null) {
        continue;
      }
      if (parameter.getName().equals(idParameterName)) {
        id = parameter.getValue();
      } else {
        query.append(query.length() == 0 ? '?' : '&').append(encode(parameter.getName())).append('=').append(encode(parameter.getValue()));
      }
    }
    StringBuilder result = new StringBuilder(getLinkPrefix()).append('/').append(path);
    if (id != null && id.length() > 0) {
      result.append('/').append(encodePathElement(id));
    }
    return result.append(query).toString();
  }

  private static String lowerFirst(String name) {
    return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  private static String encode(String text) {
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  static String encodePathElement(String text) {
    return encode(text).replace("+", "%20");
  }
}
