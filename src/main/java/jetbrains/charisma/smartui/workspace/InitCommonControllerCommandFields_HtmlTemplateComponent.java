/*
 * Writes one JavaScript statement that passes the presentation names of the predefined query
 * fields, taken from FieldPool, to commonController.setCommandFields as an array of string
 * literals. The statement goes into the page's JavaScript content block rather than inline in the
 * markup. The constructors only forward to TemplateComponent; the ones without a name use
 * InitCommonControllerCommandFields.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.FieldPool;
import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Hands the names of the fields a command may name (the predefined query fields) to the page's client controller.
 */
public class InitCommonControllerCommandFields_HtmlTemplateComponent extends TemplateComponent {
  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "InitCommonControllerCommandFields", templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent() {
    super(null, null, "InitCommonControllerCommandFields");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This block must be closed by endContentBlock below, and everything appended in between
    // belongs to the JavaScript block.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("commonController.setCommandFields([");
    // first suppresses the separator before the first item. For example, fields A and B give
    // setCommandFields(["A", "B"]), and with no fields the array is [].
    boolean first = true;
    for (QueryField field : FieldPool.get().getPredefinedFields()) {
      if (!(first)) {
        builderContext.append(", ");
      }
      first = false;
      builderContext.append("\"");
      // stringLiteral escapes the presentation for use inside a JavaScript string, while the
      // surrounding quotes are written on the lines on either side.
      builderContext.append(JsStringUtil.stringLiteral(field.getPresentation()));
      builderContext.append("\"");
    }
    builderContext.append("]);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }
}
