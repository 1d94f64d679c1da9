/*
 * Renders an icon showing who may see an issue, taken from the "issue" template parameter; an
 * unsecured issue renders nothing. The constructors only forward to TemplateComponent. Where no
 * action controller or parent is given they pass null, and where no name is given they use
 * "IssuePermittedGroupIcon". renderTemplate then appends the markup to the builder context.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent  {
  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "IssuePermittedGroupIcon", templateParameters);
  }

  /**
   * Standalone form used by the factory's no-argument create(). It has no controller, no parent
   * and no explicit parameters.
   */
  public IssuePermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "IssuePermittedGroupIcon");
  }

  /**
   * The issue is read from the current template component's own parameters, not from rootMap. Each
   * of the three lookups below reads the same "issue" entry.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // isSecured gates the whole icon. When it is false, nothing is appended, not even indentation.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isSecured(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The issue's permittedGroup and permittedUser associations are merged into one presentation
      // string, which is HTML-escaped. It is passed with the builder context into the localized
      // "Visible to {0}" message, and the finished message is escaped before being placed inside
      // the double-quoted attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssuePermittedGroupIcon.Visible_to_{0}", new Object[]{builderContext, HtmlStringUtil.html(VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedUser")))})));
      builderContext.append("\"");
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // The indent is raised for the inner content and lowered before the closing tag, so later
      // output keeps the span's own level.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A non-breaking space gives the span content; its appearance comes from the "limited"
      // class.
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
