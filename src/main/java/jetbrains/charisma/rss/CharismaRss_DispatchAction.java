/*
 * Turns a dispatch request into a redirect to one of the RSS feeds. The factory builds an Action
 * for each call, and the Action's doEnterAction converts the "action" parameter through the
 * typeConvertManager bean. It matches that value case-insensitively against five names and
 * redirects to the IssueComments, Issues or Comments feed URI, with parameters copied or renamed
 * from the request. Only the listComments branch touches the database: inside a transaction it
 * fills a missing issueId from the issue entity before the redirect reads it.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class CharismaRss_DispatchAction extends ActionFactory {

  public CharismaRss_DispatchAction() {
    super("CharismaRss");
  }

  /**
   * Each call returns a new Action bound to this factory and to the given window.
   */
  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {

    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // Registers the given id value under the name "action", the same key that doEnterAction
      // reads to choose a branch.
      setIdParameter(new IdParameter("action", idParameter));
    }

    protected String[] getActionParameterNames() {
      // Lists every key that doEnterAction reads from getActionParameters(). The listIssuesByQuery
      // and listCommentsByQuery actions use projectKey and query, while issues and comments use p
      // and q directly.
      return new String[]{"action", "issueId", "issue", "projectKey", "query", "p", "q"};
    }

    /**
     * The converted action name is tested branch by branch. Because of equalsIgnoreCase,
     * "Comments" and "comments" both match, and a null action fails every test.
     */
    protected ResponseAction doEnterAction() {
      if ("listComments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        // The issue entity is resolved and its id read inside a transaction. This must finish
        // before the redirect is built, because the redirect reads issueId from the map that this
        // block may fill.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Runs only when an issue entity is given and no issueId is, so an explicit issueId
            // always wins over the issue parameter.
            if (!(EntityOperations.equals((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issue"), Entity.class.getName()), null)) && ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issueId"), String.class.getName()) == null)) {
              // Stores the issue's id, converted back to a string, so the redirect below reads it
              // like any request value.
              getActionParameters().put("issueId", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issue"), Entity.class.getName()), "Issue")).getId((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issue"), Entity.class.getName()))));
            }
          }
        });
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("IssueComments", new QueryParameter[]{QueryParameter.newQueryParameter("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issueId"), String.class.getName()))}));
      } else if ("listIssuesByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        // Renames the parameters: projectKey becomes p and query becomes q, the same names the
        // issues branch passes straight through.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()))}));
      } else if ("issues".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("q"), String.class.getName()))}));
      } else if ("listCommentsByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        // Does the same renaming as listIssuesByQuery, but targets the Comments feed, whose
        // template reads p and q from the request.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()))}));
      } else if ("comments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("q"), String.class.getName()))}));
      }
      // When no known action matches, the method returns null rather than a redirect.
      return null;
    }

  }

}
