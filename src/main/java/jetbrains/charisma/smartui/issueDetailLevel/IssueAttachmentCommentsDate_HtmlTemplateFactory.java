/*
 * Implements ITemplateFactory so the template runtime can obtain IssueAttachmentCommentsDate
 * components; each call returns a new instance.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentCommentsDate_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * The no-argument form gives a component with no controller or parent, under the default
   * template name.
   */
  @Override
  public TemplateComponent create() {
    TemplateComponent res = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
    return res;
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String fullTemplateName, Map<String, Object> templateParameters) {
    TemplateComponent res = new IssueAttachmentCommentsDate_HtmlTemplateComponent(parentTemplateComponent, fullTemplateName, templateParameters);
    return res;
  }

}
