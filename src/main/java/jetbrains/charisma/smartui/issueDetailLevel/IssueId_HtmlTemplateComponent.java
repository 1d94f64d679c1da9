/*
 * Renders an issue's ID as an anchor linking to the issue. The beforeRenderHandler computes the
 * displayed ID from the "issue" parameter through IssueImpl. renderTemplate writes the anchor's
 * cn, id, title, class and href attributes and uses the cached ID as its text. The element id
 * derived from the "iica" input name is also registered as the refresh target, and tryRenderHidden
 * can end rendering early. getIdTitle builds the localized project tooltip that renderTemplate
 * reads through the current component.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueId_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The display text of the anchor, set by the beforeRenderHandler. It is separate from the local
   * variable id in renderTemplate, which holds the DOM element id.
   */
  private String id;

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueId", templateParameters);
  }

  public IssueId_HtmlTemplateComponent() {
    super(null, null, "IssueId");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The issue entity is wrapped in its persistent IssueImpl class to compute the ID string.
        IssueId_HtmlTemplateComponent.this.id = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue"));
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same element id is used as the refresh target and, through checkId, as the anchor's id
    // attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is appended for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip is filled only when an issue is set; otherwise the title is empty. The cast
    // assumes the current component is an IssueId component.
    builderContext.append(HtmlStringUtil.html((!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) ? ((IssueId_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIdTitle() : "")));
    builderContext.append("\"");
    builderContext.append(" class=\"issueId issueIdAnchor ");
    // The optional "css" parameter is appended after the fixed classes. When it is null, only
    // "issueId issueIdAnchor " remains.
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : ""));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The href is computed by IssueImpl.getUrl with true as its first argument, and then escaped
    // for the attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl(true, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(this.id));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * The project name is filled into the localized message, with IssueFolderImpl.getNullName()
   * passed as the default when no name is found.
   */
  public String getIdTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueId_TemplateController.Belongs_to_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"), "name", String.class, IssueFolderImpl.getNullName())});
  }


}
