/*
 * Factory the template runtime uses to make IssueAttachment components, standalone with the
 * default template name or as a named child with a parameter map.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachment_HtmlTemplateFactory implements ITemplateFactory {

  public IssueAttachment_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueAttachment_HtmlTemplateComponent();
  }

  /**
   * The parameters go to the new component unchanged; "doNotRenderPopup" is defaulted in onEnter
   * when absent.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueAttachment_HtmlTemplateComponent(parent, name, params);
  }
}
