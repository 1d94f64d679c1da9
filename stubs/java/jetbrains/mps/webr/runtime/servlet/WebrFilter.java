// Stand-in for the webr page framework: the servlet filter (mount it on /* before the page servlet and Jersey) that
// makes each request the current one of its thread: BaseApplication's request, the "webLocal" bean container of the
// HTTP session, local links; at the end it aborts a store session the request left open.
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.WebLocalScope;

public class WebrFilter implements Filter {
  protected static Log log = LogFactory.getLog(WebrFilter.class);

  public void init(FilterConfig config) {
    WebLocalScope.setServletContext(config.getServletContext());
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    if (BaseApplication.isInsideRequestProcessing()) {
      chain.doFilter(servletRequest, servletResponse);
      return;
    }
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    BaseApplication.beginRequest(request, (HttpServletResponse) servletResponse);
    WebLocalScope.setLocalBeanContainer(WebLocalScope.getSessionContainer(request.getSession(true)));
    BuilderThreadContext.setBuilderThreadContext(new BuilderThreadContext(true));
    try {
      chain.doFilter(servletRequest, servletResponse);
    } finally {
      try {
        RequestTransaction.abortCurrent();
      } catch (RuntimeException e) {
        log.warn("Failed to abort the store session left open by " + request.getRequestURI(), e);
      }
      BuilderThreadContext.setBuilderThreadContext(null);
      WebLocalScope.removeLocalBeanContainer();
      BaseApplication.endRequest();
    }
  }

  public void destroy() {
  }
}
