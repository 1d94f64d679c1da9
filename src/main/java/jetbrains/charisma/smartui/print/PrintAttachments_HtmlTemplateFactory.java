/*
 * Creates PrintAttachments template components for the template runtime, either under the default
 * name "PrintAttachments" or under a parent with a given name and parameters and no action
 * controller.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintAttachments_HtmlTemplateFactory implements ITemplateFactory {
	@Override
	public TemplateComponent create() {
		return new PrintAttachments_HtmlTemplateComponent();
	}

	@Override
	public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
		return new PrintAttachments_HtmlTemplateComponent(parent, name, params);
	}
}
