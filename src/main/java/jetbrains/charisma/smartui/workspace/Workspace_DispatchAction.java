/*
 * Handles the "Workspace" dispatch action by redirecting to the Dashboard page. The factory
 * creates one action per window whose id parameter is the project key. On entry the action
 * converts "projectKey" to a String and passes it as the Dashboard's "folderName" query parameter.
 */
package jetbrains.charisma.smartui.workspace;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class Workspace_DispatchAction extends ActionFactory {
  public Workspace_DispatchAction() {
    super("Workspace");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // Binds the id segment to the name "projectKey", which is also the only declared action
      // parameter, so doEnterAction can read it from getActionParameters.
      setIdParameter(new IdParameter("projectKey", idParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"projectKey"};
    }

    @Override
    protected ResponseAction doEnterAction() {
      // For a projectKey of "ABC", the response redirects to the Dashboard template URI with
      // folderName set to "ABC".
      return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[]{new QueryParameter("folderName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
    }
  }
}
