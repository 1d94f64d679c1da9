/*
 * Registers an action factory named PrintIssueList whose action redirects the browser to the Print
 * HTML template. The id handed to createAction is bound as the projectKey parameter. On entry the
 * action reads projectKey and query, converts each through the typeConvertManager bean, and passes
 * them on as the folderId and q query parameters of the redirect URI.
 */
package jetbrains.charisma.smartui.printIssueList;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class PrintIssueList_DispatchAction extends ActionFactory {
  public PrintIssueList_DispatchAction() {
    super("PrintIssueList");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);

      {
        // Binds the incoming id under the name projectKey, the same name listed first in
        // getActionParameterNames and read again in doEnterAction.
        setIdParameter(new IdParameter("projectKey", idParameter));
      }
    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "query"};
    }

    protected ResponseAction doEnterAction() {
      {
        // Each value goes through fromString with String as the target type before it becomes a
        // query parameter. projectKey is renamed folderId, which is also the template's id
        // parameter, and query is renamed q.
        return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Print", "folderId", new QueryParameter[]{new QueryParameter("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))}));
      }
    }
  }
}
