/*
 * Renders a collapsible filters side bar for an issue list and drives a polling loop that shows
 * per-field filter results as they finish computing. The expanded or collapsed state lives in the
 * session field "filtersExpanded": areFiltersExpanded reads it and toggle flips it. The first
 * expansion runs startFiltersCalculation, which builds a fresh FilterParamsCalculator and
 * FilterCounts and pushes the initial params to FilterService. When the bar is expanded and the
 * issue list is non-empty, renderTemplate and doBuildComponentTree create one Filter child per key
 * of the calculator's filters map, plus one FilterResults child named "fr". Each Filter child gets
 * a start-ticker callback that records its field and starts a 250 ms ticker, and the tick handler
 * refreshes finished fields until every recorded field is calculated.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The four fields form state shared between rendering, the tick handler, toggle and the
 * start-ticker closures; filterParamsCalculator and fieldsToCalculate must both be set before any
 * tick arrives.
 */
public class FiltersSideBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Replaced with a new instance by each startFiltersCalculation; it can also be set through
   * append$FilterCounts or the static set$FilterCounts.
   */
  private FilterCounts filterCounts;
  /**
   * The keys of its filters map decide which Filter children exist. renderTemplate dereferences it
   * whenever the bar is expanded and issues exist, so it must first be set by onEnter's
   * startFiltersCalculation, by toggle or by append$FilterParamsCalculator.
   */
  private FilterParamsCalculator filterParamsCalculator;
  /**
   * False after onEnter until startFiltersCalculation runs. toggle reads it to choose between a
   * client-side class toggle and a full refresh.
   */
  private boolean calculationStarted;
  /**
   * Fields whose Filter children asked for polling, added by the closure from createStartTicker.
   * It is a set, so a field reported twice is held once; it is emptied only when every held field
   * is calculated.
   */
  private HashSetDecorator<IField> fieldsToCalculate;

  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two parameterless-name constructors fix the template name to "FiltersSideBar" and leave
   * both the parent and the action controller null; the others take the name from the caller.
   */
  public FiltersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FiltersSideBar", templateParameters);
  }
  public FiltersSideBar_HtmlTemplateComponent() {
    super(null, null, "FiltersSideBar");
  }
  /**
   * Registers two handlers: the "tick" event of the filtersReadyTicker widget, and the
   * "methodCall_toggle" event path that forwards to toggle.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("filtersReadyTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {{
        // Starts true and is ANDed with each field's state, so one unfinished field keeps the
        // ticker running. With an empty set it stays true, and the ticker is stopped on the first
        // tick.
        boolean fieldsCalculated = true;
        for (IField field : SetSequence.fromSet(fieldsToCalculate)) {
          {
            // Each recorded field must still be a key of the current calculator's filters map; a
            // missing key would make get return null before isCalculated is called.
            boolean calculate = MapSequence.fromMap(filterParamsCalculator.filters).get(field).isCalculated();
            fieldsCalculated = fieldsCalculated && calculate;
            if (calculate) {
              // The Filter child is found under the same "f"-plus-field name that renderTemplate
              // and doBuildComponentTree give it; its "fc" content child is queued for refresh.
              Widget.addCommandResponseSafe(((FilterContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("fc")), HtmlTemplate.refresh(((FilterContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("fc"))));
              // The "count" child of the same Filter is refreshed too, so content and counter
              // update in one response.
              Widget.addCommandResponseSafe(((FilterParamsCounter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("count")), HtmlTemplate.refresh(((FilterParamsCounter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("count"))));
              // Called once for every calculated field on each tick. Example: with three recorded
              // fields of which two are done, this tick queues two content refreshes and two count
              // refreshes and pushes params twice; fieldsCalculated ends false, so the ticker
              // keeps going.
              onFilterParamsReady();
            }
          }
        }
        // Fields that finished earlier are refreshed again on each tick until the last one is
        // done. Then the ticker is stopped and the set emptied, so a later start-ticker call
        // begins a new round.
        if (fieldsCalculated) {
          Widget.addCommandResponseSafe(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")), HtmlTickComponent.stop(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")).getWidgetId()));
          fieldsToCalculate.clear();
        }
      }
    }}));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggle")) {
      public void handle() {{
        FiltersSideBar_HtmlTemplateComponent.this.toggle();
      }
    }});
  }
  /**
   * Fluent setters return this so the component can be configured in a chain before rendering.
   */
  public FiltersSideBar_HtmlTemplateComponent append$FilterCounts(FilterCounts filterCounts) {
    this.filterCounts = filterCounts;
    return this;
  }
  public FiltersSideBar_HtmlTemplateComponent append$FilterParamsCalculator(FilterParamsCalculator filterParamsCalculator) {
    this.filterParamsCalculator = filterParamsCalculator;
    return this;
  }
  protected void onEnter() {
    // Reset on every entry, so a toggle after re-entry starts a new calculation unless the
    // expanded state already started one just below.
    calculationStarted = false;
    if (areFiltersExpanded()) {
      startFiltersCalculation();
    }

    // Created after startFiltersCalculation, which does not touch this set. Any fields recorded
    // during a previous visit are discarded.
    this.fieldsToCalculate = new HashSetDecorator<IField>();
  }
  protected void renderTemplate(java.util.Map<java.lang.String,Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the labeled input name "filtersSideBar". It becomes the refresh
    // target, so HtmlTemplate.refresh(this) replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar"));

    this.setRefreshElementId(id);
    // tryRenderHidden may emit its own output for this id; when it returns true, none of the
    // markup below is produced.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list ");
    // The "active" class marks the expanded state in markup; toggle's JavaScript flips the same
    // class on the client once calculation has started.
    if (((FiltersSideBar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The title link, filter list, popup and ticker span are emitted only when pagerInfo's issue
    // list is non-empty; otherwise the outer div is left empty.
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"vert-list-title\"");
      builderContext.append(" yt-analytics=\"sideBar:filtersToggled\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"arrow-r_grey\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"vert-list-title-text\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FiltersSideBar.Filters", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // The filter list and the results popup exist only while expanded; collapsing after
      // calculation has started does not re-render, so they can stay in the page.
      if (((FiltersSideBar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersUl"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersUl"))));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-content vert-filter-content\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // One Filter child per calculator key, in the map's own iteration order. An empty map
        // yields an empty list.
        for (final IField field : MapSequence.fromMap(filterParamsCalculator.filters).keySet()) {
          builderContext.appendIndent();
          Map<java.lang.String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("field", field);
          childTemplateParameters.put("params", MapSequence.fromMap(filterParamsCalculator.filters).get(field));
          childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
          // Each child gets its own closure, but all of them write to this component's single
          // fieldsToCalculate set.
          childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createStartTicker());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // This name is the key the tick handler and refreshCounters use to find the child
            // again, so it must match "f" plus the field in both places.
            String childTemplateName = ParameterUtil.getParameterString("f", field);
            // An existing child from the previous render is reused with new parameters, so its
            // component state survives a refresh; otherwise a new Filter is created under this
            // component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Filter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component the child is built detached, with no parent or controller.
            childTemplateComponent = new Filter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("f");
          childTemplateComponent.setCallParam(field);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registering the child under its template name is what lets
            // getChildrenTemplateComponents find it on later ticks.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterResults"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterResults"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel popupComponent filter-popup\"");
        builderContext.append(" lyt=\"");
        builderContext.append(1);
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"filter-popup-arrow-border\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"filter-popup-arrow\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FiltersSideBar.Close", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"filter-popup-close\"");
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
        // The results child takes no parameters and is always named "fr", again reusing an old
        // instance when one exists.
        Map<java.lang.String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "fr";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FilterResults_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new FilterResults_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("fr");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // the wrapper is created but the unwrapped child is what gets rendered
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The JavaScript block passes the client-side element of the filterResults div, found by
        // widget id, to charisma.smartui.Filter.setFilterPopup.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.Filter.setFilterPopup(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterResults"))));
        builderContext.append("\", []));");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
      // The ticker span is emitted whenever issues exist, even while collapsed, so the
      // filtersReadyTicker widget that createStartTicker and the tick handler look up is present
      // in the page.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersReadyTicker"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersReadyTicker"))));
      builderContext.append("\"");
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same child tree as renderTemplate, without HTML, and under the combined condition
   * that renderTemplate checks in two steps. Child names "f"-plus-field and "fr" must stay
   * identical in both methods, or children are created twice or lookups miss.
   */
  protected void doBuildComponentTree(java.util.Map<java.lang.String,Object> rootMap, TBuilderContext builderContext) {
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty() && ((FiltersSideBar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
      for (final IField field : MapSequence.fromMap(filterParamsCalculator.filters).keySet()) {
        Map<java.lang.String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("field", field);
        childTemplateParameters.put("params", MapSequence.fromMap(filterParamsCalculator.filters).get(field));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createStartTicker());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("f", field);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Filter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered only inside the branch where a current
          // component exists.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Filter_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<java.lang.String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "fr";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FilterResults_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FilterResults_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Copies the calculator's current params into the static FilterService; it runs from
   * startFiltersCalculation and from each calculated field on a tick.
   */
  public void onFilterParamsReady() {
    FilterService.setFilters(filterParamsCalculator.getParams());
  }

  /**
   * Refreshes only the "count" child of each recorded field that is already calculated. It neither
   * refreshes content, nor stops the ticker, nor clears the set, nor pushes params.
   */
  public void refreshCounters() {
    for (IField field : SetSequence.fromSet(fieldsToCalculate)) {
      boolean calculate = MapSequence.fromMap(filterParamsCalculator.filters).get(field).isCalculated();
      if (calculate) {
        Widget.addCommandResponseSafe(((FilterParamsCounter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("count")), HtmlTemplate.refresh(((FilterParamsCounter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Filter_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(FiltersSideBar_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("f", field)))).get("count"))));
      }
    }
  }

  /**
   * The getSessionField result may be null, and null is read as collapsed, so the bar starts
   * collapsed until the first toggle sets the flag.
   */
  private boolean areFiltersExpanded() {
    Boolean result = BaseApplication.<Boolean>getSessionField("filtersExpanded", true);
    return result == null ? false : result;
  }

  /**
   * The session flag is flipped first, so the refresh below sees the new value. Example: entering
   * collapsed leaves calculationStarted false, so the first toggle sets the flag true, starts
   * calculation and re-renders; the next toggle sets it false and only sends JavaScript that
   * toggles "active".
   */
  public void toggle() {
    BaseApplication.<Boolean>setSessionField("filtersExpanded", !(areFiltersExpanded()), true);
    if (calculationStarted) {
      // The JavaScript looks up the filtersSideBar element by widget id and toggles its "active"
      // class without a server re-render.
      addCommandResponse(ResponseFactory.getJsResponseFactory().<TBuilderContext>getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filtersSideBar"))));
          builderContext.append("\", [])).toggleClass(\"active\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      // On the first expansion the content does not exist yet, so calculation starts and the whole
      // component is refreshed to render the filter list.
      startFiltersCalculation();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  /**
   * The order matters: checked options and FilterService are reset before a new calculator is
   * built from the same filterData, and the new params are pushed last.
   */
  private void startFiltersCalculation() {
    calculationStarted = true;
    ((FilterData)getTemplateParameters().get("filterData")).getCheckedOptions().reset();
    FilterService.reset();
    this.filterParamsCalculator = new FilterParamsCalculator(((FilterData)getTemplateParameters().get("filterData")));
    this.filterCounts = new FilterCounts();
    onFilterParamsReady();
  }

  /**
   * Returns the callback each Filter child invokes for its field. It records the field, starts
   * filtersReadyTicker at 250 ms, and starts the parent's updateCountsTicker at 5000 ms. The
   * parent must be a Sidebars_HtmlTemplateComponent, or the cast throws ClassCastException.
   */
  private _FunctionTypes._void_P1_E0<? super IField> createStartTicker() {
    return new _FunctionTypes._void_P1_E0<IField>() {
      public void invoke(IField bf) {{
        fieldsToCalculate.add(bf);
        Widget.addCommandResponseSafe(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")), HtmlTickComponent.start(FiltersSideBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("filtersReadyTicker")).getWidgetId(), 250));
        Widget.addCommandResponseSafe(((Sidebars_HtmlTemplateComponent)FiltersSideBar_HtmlTemplateComponent.this.getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.start(((Sidebars_HtmlTemplateComponent)FiltersSideBar_HtmlTemplateComponent.this.getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId(), 5000));
      }
    }};
  }

  /**
   * Static accessors tolerate a null instance: getters then return null and setters assign nothing
   * and return null; otherwise a setter returns the value it stored.
   */
  public static FilterCounts get$FilterCounts(FiltersSideBar_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.filterCounts;
    } else {
      return null;
    }
  }
  public static FilterCounts set$FilterCounts(FiltersSideBar_HtmlTemplateComponent instance, FilterCounts value) {
    if (instance != null) {
      instance.filterCounts = value;
      return value;
    }
    return null;
  }
  public static FilterParamsCalculator get$FilterParamsCalculator(FiltersSideBar_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.filterParamsCalculator;
    } else {
      return null;
    }
  }
  public static FilterParamsCalculator set$FilterParamsCalculator(FiltersSideBar_HtmlTemplateComponent instance, FilterParamsCalculator value) {
    if (instance != null) {
      instance.filterParamsCalculator = value;
      return value;
    }
    return null;
  }
}
