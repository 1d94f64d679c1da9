/*
 * Supplies IssueCheckbox components to the template runtime: the no-argument form uses the default
 * "IssueCheckbox" name, and the other passes parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueCheckbox_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new IssueCheckbox_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new IssueCheckbox_HtmlTemplateComponent(parent, name, params);
    }
}
