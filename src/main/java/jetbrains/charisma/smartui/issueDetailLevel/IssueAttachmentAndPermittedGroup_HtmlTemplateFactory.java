/*
 * Factory that builds IssueAttachmentAndPermittedGroup components for the template runtime. The
 * no-argument form returns a root component named IssueAttachmentAndPermittedGroup, and the other
 * form attaches the component under the parent, name and parameters the caller gives.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentAndPermittedGroup_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueAttachmentAndPermittedGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(parent, name, params);
  }
}
