// Stand-in for the webr page framework: serves one request of an ActionFactory. Filled with the request parameters
// that getActionParameterNames() names (and the id parameter from the URL path); as a dispatch action it answers
// with the ResponseAction of doEnterAction().
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.runtime.response.ResponseAction;

public class ActionController {
  protected static Log log = LogFactory.getLog(ActionController.class);

  private final String actionName;
  private final String windowId;
  private final ActionFactory actionFactory;
  private final Map<String, Object> actionParameters = new HashMap<String, Object>();
  private IdParameter idParameter;

  public ActionController(String actionName, String windowId, ActionFactory actionFactory) {
    this.actionName = actionName;
    this.windowId = windowId;
    this.actionFactory = actionFactory;
  }

  public String getWindowId() {
    return windowId;
  }

  public Map<String, Object> getActionParameters() {
    return actionParameters;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
  }

  protected String[] getActionParameterNames() {
    return new String[0];
  }

  protected ResponseAction doEnterAction() {
    return null;
  }

  public boolean requiresBasicAuth() {
    return false;
  }

  protected String getBasicAuthRealm() {
    return actionFactory == null ? null : actionFactory.getName();
  }

  public void fillActionParameters(HttpServletRequest request) {
    for (String name : getActionParameterNames()) {
      String value = request.getParameter(name);
      if (value != null) {
        actionParameters.put(name, value);
      }
    }
    if (idParameter != null && idParameter.getValue() != null && idParameter.getValue().length() > 0) {
      actionParameters.put(idParameter.getName(), idParameter.getValue());
    }
  }

  public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
    fillActionParameters(request);
    ResponseAction responseAction = doEnterAction();
    if (responseAction == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      responseAction.doAction(response);
    }
  }

  /**
   * Answers 401 with a Basic challenge when the action requires authentication and nobody is signed in.
   */
  protected boolean challengeBasicAuth(HttpServletResponse response) throws IOException {
    if (!requiresBasicAuth() || ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal() != null) {
      return false;
    }
    String realm = getBasicAuthRealm();
    response.setHeader("WWW-Authenticate", "Basic realm=\"" + (realm == null ? "" : realm.replace("\"", "")) + "\"");
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return true;
  }
}
