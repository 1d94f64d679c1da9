/*
 * Creates IssueProperties components, either standalone with the default template name or under a
 * given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueProperties_HtmlTemplateFactory implements ITemplateFactory {
	public IssueProperties_HtmlTemplateFactory() {
	}

	public TemplateComponent create() {
		return new IssueProperties_HtmlTemplateComponent();
	}

	public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
		return new IssueProperties_HtmlTemplateComponent(parent, name, params);
	}

}
