/*
 * Builds IssueImageAttachments root template components: the no-argument create uses the default
 * name with no parent, while the three-argument create passes parent, name and parameters through.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueImageAttachments_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueImageAttachments_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new IssueImageAttachments_RootHtmlTemplateComponent(parent, name, params);
  }
}
