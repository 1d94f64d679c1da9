/*
 * Serves an RSS feed of the comments on one issue. The Action constructor reads the issueId
 * request parameter and converts it through the typeConvertManager. Inside a transient session it
 * logs in a guest if needed, loads the issue and keeps it only when the security service reports
 * it accessible. RssTemplateImpl.hasAccess then gates rendering on that kept issue. renderChanel
 * writes the rss/channel envelope and delegates each of at most 50 comments to
 * IssueComment_RssItemTemplate.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueComments_RssTemplate extends RssTemplateFactory {

  public IssueComments_RssTemplate() {
    // The feed name "IssueComments" is also the name passed to UrlUtil.getRssTemplateUri in
    // renderChanel, so the channel link points back at this same feed.
    super("IssueComments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  private class Action extends RssTemplateFactory.RSSAction {
    private String issueId;
    private Entity issue;

    public Action(String actionName, String windowId) {
      super(IssueComments_RssTemplate.this, actionName, windowId);
      String issueId_param = BaseApplication.getRequest().getParameter("issueId");
      // A missing or empty parameter leaves issueId null; no conversion is attempted.
      if (issueId_param != null && issueId_param.length() > 0) {
        this.issueId = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(issueId_param, String.class.getName());
      }

      // Records whether a session was already open before this constructor ran, so the finally
      // block only ends a session this constructor started itself.
      final boolean partOfAnyTransaction = DnqUtils.getCurrentTransientSession() != null;
      final TransientStoreSession transientSession = DnqUtils.beginTransientSession();
      // Stays true on an early return or an exception, so in those cases the session is aborted
      // rather than committed.
      boolean needToCommitOrAbort = true;
      try {
        // If no user can be logged in, the constructor returns with issue still null, which makes
        // hasAccess false and suppresses the feed.
        if (!RssUtil.loginGuestIfNullIsLogged()) {
          return;
        }

        Entity entity = IssueImpl.fromId(this.issueId);
        IssueSecurityService securityService = (IssueSecurityService) ServiceLocator.getBean("issueSecurityService");
        // An inaccessible issue is dropped here, leaving the field null; no error is raised, the
        // feed simply denies access later.
        if (securityService.isAccessible(entity)) {
          this.issue = entity;
        }
        // Reached only when the whole body ran, so only a complete lookup leads to a commit.
        needToCommitOrAbort = false;
      } finally {
        // With an outer transaction present, commit or abort is left to its owner and nothing is
        // done here.
        if (!partOfAnyTransaction && transientSession.isOpened()) {
          if (needToCommitOrAbort) {
            transientSession.abort();
          } else {
            transientSession.commit();
          }
        }
      }
    }

    public boolean requiresBasicAuth() {
      return RssUtil.feedRequiresAuthentication();
    }

    public String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    public RssTemplateFactory.RssTemplate createRssTemplate() {
      return new RssTemplateImpl();
    }

    private class RssTemplateImpl extends RssTemplateFactory.RssTemplate {

      public RssTemplateImpl() {
        super();
      }

      public boolean hasAccess(TBuilderContext builderContext) {
        // Both conditions must hold: the issue survived the security check in the constructor, and
        // RssUtil allows feeds at all.
        return Action.this.issue != null && RssUtil.isFeedAccessible();
      }

      public void renderChanel(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<channel>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<title>");
        // The title takes the application name and the issue's own id read from the entity, then
        // HTML-escapes the localized result.
        builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("IssueComments.{YouTrack}_-_Comments_to_{issue}", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), ((IssueImpl) DnqUtils.getPersistentClassInstance(Action.this.issue, "Issue")).getId(Action.this.issue)})));
        builderContext.append("</title>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link>");
        // The link carries the issueId as it came from the request, so re-fetching the link
        // repeats the same lookup.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("IssueComments", new QueryParameter[]{QueryParameter.newQueryParameter("issueId", Action.this.issueId)})));
        builderContext.append("</link>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<description>");
        // Unlike the title, the description uses the request's issueId string rather than the id
        // read from the entity.
        builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("IssueComments.Comments_to_{issue}", new Object[]{Action.this.issueId})));
        builderContext.append("</description>");
        builderContext.appendNewLine();
        // A null issue yields an empty IssueComment query instead of a call on null, and take caps
        // the channel at 50 items whatever the issue holds.
        Iterable<Entity> comments = QueryOperations.take(EntityOperations.equals(Action.this.issue, null) ? QueryOperations.<Entity>empty("IssueComment") : ((IssueImpl) DnqUtils.getPersistentClassInstance(Action.this.issue, "Issue")).getAccessibleCommentsSorted(false, Action.this.issue), 50);
        for (Entity comment : comments) {
          // A fresh item template per comment, so no comment state carries over between items.
          IssueComment_RssItemTemplate itemTemplate = new IssueComment_RssItemTemplate();
          IssueComment_RssItemTemplate.set$Comment(itemTemplate, comment);
          builderContext.render(itemTemplate, null);
        }
        // These two decreases undo the two increases made after the rss and channel openings.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</channel>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</rss>");
        builderContext.appendNewLine();
      }
    }
  }
}
