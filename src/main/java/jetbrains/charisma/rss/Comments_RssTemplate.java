/*
 * Builds an RSS 2.0 feed of issue comments, selected by a folder id (p) and a search query (q).
 * The Action constructor does all the querying: it reads p and q from the request, opens a
 * transient session and logs in a guest if needed. It then picks the comments and the feed title,
 * and commits or aborts the session only if it opened that session. The nested RssTemplateImpl
 * later checks that a comment list exists and writes the channel, handing each of the first 50
 * comments to IssueComment_RssItemTemplate. A null comment list is the shared signal that the feed
 * must not be served.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.api.security.IssueSecurityService;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Comments_RssTemplate extends RssTemplateFactory {

  public Comments_RssTemplate() {
    super("Comments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  /**
   * Returns true for a string with at least one character; both null and "" give false.
   */
  public static boolean isNotEmpty_iuhvv4_a0a1a1a3a6a0a(String value) {
    return (value != null) && (value.length() > 0);
  }

  /**
   * Is the exact complement of the check above: it returns true for null or "".
   */
  public static boolean isEmpty_iuhvv4_a0a2a1a3a6a0a(String value) {
    return (value == null) || (value.length() == 0);
  }

  private class Action extends RSSAction {

    /**
     * Holds the folder id from the request's "p" parameter and stays null when that parameter is
     * missing or empty.
     */
    private String p;
    /**
     * Holds the search query from "q" and stays null when it is missing or empty. A null q
     * together with no folder selects the unfiltered feed.
     */
    private String q;
    /**
     * Holds the comments to publish, or null when the folder is unknown, access is denied or no
     * login happened. hasAccess tests this null.
     */
    private Iterable<Entity> comments;
    /**
     * Holds the channel title, which stays null when the constructor returns early or skips the
     * login branch.
     */
    private String title;

    public Action(String actionName, String windowId) {
      super(Comments_RssTemplate.this, actionName, windowId);
      {
        String pRequestValue = BaseApplication.getRequest().getParameter("p");
        if (isNotEmpty_iuhvv4_a0a1a1a3a6a0a(pRequestValue)) {
          p = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(pRequestValue, String.class.getName());
        }
      }
      {
        String qRequestValue = BaseApplication.getRequest().getParameter("q");
        if (isNotEmpty_iuhvv4_a0a1a1a3a6a0a(qRequestValue)) {
          q = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(qRequestValue, String.class.getName());
        }
      }
      {
        FilterData filterData = null;
        // byWebr is true only when no session was open before this call. Only then does the
        // finally block end the session; otherwise the caller's session is left as it is.
        boolean byWebr = (DnqUtils.getCurrentTransientSession() == null ? true : false);
        TransientStoreSession txn = DnqUtils.beginTransientSession();
        // Starts as true, so every exit that does not finish the login branch aborts the session,
        // including the early return and any uncaught exception.
        boolean aborted = true;
        try {
          // When this returns false nothing is queried: comments and title stay null and the
          // session is aborted.
          if (RssUtil.loginGuestIfNullIsLogged()) {
            try {
              Entity folder = IssueFolderUtil.findById(p);
              // A non-empty p that names no folder gives no feed at all, rather than falling back
              // to every comment.
              if (EntityOperations.equals(folder, null) && isNotEmpty_iuhvv4_a0a1a1a3a6a0a(p)) {
                // unknown folder: no feed, session is aborted
                comments = null;
                return;
              } else {
                // With no folder and no query, the feed takes every comment whose deleted flag is
                // not true, across all issues.
                if ((EntityOperations.equals(folder, null)) && isEmpty_iuhvv4_a0a2a1a3a6a0a(q)) {
                  comments = QueryOperations.query(null, "IssueComment", new UnaryNot(new PropertyEqual("deleted", true)));
                } else {
                  // Otherwise the filter combines q, the folder (null when only q is given) and
                  // the current user. The comments of its matching issues are collected without
                  // duplicates, and deleted ones are dropped.
                  filterData = FilterData.create(q, folder, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), -1);
                  Iterable<Entity> issues = filterData.getIssues(false, false);
                  comments = QueryOperations.query(QueryOperations.selectManyDistinct(issues, "comments"), "IssueComment", new UnaryNot(new PropertyEqual("deleted", true)));
                }
                // Orders the comments by the created property with the ascending flag set to
                // false. A comment is then kept only if both its issue and the comment itself are
                // accessible.
                comments = Sequence.fromIterable(QueryOperations.query(comments, "IssueComment", new SortByProperty(null, "created", false))).where(new IWhereFilter<Entity>() {
                  public boolean accept(Entity it) {
                    return ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(AssociationSemantics.getToOne(it, "issue")) && (((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible(it));
                  }
                });
              }
            } catch (SecurityException e) {
              // A SecurityException from the lookup or the filter also means no feed, but the
              // title below is still computed.
              comments = null;
            }
            // filterData is null on the unfiltered path, and also when the exception came before
            // the filter was made; in that case the title is just the application name. Otherwise
            // the localized title names the application and the folder or query page title.
            title = (filterData == null ? ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Comments.{YouTrack}_-_Comments_of_{search_query_name}", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), SpecialFolders.getPageTitle(filterData.getFolder(), q)}));
            // Reached after a normal query or a caught SecurityException, so either of those cases
            // commits the session.
            aborted = false;
          }
        } finally {
          if (byWebr) {
            if (txn.isOpened()) {
              if (aborted) {
                txn.abort();
              } else {
                txn.commit();
              }
            }
          }
        }
      }
    }

    public boolean requiresBasicAuth() {
      return RssUtil.feedRequiresAuthentication();
    }

    public String getBasicAuthRealm() {
      // The realm shown to the client is the application name, which is also the fallback feed
      // title.
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    public RssTemplate createRssTemplate() {
      return new RssTemplateImpl();
    }

    private class RssTemplateImpl extends RssTemplate {

      public RssTemplateImpl() {
      }

      public boolean hasAccess(TBuilderContext builderContext) {
        // The feed is served only when the constructor produced a comment list and RssUtil allows
        // feeds. An empty list still passes this check.
        return (comments != null) && (RssUtil.isFeedAccessible());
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
        builderContext.append(HtmlStringUtil.html(title));
        builderContext.append("</title>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link>");
        // The channel link points back at this same feed with the request's p and q, escaped for
        // XML.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Comments", new QueryParameter[]{QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q)})));
        builderContext.append("</link>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<description>");
        // The channel description is always written empty.
        builderContext.append("</description>");
        builderContext.appendNewLine();
        // At most 50 comments go into the feed, in the order and with the filtering set in the
        // constructor. Each comment gets its own new item template.
        for (Entity comment : QueryOperations.take(comments, 50)) {
          IssueComment_RssItemTemplate itemTemplate = new IssueComment_RssItemTemplate();
          IssueComment_RssItemTemplate.set$Comment(itemTemplate, comment);
          builderContext.render(itemTemplate, null);
        }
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
