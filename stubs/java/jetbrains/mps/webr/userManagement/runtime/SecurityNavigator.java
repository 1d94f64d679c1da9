// Stand-in for the webr user management (bean "securityNavigator", scope "webLocal"): signs users in and out of the
// HTTP session, remembers the URL asked for before signing in, and answers requests that need a signed-in user
// with the redirect of its RedirectAction (property redirectAction; without one, to <context>/login).
package jetbrains.mps.webr.userManagement.runtime;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.component.RedirectCommand;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.runtime.response.ResponseAction;

public class SecurityNavigator {
  private static final int REMEMBER_ME_SECONDS = 30 * 24 * 60 * 60;

  private RedirectAction redirectAction;
  private volatile String requestedUrl;

  public void setRedirectAction(RedirectAction redirectAction) {
    this.redirectAction = redirectAction;
  }

  public void login(Entity user, boolean rememberMe) {
    getPrincipalManager().setPrincipal(user);
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null && rememberMe) {
      request.getSession(true).setMaxInactiveInterval(REMEMBER_ME_SECONDS);
    }
  }

  public void logout(String service, String redirectUrl) {
    getPrincipalManager().setPrincipal(null);
    JsCompositeCommandResponse commands = BaseApplication.getCompositeCommand();
    if (redirectUrl != null && commands != null) {
      commands.addCommand(new RedirectCommand(redirectUrl));
    }
  }

  public void saveRequestedUrl(String url) {
    requestedUrl = url;
  }

  public String getAfterLoginUrl() {
    String url = requestedUrl;
    if (url != null) {
      return url;
    }
    HttpServletRequest request = BaseApplication.getRequest();
    return (request == null ? "" : request.getContextPath()) + "/";
  }

  public ResponseAction getLoginRedirect() {
    if (redirectAction != null) {
      return redirectAction.doRedirect(this);
    }
    return ResponseFactory.getInstance().getRedirectResponse(BaseApplication.getRequest().getContextPath() + "/login");
  }

  private static PrincipalManager getPrincipalManager() {
    return (PrincipalManager) ServiceLocator.getBean("principalManager");
  }
}
