/*
 * Sends an unauthenticated request to the authentication manager's login gateway with a URL to
 * come back to. Requests to the event path get a reconnect response instead of a redirect. The
 * manager is fetched in afterPropertiesSet, so doRedirect depends on that having run first.
 */
package jetbrains.charisma.main;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.userManagement.runtime.RedirectAction;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class LoginRedirectAction implements RedirectAction, InitializingBean {
  protected static Log log = LogFactory.getLog(LoginRedirectAction.class);

  private IAuthenticationManager authManager;

  public LoginRedirectAction() {
  }

  public ResponseAction doRedirect(SecurityNavigator navigator) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
      public ResponseAction invoke() {
        // Requests whose path info starts with /_events get the JS reconnect response instead of a
        // redirect.
        if (BaseApplication.getRequest().getPathInfo().startsWith("/_events")) {
          return ResponseFactory.getJsResponseFactory().getReconnectedResponse();
        }

        // The gateway login URL carries returnTo, which is null for any request that is not a GET.
        return ResponseFactory.getInstance().getRedirectResponse(authManager.getLogin().returnTo(getReturnUrl()).gateway().url());
      }

    });
  }

  private String getReturnUrl() {
    String returnTo = null;
    HttpServletRequest request = BaseApplication.getRequest();
    // Only GET requests are saved for return, because a redirect back arrives as a GET. For
    // example, GET /issues?q=open returns to "/issues?q=open", while a POST gets null.
    if (request.getMethod().equalsIgnoreCase("GET")) {
      /* find saved request path to return after authentication */
      StringBuffer requestURL = new StringBuffer(request.getRequestURI());
      // The "?" is added only when a query string exists, so a bare "/issues" gets no trailing
      // "?".
      if (LoginRedirectAction.isNotEmpty(request.getQueryString())) {
        requestURL.append('?').append(request.getQueryString());
      }
      if (log.isDebugEnabled()) {
        log.debug("Saved requested url: " + requestURL.toString());
      }
      returnTo = requestURL.toString();
    }
    return returnTo;
  }

  public void afterPropertiesSet() throws Exception {
    authManager = (IAuthenticationManager) ServiceLocator.getBean("authenticationManager");
  }


  public static boolean isNotEmpty(String value) {
    return ((value != null) && (value.length() > 0));
  }
}
