/*
 * Renders, in a printed issue, a paperclip icon whose tooltip says the issue has attachments, or
 * renders nothing. renderTemplate reads the issue from the component's own parameters and filters
 * its attachments through the attachment security service. When no attachments are left, it
 * returns before writing anything. The constructors only pass their arguments on to
 * TemplateComponent; the two that take no name use the template name PrintAttachmentIcon.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * In the compact print of an issue: a clip when the issue has files the reader may see. Parameter: issue.
 */
public class PrintAttachmentIcon_HtmlTemplateComponent extends TemplateComponent {
  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachmentIcon", templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent() {
    super(null, null, "PrintAttachmentIcon");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue comes from this component's own template parameters, not from rootMap.
    Entity issue = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue");
    // Only attachments the security service lets through count, so an issue whose every attachment
    // is hidden from the reader prints no icon, just like an issue with none.
    if (QueryOperations.isEmpty(((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)))) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span class=\"font-icon icon-paperclip\" title=\"");
    // The localized message is placed inside an HTML title attribute, so it is escaped with
    // HtmlStringUtil before being appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintAttachmentIcon.Has_attachments")));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
  }
}
