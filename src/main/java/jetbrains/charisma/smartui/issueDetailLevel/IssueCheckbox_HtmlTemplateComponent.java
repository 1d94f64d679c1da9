/*
 * Renders one issue as an HTML checkbox input followed by a styled span pair. The issue comes from
 * the "issue" template parameter and is read again at each place it is used. The input name is
 * built from the labeled input name "issueSelectionCheckbox" plus the issue. That same string is
 * passed to registerInputValue, whose result decides whether the box is rendered checked. The
 * constructors only forward to TemplateComponent, filling null for a missing parent or action
 * controller.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCheckbox_HtmlTemplateComponent extends TemplateComponent {

    public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * With no template name given, the component uses "IssueCheckbox" and has neither a parent nor
     * an action controller.
     */
    public IssueCheckbox_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueCheckbox", templateParameters);
    }

    public IssueCheckbox_HtmlTemplateComponent() {
        super(null, null, "IssueCheckbox");
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        {
            builderContext.appendIndent();
            builderContext.append("<");
            builderContext.append("input");
            builderContext.append(" name=\"");
            // The name string comes from the same getParameterStringWithPost call used in the
            // checked test below, so the emitted field name and the registered input key match.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSelectionCheckbox"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 holds the issue converted to a string by the "typeConvertManager" bean,
            // HTML-escaped because it sits inside a quoted attribute.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
            builderContext.append("\"");

            // Template-parameter attributes are written here, after p0 and before id, so they end
            // up inside the same input tag.
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // checkId receives both the labeled input name and the issue, so the id is built per
            // issue; the result is escaped like the other attribute values.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append("jt-input");
            builderContext.append("\"");
            builderContext.append(" type=\"");
            builderContext.append("checkbox");
            builderContext.append("\"");
            // The checked attribute is added only when InputUtil.toBoolean returns true for the
            // value registered under the same parameter string; otherwise the box renders
            // unchecked.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))}), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
        }

        {
            builderContext.appendIndent();
            // The nested spans are a sibling of the input, not a child, because the input tag was
            // already closed with "/>".
            builderContext.append("<span class=\"jt-custom-checkbox\"><span></span></span>");
            builderContext.appendNewLine();
        }

        {
            builderContext.appendIndent();
            // Appending an empty string adds no text, so this block writes only an indent and a
            // newline.
            builderContext.append("");
            builderContext.appendNewLine();
        }

    }


}
