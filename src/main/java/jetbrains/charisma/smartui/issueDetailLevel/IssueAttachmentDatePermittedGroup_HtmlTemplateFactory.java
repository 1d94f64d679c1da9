/*
 * Factory that lets the template runtime create IssueAttachmentDatePermittedGroup components,
 * either standalone with the default template name or attached to a parent under a given name and
 * parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentDatePermittedGroup_HtmlTemplateFactory implements ITemplateFactory {

  public IssueAttachmentDatePermittedGroup_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent();
  }

  /**
   * The parameters map is handed to the new component as is, so a missing "descriptionExpanded" is
   * defaulted later in onEnter.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(parent, name, params);
  }
}
