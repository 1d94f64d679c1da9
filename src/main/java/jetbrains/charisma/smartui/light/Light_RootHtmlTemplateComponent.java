/*
 * Renders a lightweight page that lists one page of up to 50 issues visible to the current user,
 * sorted on the "updated" property with the ascending flag false, starting at the offset held in
 * template parameter "p". The beforeRender handler runs the query and stores the result in the
 * permittedIssues field, and renderTemplate reads that field, so the handler must have run before
 * rendering. For each issue the page shows its id and summary as links and its description as
 * plain text, followed by links that reload this template with a larger or smaller "p".
 * initTemplateParameters fills "p" from the request when an action controller is present,
 * fillLayoutParameters sets the page title and body class, and doHasAccess gates the page on the
 * READ_ISSUE permission.
 */
package jetbrains.charisma.smartui.light;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Light_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Page of issues produced by the beforeRender handler and consumed by renderTemplate; it stays
   * null until that handler has run.
   */
  private Iterable<Entity> permittedIssues;

  public Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name always use "Light", the same name the navigation links
   * point back to.
   */
  public Light_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Light", templateParameters);
  }

  public Light_RootHtmlTemplateComponent() {
    super(null, null, "Light");
  }

  protected void initEventHandlers() {

    // phase beforeRender
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext $tb_context) {

        // The permission filter is applied to every Issue, then the result is sorted, offset by p
        // and limited to p + 50 - p = 50 items. For example, p = 100 skips the first 100 issues
        // and returns the next 50, so positions 101 to 150. "p" must be present as an Integer,
        // because the casts unbox it into int arithmetic.
        permittedIssues = QueryOperations.take(QueryOperations.skip(QueryOperations.query(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.queryGetAll("Issue")), "Issue", new SortByProperty(null, "updated", false)), (Integer) getTemplateParameters().get("p")), (Integer) getTemplateParameters().get("p") + 50 - (Integer) getTemplateParameters().get("p"));
      }
    };

  }

  /**
   * Layout values only: the title comes from the application name and the body gets the
   * "lightWeight" class.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    MapSequence.fromMap(templateParameters).put("bodyClassName", "lightWeight");
  }

  /**
   * The current user is looked up through the "currentUser" bean twice, once as the persistent
   * User whose hasPermission is called and once as the argument passed to it.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // With an empty page nothing is written at all, neither the table nor any of the navigation
      // links.
      if (!(QueryOperations.isEmpty(permittedIssues))) {
        builderContext.appendIndent();
        builderContext.append("<table>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each issue produces two table rows. The first has two cells that both link to the issue
        // URL, one showing its id and one its summary, and the second has a cell spanning both
        // columns with the description and a horizontal rule.
        for (final Entity issue : permittedIssues) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<h1>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The URL and id are escaped with HtmlStringUtil.html before they go into the attribute
          // and the link text.
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(true, issue)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</h1>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<h1>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(true, issue)));
          builderContext.append("\">");
          // The summary is read as a raw String property and escaped the same way as the id.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</h1>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td colspan=\"2\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The description blob is turned into text with markup removed, using a builder set up
          // with the issue's usesMarkdown flag and the issue as context. The result then goes
          // through both BaseHtmlStringUtil.html and HtmlStringUtil.html before it is written. The
          // Boolean flag is unboxed, so the property is expected to hold a value.
          builderContext.append(HtmlStringUtil.html(BaseHtmlStringUtil.html(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().markdown((boolean) (boolean) (Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).contextIssue(issue).removeMarkup(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")))));
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<hr/>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        {
          // Each navigation link rebuilds the "Light" template URI with only "p" changed,
          // converted by the typeConvertManager bean. This one adds 100000, so from p = 0 the link
          // points to p = 100000.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-player-item\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") + 100000, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Fast-forward 100000 issues&nbsp;&raquo;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        {
          // Jumps ahead by 25000, so p = 50 becomes 25050.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-player-item\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") + 25000, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Fast-forward 25000 issues&nbsp;&raquo;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        {
          // Jumps ahead by 1000, so p = 50 becomes 1050.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-player-item\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") + 1000, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Fast-forward 1000 issues&nbsp;&raquo;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        {
          // Moves to the next page, p + 50, which matches the page size used in the query. Nothing
          // checks whether issues exist past that offset.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-player-item\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") + 50, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Next 50 issues&nbsp;&raquo;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }

        // "Previous" is shown only when p > 0. Math.max clamps the target at zero, so p = 30 links
        // to 0 and p = 80 links to 30.
        if ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") > 0) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-player-item\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", Math.max(0, (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") - 50), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("&laquo;&nbsp;Previous 50 issues");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
    }
  }

  /**
   * When the component is built from an action controller, "p" is taken from the request's action
   * parameters as a String and converted to int. Otherwise the superclass's parameters are used.
   * If the action parameters hold no "p", the value depends on how typeConvertManager converts a
   * missing String.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), int.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
