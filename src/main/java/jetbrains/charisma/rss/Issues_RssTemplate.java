/*
 * Serves the "Issues" RSS feed. For each request, an action reads the p and q parameters, resolves
 * p to an issue folder and runs the q query through FilterData to collect issues, all inside a
 * transient session. The issues field doubles as the access flag. It stays null when no user could
 * be logged in, when p names no folder, or when a SecurityException is thrown, and in those cases
 * hasAccess returns false. When access is allowed, renderChanel writes the channel header and at
 * most 50 items, each through Issue_RssItemTemplate.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permissions;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Issues_RssTemplate extends RssTemplateFactory {

  public Issues_RssTemplate() {
    super("Issues");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  /**
   * Holds per-request state filled in by the constructor and read by RssTemplateImpl: p, q, the
   * issue sequence and the FilterData that produced it.
   */
  private class Action extends RssTemplateFactory.RSSAction {
    private String p;
    private String q;
    private Iterable<Entity> issues;
    private FilterData filterData;

    public Action(String actionName, String windowId) {
      super(Issues_RssTemplate.this, actionName, windowId);
      // A missing or empty parameter leaves the field null; otherwise the raw text goes through
      // the TypeConvertManager as a String.
      String p__raw = BaseApplication.getRequest().getParameter("p");
      if (p__raw != null && p__raw.length() > 0) {
        p = ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(p__raw, String.class.getName()));
      }
      String q__raw = BaseApplication.getRequest().getParameter("q");
      if (q__raw != null && q__raw.length() > 0) {
        q = ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(q__raw, String.class.getName()));
      }
      // Only a session this constructor opened is committed or aborted here; a session already
      // open on entry is left to its owner.
      boolean sessionCreated = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession ts = DnqUtils.beginTransientSession();
      // the session is committed only when the issue query was built or denied by security; otherwise it is aborted
      boolean commitSession = false;
      try {
        // If there is neither a usable current user nor an unbanned guest, nothing below runs and
        // issues stays null.
        if (RssUtil.loginGuestIfNullIsLogged()) {
          try {
            Entity folder = IssueFolderUtil.findById(p);
            // A non-empty p that matches no folder denies the feed; an empty or missing p goes on
            // to the query with whatever findById returned.
            if (EntityOperations.equals(folder, null) && Issues_RssTemplate.isNotEmpty(p)) {
              issues = null;
            } else {
              Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
              filterData = FilterData.create(q, folder, currentUser, -1);
              // A query that carries its own sort uses getIssues(true, true); otherwise the
              // unsorted issues are ordered by the "updated" property and then filtered through
              // the permissions service for the current user.
              if (Sequence.fromIterable((filterData.getSort())).isNotEmpty()) {
                issues = filterData.getIssues(true, true);
              } else {
                issues = filterData.getIssues(false, false);
                issues = QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", false));
                issues = ((Permissions) ServiceLocator.getBean("permissions")).apply(currentUser, issues);
              }
              commitSession = true;
            }
          } catch (SecurityException e) {
            issues = null;
            commitSession = true;
          }
        }
      } finally {
        if (sessionCreated && ts.isOpened()) {
          if (commitSession) {
            ts.commit();
          } else {
            ts.abort();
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
      }

      public boolean hasAccess(TBuilderContext builderContext) {
        // issues is null on every denial path, and RssUtil.isFeedAccessible adds the ban check on
        // the current user or the guest.
        return issues != null && RssUtil.isFeedAccessible();
      }

      public void renderChanel(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<rss");
        builderContext.append(" version=\"2.0\"");
        builderContext.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<channel>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<title>");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        // filterData is assigned only on the path that also sets issues, which hasAccess checks.
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getPageTitle(filterData.getFolder(), q)));
        builderContext.append("</title>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<link>");
        // The channel link points back to this same feed, carrying the same p and q.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q))));
        builderContext.append("</link>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<description>");
        builderContext.append("</description>");
        builderContext.appendNewLine();

        // QueryOperations.take caps the feed at 50 issues; each issue gets its own fresh item
        // template.
        for (Entity issue : QueryOperations.take(issues, 50)) {
          Issue_RssItemTemplate itemTemplate = new Issue_RssItemTemplate();
          Issue_RssItemTemplate.set$Issue(itemTemplate, issue);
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

  /**
   * True only for a non-null string of length above zero; both null and "" give false.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

}
