/*
 * Renders a span showing the total of the FilterParams passed as the "params" template parameter.
 * The span has a fixed counter class plus any extra class from "css". renderTemplate first
 * resolves the element id and records it as the refresh element. It then either stops at the
 * hidden-render check or writes the span, whose text comes from getFiltersCountString.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no state of its own; every constructor hands its arguments to TemplateComponent, and the
 * forms without a name use "FilterParamsCounter".
 */
public class FilterParamsCounter_HtmlTemplateComponent extends TemplateComponent{
  
  
  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public FilterParamsCounter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterParamsCounter", templateParameters);
  }
  
  public FilterParamsCounter_HtmlTemplateComponent() {
    super(null, null, "FilterParamsCounter");
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // render element start tags 
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("count"));
    // The id is recorded before the hidden check, so it is set even when rendering stops there.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("count"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Resolves the same "id" key and default as the refresh id above, then HTML-escapes it for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("count"))));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list-item-counter ");
    // A missing "css" becomes an empty string, leaving the class value as "vert-list-item-counter
    // " with a trailing space.
    builderContext.append((((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) != null ? ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // "params" must hold a non-null FilterParams, since getTotal is called on it without a check;
    // the resulting text is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((FilterParamsCounter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFiltersCountString(((FilterParams)((FilterParamsCounter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params")))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  
  /**
   * Maps the total to display text: a negative total becomes a single space and any other value
   * its decimal form, e.g. -1 gives " " and 7 gives "7".
   */
  private String getFiltersCountString(FilterParams filterParams) {
    int count = filterParams.getTotal();
    return (count < 0) ? " " : Integer.toString(count);
  }
}
