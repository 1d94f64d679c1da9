/*
 * Renders a filter sidebar. A wrapping div holds two child templates, a searches panel labelled
 * "s" and a filter sidebar labelled "fb", followed by a hidden ticker span and a script line that
 * highlights the current folder. renderTemplate and doBuildComponentTree create or reuse the same
 * two children from the same template parameters, so the component tree matches the markup.
 * onEnter defaults "allowRegularUiUpdate" to false when it is absent. The tick handler looks up
 * the "fb" child by label and, once its counts report an update, stops the ticker and refreshes
 * the counters.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Sidebars_HtmlTemplateComponent extends TemplateComponent  {
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "Sidebars", with no action controller and no parent.
   */
  public Sidebars_HtmlTemplateComponent(Map<String, Object>templateParameters) {
    super(null, null, "Sidebars", templateParameters);
  }
  /**
   * Same fixed "Sidebars" name as above, but starts with no parameter map.
   */
  public Sidebars_HtmlTemplateComponent() {
    super(null, null, "Sidebars");
  }
  protected void initEventHandlers() {
    // The handler is bound to the "tick" event of the widget named "updateCountsTicker", which
    // renderTemplate emits as the hidden span.
    addEventHandler(new TemplateEventHandler(getWidget("updateCountsTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "fb" child is fetched from this component's children by its label. When update on
        // its filter counts returns true, the ticker is stopped and the counters are refreshed.
        // When it returns false, nothing is done and the ticker is left running.
        if (FiltersSideBar_HtmlTemplateComponent.get$FilterCounts((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).update((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb"))) {
          // The stop command targets the ticker's widget id and is sent back as a command
          // response.
          Widget.addCommandResponseSafe(Sidebars_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("updateCountsTicker", new Object[0])), HtmlTickComponent.stop(Sidebars_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("updateCountsTicker", new Object[0])).getWidgetId()));
          ((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).refreshCounters();
        }
      }
    }));
  }
  @Override
  protected void onEnter() {
    {
      Object templateParamsVar;
      // A value already present, true or false, is kept. Only a missing entry is filled in.
      templateParamsVar = getTemplateParameters().get("allowRegularUiUpdate");
      if (templateParamsVar == null) {
        getTemplateParameters().put("allowRegularUiUpdate", false);
      }
    }
  }
  @Override
  protected void renderTemplate(Map<String, Object> templateParams, TBuilderContext builderContext) {
    String strValue = null;
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = null;

    // The id comes from the labelled input name "filters_div". It is registered as the refresh
    // element, so a refresh of this component targets this div.
    strValue = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filters_div")});
    setRefreshElementId(strValue);

    // When this returns true, nothing more is written and neither child is created or updated in
    // this pass.
    if (tryRenderHidden(templateParams, builderContext, strValue)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the component reference path of the div.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filters_div"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);



    builderContext.append(" id=\"");
    // checkId receives the same argument as the refresh id above, so the div's id and the refresh
    // target agree. The result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filters_div")})));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent issues-sidebar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // filterData must be present here, because getFolder is called on it directly.
      childTemplateParameters.put("folder", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder());
      childTemplateParameters.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
      // The current user is read from the "currentUser" bean on every render.
      childTemplateParameters.put("user", ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
      // Carries the Boolean that onEnter defaults to false.
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        // An existing "s" child from the previous render is reused, and its parameters are
        // replaced with the fresh map. This keeps its component state across re-renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Searches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built detached, with no controller, parent or
        // name.
        childTemplateComponent = new Searches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The label "s" is what lets this child be looked up among the children by name.
      childTemplateComponent.setRefName("s");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's markup inside the open div, before the "fb" sidebar.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The "fb" child gets only filterData and pagerInfo. Its label is the key the tick handler
      // uses to reach its counts.
      childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "fb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Without this label the tick handler's get("fb") lookup would not find the sidebar.
      childTemplateComponent.setRefName("fb");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendIndent();
    // The hidden span is the element for the "updateCountsTicker" widget. Its id is derived from
    // the same name the event handler uses.
    builderContext.append("<span");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateCountsTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);



    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateCountsTicker")})));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();


    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The highlight call goes into the JavaScript content block rather than inline into the div.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.WatchFolderHighlighter.highlight(\"");
    // The folder is turned into text by the "typeConvertManager" bean and escaped as a JavaScript
    // string literal. When filterData is null, null is passed instead.
    builderContext.append(JsStringUtil.stringLiteral((((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) == null ? null : ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder()))));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Matches the increaseIndent made after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> templateParams, TBuilderContext builderContext) {
    // sub templates
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = null;

    {
      Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
      childTemplateParameters_1.put("folder", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder());
      childTemplateParameters_1.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
      childTemplateParameters_1.put("user", ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
      childTemplateParameters_1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent = new Searches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_1);
        }
        // Registration happens only when a current component exists. A detached child is built but
        // attached to nothing.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached case uses the parameter-map constructor of the searches component.
        childTemplateComponent = new Searches_HtmlTemplateComponent(childTemplateParameters_1);
      }
      // Recurses into the child's own tree building rather than rendering it.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
      childTemplateParameters_1.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters_1.put("pagerInfo", (PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "fb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_1);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Detached sidebar built from its parameters alone, with no parent or label.
        childTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }
}
