/*
 * Creates CommandsToolbarMiddleSubpart template components through ITemplateFactory. create()
 * builds a parentless instance with the default template name, and the three-argument form uses
 * the given parent, name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandsToolbarMiddleSubpart_HtmlTemplateFactory implements ITemplateFactory {
  public CommandsToolbarMiddleSubpart_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommandsToolbarMiddleSubpart_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(parent, name, params);
  }
}
