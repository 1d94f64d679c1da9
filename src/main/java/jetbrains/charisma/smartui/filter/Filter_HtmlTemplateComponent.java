/*
 * Renders one collapsible list item for a field's filter, and only when the "params" template
 * parameter is non-null. The item holds a toggle link with the field's capitalized name and a
 * nested counter child named "count". It also holds a script that binds a class toggler whose
 * callback raises the server event methodCall_load, and a nested content child named "fc".
 * doBuildComponentTree creates the same two children from the same parameters without writing
 * markup. The load event flips isCollapsed and, on each expand, recalculates the filter parameters
 * and calls the "startTicker" function with the field.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.youtrack.api.parser.IField;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Filter_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Server-side toggle state, starting true via initTemplateProperties and flipped by every load
   * event; it is not read from the "open" class that renderTemplate may write.
   */
  private boolean isCollapsed;

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Filter", templateParameters);
  }

  public Filter_HtmlTemplateComponent() {
    super(null, null, "Filter");
  }

  /**
   * Registers the handler under the event path methodCall_load, the same path the toggler script
   * calls, so each client toggle runs load.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      public void handle() {
        Filter_HtmlTemplateComponent.this.load();
      }
    });
  }

  /**
   * Starting collapsed means the first load event is treated as an expand.
   */
  protected void initTemplateProperties() {
    this.isCollapsed = true;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // render element start tags 
    if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")) != null) {
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      // The li id resolves the "filterLi" key with the field's unique id as default; the script
      // below resolves the same pair, so the toggler targets this element.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi", ((IField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId())));
      builderContext.append("\" class=\"vert-filter ");
      // Adds "open" when getHasQueriedInFound is true, so the item starts expanded.
      if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getHasQueriedInFound()) {
        builderContext.append("open");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi_toggler", ((IField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId())));
      builderContext.append("\" class=\"vert-list-value action\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"node\"></div>");
      builderContext.append("<div class=\"vert-filter-label\">");
      builderContext.append(HtmlStringUtil.html(((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(((IField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")))));
      builderContext.append("</div>");
      // The counter child gets the same params plus the css "vert-list-item-selectable-counter",
      // which it appends after its own counter class.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("params", ((FilterParams)((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params")));
      childTemplateParameters.put("css", "vert-list-item-selectable-counter");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        // A child named "count" from the earlier render is reused with fresh parameters; only when
        // none is found is a new one created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is made with no controller, parent or name.
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("count");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name, the name looked up through
        // getOldChildTemplateComponent above.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Builds the child into the same builder context, so the counter span lands inside the
      // toggle link.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The toggler script goes to the "__JAVASCRIPT_CONTENT__" block until endContentBlock, not
      // into the li markup.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // The bind call receives the toggler id, the li id, the class name "open", false, the
      // callback and null, in that order.
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("filterLi_toggler", ((IField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("filterLi", ((IField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()));
      builderContext.append("\", \"");
      // Text appended between saveBuffer and restoreBuffer is escaped as a string literal, here
      // the class name "open".
      builderContext.saveBuffer();
      builderContext.append("open");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\", false, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The event path is escaped as a JavaScript string literal and called with an empty argument
      // object, reaching the handler registered in initEventHandlers.
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_load")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("analytics.trackEvent(\"sideBar\", \"filterItemToggle\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, null);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      // The content child "fc" gets params and filterData; "filterData" is cast to FilterData but
      // not checked for null here.
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("params", ((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")));
      childTemplateParameters1.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "fc";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("fc");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      // Built after the script block, so the content follows the toggle link inside the li.
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Mirrors renderTemplate's child handling without writing markup: the same "count" and "fc"
   * children with the same parameters are reused or created, then built with buildComponentTree.
   * It sets no ref names. Without a current component it uses the single-argument constructors,
   * which give the default template names.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")) != null) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("params", ((FilterParams)((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params")));
      childTemplateParameters.put("css", "vert-list-item-selectable-counter");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registered under its template name, the same name the lookup above uses.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("params", ((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")));
      childTemplateParameters1.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "fc";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Capitalizes only the first letter of the field's presentation, e.g. "priority" becomes
   * "Priority"; StringUtils.capitalize returns null for null and leaves an empty string empty.
   */
  private String getName(IField baseField) {
    String alias = baseField.getPresentation();
    return StringUtils.capitalize(alias);
  }

  /**
   * Work happens only when the item was collapsed, that is, on an expand. The first call
   * calculates params, starts the ticker for the field and sets isCollapsed to false; the second
   * only sets it back to true. On an expand, "params" must hold a FilterParams and "startTicker" a
   * function accepting an IField, both non-null.
   */
  private void load() {
    if (isCollapsed) {
      ((FilterParams) (getTemplateParameters().get("params"))).calculate();
      ((_FunctionTypes._void_P1_E0<? super IField>) (getTemplateParameters().get("startTicker"))).invoke((IField) getTemplateParameters().get("field"));
    }
    isCollapsed = !isCollapsed;
  }
}
