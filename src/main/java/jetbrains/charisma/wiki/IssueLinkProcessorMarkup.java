/*
 * Turns references in already rendered HTML, or in plain text, into links. process() splits the
 * HTML at tags and comments and passes only the text outside a, code, pre, script, style and
 * textarea elements to references(). html() then builds attachment links, images, query links,
 * user spans or issue links, using the context issue, the absoluteLinks flag and the provider list
 * stored in fields by process(). A reference that cannot be resolved stays as written. In plain
 * mode tags are not handled, and file, query and image references become their bare text.
 */
package jetbrains.charisma.wiki;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.security.Operation;
import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * Second step of rendering, on the HTML of the wiki or Markdown step: turns the references into the tracker into links
 * for the reader: issue ids (when the reader may see the issue, else through the WikiIssueLinkProviders),
 * [file:name] and !name! (attachments of the context issue, or image URLs), @login, [query:search].
 * Text inside a, code and pre elements is left alone. The subclass IssueLinkProcessorRemoveMarkup gives the plain text.
 * Parameters read: "contextIssue", "absoluteLinks", "issueLinkProviders" (List of WikiIssueLinkProvider).
 */
public class IssueLinkProcessorMarkup implements IWikiProcessor {
  /**
   * Shared with CharismaWikiProcessorMarkup so both passes agree on images. The name needs a dot;
   * for example, "!shot.png|width=100!" gives the name "shot.png", and the options after "|" are
   * dropped.
   */
  static final String IMAGE = "!([^\\s!|][^!|\\n]*?\\.[^\\s!|]+)(?:\\|[^!\\n]*)?!";
  private static final Pattern REFERENCE = Pattern.compile("\\[file:([^\\]\\n]+)\\]|\\[query:([^\\]\\n]+)\\]|" + IMAGE + "|(?<![\\w@.])@([\\w.-]*\\w)|(?<![\\w-])(" + IssueImpl.ISSUE_ID_REGEX + ")(?![\\w-])");
  /**
   * Comments are copied as they are; for tags, group 1 is "/" on a closing tag and group 2 is the
   * element name.
   */
  private static final Pattern TAG = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z][\\w-]*)[^>]*>", Pattern.DOTALL);
  private static final Pattern SKIPPED = Pattern.compile("a|code|pre|script|style|textarea", Pattern.CASE_INSENSITIVE);

  protected final String text;
  protected final boolean plain;
  private boolean wrapWithDiv;
  private Entity contextIssue;
  private boolean absoluteLinks;
  private List<WikiIssueLinkProvider> providers;

  protected IssueLinkProcessorMarkup(String text, boolean plain) {
    this.text = text;
    this.plain = plain;
  }

  public static IssueLinkProcessorMarkup create(String text) {
    return new IssueLinkProcessorMarkup(text, false);
  }

  // Wraps the result in the wiki div unless the previous step did
  public void setWrapWithDiv(boolean wrapWithDiv) {
    this.wrapWithDiv = wrapWithDiv;
  }

  /**
   * parameters must not be null. A missing issueLinkProviders entry leaves providers null, and the
   * provider lookup is then skipped.
   */
  public String process(Map<String, Object> parameters) {
    contextIssue = (Entity) parameters.get("contextIssue");
    absoluteLinks = Boolean.TRUE.equals(parameters.get("absoluteLinks"));
    providers = (List<WikiIssueLinkProvider>) parameters.get("issueLinkProviders");
    String src = (text == null ? "" : text);
    StringBuilder out = new StringBuilder();
    if (plain) {
      references(src, out);
      return out.toString();
    }
    int pos = 0;
    // Depth of open skipped elements. While it is above 0, text is copied unchanged; for example,
    // "<pre><code>x</code></pre>" goes 1, 2, 1, 0.
    int skipped = 0;
    Matcher tag = TAG.matcher(src);
    while (tag.find()) {
      if (skipped == 0) {
        references(src.substring(pos, tag.start()), out);
      } else {
        out.append(src, pos, tag.start());
      }
      out.append(tag.group());
      // Self-closing tags do not change the depth, and Math.max keeps a stray closing tag from
      // making it negative.
      if (tag.group(2) != null && SKIPPED.matcher(tag.group(2)).matches() && !(tag.group().endsWith("/>"))) {
        skipped = Math.max(0, skipped + (tag.group(1).length() == 0 ? 1 : -1));
      }
      pos = tag.end();
    }
    references(src.substring(pos), out);
    String result = out.toString();
    // The div is added only if the first pass has not already added it.
    return wrapWithDiv && !(result.startsWith(CharismaWikiProcessorMarkup.WIKI_DIV)) ? CharismaWikiProcessorMarkup.WIKI_DIV + result + "</div>" : result;
  }

  private void references(String s, StringBuilder out) {
    Matcher m = REFERENCE.matcher(s);
    int pos = 0;
    while (m.find()) {
      out.append(s, pos, m.start());
      String found = (plain ? plainText(m) : html(m));
      // A null result keeps the reference text exactly as matched.
      out.append(found == null ? m.group() : found);
      pos = m.end();
    }
    out.append(s.substring(pos));
  }

  private static String plainText(Matcher m) {
    return m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : (m.group(3) != null ? m.group(3) : null));
  }

  // The link for a reference, or null to leave it as written
  private String html(Matcher m) {
    if (m.group(1) != null || m.group(3) != null) {
      // The name is unescaped because the first pass escaped it. An http(s) name is used directly
      // as the URL; any other name must match an attachment of the context issue.
      String name = CharismaWikiProcessorMarkup.unescape((m.group(1) != null ? m.group(1) : m.group(3)).trim());
      boolean url = name.startsWith("http://") || name.startsWith("https://");
      String src = (url ? name : attachmentUrl(contextIssue, name, absoluteLinks));
      if (src == null) {
        return null;
      }
      String html = CharismaWikiProcessorMarkup.escape(src);
      // A file link shows the name as it appears in the input; an image gets the decoded name,
      // escaped again for its alt attribute.
      return m.group(1) != null ? "<a href=\"" + html + "\" class=\"wiki-attachment\">" + m.group(1).trim() + "</a>" : "<img src=\"" + html + "\" alt=\"" + CharismaWikiProcessorMarkup.escape(name) + "\" class=\"wiki-image\"/>";
    }
    if (m.group(2) != null) {
      String query = CharismaWikiProcessorMarkup.unescape(m.group(2).trim());
      // Links to the Issues page with the query as its q parameter.
      String url = UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
      return "<a href=\"" + CharismaWikiProcessorMarkup.escape(absolute(url)) + "\" class=\"wiki-query\">" + m.group(2).trim() + "</a>";
    }
    if (m.group(4) != null) {
      // Only a login that exists gets a span, with the user's visible name as its tooltip.
      Entity user = UserImpl.findUser(m.group(4));
      return (user == null ? null : "<span class=\"wiki-user\" title=\"" + CharismaWikiProcessorMarkup.escape(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)) + "\">" + m.group() + "</span>");
    }
    return issueLink(m.group(5));
  }

  private String issueLink(String id) {
    Entity issue = IssueImpl.fromId(id);
    // The reader must have READ access. The link gets the resolved class and the summary as its
    // title, and the relative flag given to getUrl is the opposite of absoluteLinks.
    if (issue != null && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue)) {
      String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
      return "<a href=\"" + CharismaWikiProcessorMarkup.escape(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(!(absoluteLinks), issue)) + "\" class=\"issue-link" + (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) ? " issue-resolved" : "") + "\"" + (summary == null ? "" : " title=\"" + CharismaWikiProcessorMarkup.escape(summary) + "\"") + ">" + id + "</a>";
    }
    if (providers != null) {
      Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      // The first provider that accepts the id for the current user builds the link.
      for (WikiIssueLinkProvider provider : providers) {
        if (provider.canCreateLink(currentUser, id)) {
          return provider.createLink(currentUser, id);
        }
      }
    }
    return null;
  }

  // URL of the attachment of the issue with this name, if the reader may see it
  static String attachmentUrl(Entity issue, String name, boolean absolute) {
    if (issue == null) {
      return null;
    }
    // Only attachments the reader may see are searched, and the first one whose name matches
    // exactly is used.
    for (Entity attachment : ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))) {
      if (name.equals(PrimitiveAssociationSemantics.get(attachment, "name", String.class, null))) {
        String url = UrlUtil.getPersistentFileUrl(attachment, null, null, true);
        return (absolute ? absoluteUrl(url) : url);
      }
    }
    return null;
  }

  private String absolute(String url) {
    return (absoluteLinks ? absoluteUrl(url) : url);
  }

  // A server-relative URL made absolute with the configured base URL, as IssueImpl.getUrl does
  static String absoluteUrl(String url) {
    // A URL that already has a scheme is returned unchanged.
    if (url.contains("://")) {
      return url;
    }
    String context = (BaseApplication.isInsideRequestProcessing() ? BaseApplication.getRequest().getContextPath() : "");
    // The context path is removed before baseUrl is prepended. For example, with context "/yt",
    // the URL "/yt/issue/X-1" becomes baseUrl + "/issue/X-1"; a slash is added when the path lacks
    // one.
    String path = (context.length() > 0 && url.startsWith(context) ? url.substring(context.length()) : url);
    return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + (path.startsWith("/") ? "" : "/") + path;
  }
}
