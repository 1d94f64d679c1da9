/*
 * Handles the request the login form is posted to once the user is signed in, and answers with a
 * redirect. The target is the returnTo parameter when it is a path on this server, otherwise the
 * after-login URL from the securityNavigator bean.
 */
package jetbrains.charisma.user;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

/**
 * The login form is submitted here once the login event has signed the user in: goes on to returnTo, else to the
 * page asked for before signing in.
 */
public class AfterLogin_DispatchAction extends ActionFactory {
  public AfterLogin_DispatchAction() {
    super("AfterLogin");
  }

  /**
   * The id parameter is kept under an empty name; this action reads only returnTo.
   */
  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(new IdParameter("", idParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"returnTo"};
    }

    @Override
    protected ResponseAction doEnterAction() {
      // The raw parameter goes through the typeConvertManager converter, so returnTo can be null
      // as well as empty; both cases take the fallback below.
      String returnTo = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("returnTo"), String.class.getName());
      if (returnTo == null || returnTo.length() == 0 || !isLocalPath(returnTo)) {
        returnTo = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl();
      }
      return ControllerOperations.getRedirectResponseAction(returnTo);
    }

    private static boolean isLocalPath(String url) {
      if (!url.startsWith("/") || url.startsWith("//") || url.startsWith("/\\")) {
        return false;
      }
      for (int i = 0; i < url.length(); i++) {
        // Control characters such as CR, LF or tab make the whole path fail.
        if (url.charAt(i) < 0x20) {
          return false;
        }
      }
      return true;
    }
  }
}
