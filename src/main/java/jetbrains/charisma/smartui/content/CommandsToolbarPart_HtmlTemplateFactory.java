/*
 * Creates CommandsToolbarPart template components through ITemplateFactory, either with no
 * arguments or by passing a parent, name and parameter map straight to the component's
 * constructor.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandsToolbarPart_HtmlTemplateFactory implements ITemplateFactory {
  public CommandsToolbarPart_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommandsToolbarPart_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new CommandsToolbarPart_HtmlTemplateComponent(parent, name, params);
  }
}
