/*
 * Renders the issue-list area of a page and handles the events raised from it. On each render,
 * renderTemplate writes one of three bodies. When hasResults holds, it builds the "tb", "il" and
 * "bb" child components and a script that wires them together. When the filter data carries parse
 * errors, it lists them. Otherwise it shows a no-issues message. doBuildComponentTree repeats the
 * results branch's child setup without writing markup, so the two must pass the same parameters.
 * Event handlers change the shared request state in IssueRequestDataHolder or the pager and then
 * call refreshAndFocus. The createdIssues list is reset in onEnter and filled by newIssueCreated;
 * while it is non-empty, the results body is shown even when the pager holds no issues.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.viewSettings.SettingsType;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "IssuesContent" by default. Its template parameters "filterData",
 * "pagerInfo", "attachActions" and "allowRegularUiUpdate" are read during rendering and passed on
 * to the children.
 */
public class IssuesContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Copied from the template parameter "f" before each render and handed to the "il" child as
   * "issueListFocused".
   */
  private boolean issueListFocused;

  /**
   * Issues created in this view. After newIssueCreated it holds exactly one entry, the newest. A
   * non-empty list makes hasResults true. The list itself goes to "il" and its size goes to "bb".
   */
  private List<Entity> createdIssues;
  /**
   * Toggled by onSelectAll and set back to false by the before-render hook, so the select-all
   * state does not carry over a redraw of this component.
   */
  private boolean selectAll;

  /**
   * The constructors differ only in which of action controller and parent component they supply;
   * the forms without a template name use "IssuesContent".
   */
  public IssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuesContent", templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent() {
    super(null, null, "IssuesContent");
  }

  /**
   * Registers the before-render hook and the client event handlers. Widget event names are
   * resolved through the child paths "tb", "tb"/"vm" and "bb", so those children must keep the
   * widget names used here.
   */
  protected void initEventHandlers() {

    // Runs before each render: reads the focus flag from parameter "f", clears the select-all
    // toggle and clears the user objects held by the filter data.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssuesContent_HtmlTemplateComponent.this.issueListFocused = (Boolean)getTemplateParameters().get("f");
        IssuesContent_HtmlTemplateComponent.this.selectAll = false;
        // Filter data may be absent from the parameters, so the clear is guarded.
        if (((FilterData)getTemplateParameters().get("filterData")) != null) {
          ((FilterData)getTemplateParameters().get("filterData")).clearUserObjects();
        }
      }
    };

    // A click on the showHierarchy widget of child "vm" of "tb" flips hierarchy mode. The
    // transient session is flushed before the pager is updated and the component redrawn.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("showHierarchy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        boolean oldValue = dto.isHierarchyMode();
        dto.setHierarchyMode(!oldValue);
        // oldValue false means hierarchy mode was just switched on (false to true). Only then is
        // the detail level forced to SUMMARY; switching it off leaves the level as it was.
        if (!oldValue) {
          IssueRequestDataHolder.get().getSearchRequest().setDetailLevel(DetailLevelImpl.SUMMARY.get());
        }
        DnqUtils.getCurrentTransientSession().flush();
        updatePager();
        refreshAndFocus();
      }
    }));

    // Opens the view settings dialog in SettingsType.VISIBILITY mode with the current filter data.
    // The callback ignores the returned sorts and custom-order flag and only redraws.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("viewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ViewSettingsDialog_HtmlTemplateComponent.find(IssuesContent_HtmlTemplateComponent.this).showDlg(SettingsType.VISIBILITY, (FilterData) getTemplateParameters().get("filterData"), new _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean>() {
          public void invoke(Iterable<FieldSort> sorts, Boolean customOrderRemoved) {
            refreshAndFocus();
          }
        });
      }
    }));

    // A change of page size first updates the pager, then calls init on the "il" child, and only
    // then redraws this component.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bb").getWidget("issuesPerPage").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        updatePager();
        ((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(IssuesContent_HtmlTemplateComponent.this).get("il")).init();
        refreshAndFocus();
      }
    }));

    // The methodCall_* handlers serve client calls made through Webr.Event.callMethod and read
    // their arguments from event parameters prefixed "__param__". The onSelectAll call is issued
    // by the script written in renderTemplate.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_searchInEverything")) {
      public void handle() {
        searchInEverything();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleEditMode")) {
      public void handle() {
        toggleEditMode((Entity)ControllerOperations.getEventParameter("__param__issue", Entity.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changeDetailLevel")) {
      public void handle() {
        changeDetailLevel((Entity)ControllerOperations.getEventParameter("__param__level", Entity.class), (Boolean)ControllerOperations.getEventParameter("__param__shouldForceRefresh", Boolean.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onSelectAll")) {
      public void handle() {
        onSelectAll((Integer)ControllerOperations.getEventParameter("__param__issuesOnPageCount", Integer.class));
      }
    });

  }

  /**
   * Fluent setter for the created list. onEnter assigns a new empty list unconditionally, so a
   * list set here is replaced if onEnter runs afterwards.
   */
  public IssuesContent_HtmlTemplateComponent append$CreatedIssues(List<Entity> createdIssues) {
    this.createdIssues = createdIssues;
    return this;
  }

  /**
   * Defaults allowRegularUiUpdate to false when missing, because the render later unboxes it
   * through Boolean.toString and hands it to "il". Also starts with no created issues.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // A new empty list on each entry, so issues created during an earlier visit are not carried
    // over.
    createdIssues = ListSequence.fromList(new ArrayList<Entity>());
  }

  /**
   * Writes the outer div and then one of three bodies. The element id is computed from the "id"
   * parameter and the labeled input name "issuesContent". It is registered as the refresh target
   * used by HtmlTemplate.refresh(this).
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __context__) {
    String id = ParameterUtil.getParameterString("id", new Object[]{__context__.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering ends here; the refresh element id has already
    // been set by then.
    if (tryRenderHidden(rootMap, __context__, id)) {
      return;
    }

    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issuesContent"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[]{__context__.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent")})));
    __context__.append("\"");
    __context__.append(">");
    __context__.appendNewLine();

    __context__.increaseIndent();
    // Results branch, taken when created issues exist or the pager holds issues. For example, a
    // query with zero hits still renders the toolbars and list right after an issue is created.
    if (((IssuesContent_HtmlTemplateComponent)__context__.getCurrentTemplateComponent()).hasResults()) {
      {
        // hasNewIssues tells the "tb" child, a TopToolbar_HtmlTemplateComponent, whether the
        // created list is non-empty.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("hasNewIssues", !(QueryOperations.isEmpty(createdIssues)));

        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // A child kept from the previous render is reused with the new parameters; a new one is
        // constructed only when none exists under that name.
        if (currentTemplateComponent != null) {
          String childTemplateName = "tb";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built detached, with no parent, controller or
          // name.
          childTemplateComponent = new TopToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tb");

        // Registering the child under its template name is what lets
        // getChildrenTemplateComponents(this).get(...) and the widget event paths find it later.
        TemplateComponent currentTemplateComponent1 = __context__.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, __context__);
      }

      {
        // The "il" child, an IssueList_HtmlTemplateComponent, gets the pager, filter data, created
        // list, focus flag, attachActions and allowRegularUiUpdate. doBuildComponentTree passes
        // the same set.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssues", createdIssues);
        childTemplateParameters.put("issueListFocused", issueListFocused);
        childTemplateParameters.put("attachActions", ((TemplateComponent)__context__.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)__context__.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "il";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("il");

        TemplateComponent currentTemplateComponent1 = __context__.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, __context__);
      }

      __context__.appendIndent();
      __context__.appendNewLine();

      // The script below is written into the "__JAVASCRIPT_CONTENT__" block instead of the div
      // markup, up to endContentBlock.
      __context__.startContentBlock("__JAVASCRIPT_CONTENT__");

      __context__.appendIndent();
      // Binds the "clickSelectAll" event of the selectAllCheckbox widget in "tb" to a server call
      // of onSelectAll, passing the number of issues the client list currently holds. Ids and
      // paths go through JsStringUtil.stringLiteral so they are valid inside the quoted JS
      // strings.
      __context__.append("$(cr.findGlobal(\"");
      __context__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(__context__.getCurrentTemplateComponent(), "tb"), "selectAllCheckbox"))));
      __context__.append("\", [])).on(\"clickSelectAll\", function () {");
      __context__.appendNewLine();

      __context__.increaseIndent();

      __context__.appendIndent();
      __context__.append("Webr.Event.callMethod(\"");
      __context__.append(JsStringUtil.stringLiteral(__context__.getCurrentTemplateComponent().getEventPath("methodCall_onSelectAll")));
      __context__.append("\", {__param__issuesOnPageCount: issues.issuesList.getIssues().length});");
      __context__.appendNewLine();

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("});");
      __context__.appendNewLine();

      __context__.appendIndent();
      // Defers the sidebar toggler update by 5 ms; jQuery.proxy keeps this bound to issues when
      // the timer fires.
      __context__.append("window.setTimeout(jQuery.proxy(issues.updateSidebarTogglerPositionAndHeight, issues), 5);");
      __context__.appendNewLine();

      __context__.appendIndent();
      // Initialises the text copier with the classpath URI of /clipboard/copier.swf and the
      // allowRegularUiUpdate flag, written as the literal true or false.
      __context__.append("charisma.smartui.TextCopier.init(\"");
      __context__.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
      __context__.append("\", false, ");
      __context__.append(Boolean.toString(((Boolean)__context__.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))));
      __context__.append(");");
      __context__.appendNewLine();

      __context__.appendIndent();
      // Gives the client issue list a toolbar built on the topToolbar widget of the "tb" child.
      __context__.append("issues.issuesList.setToolbar(new charisma.smartui.Toolbar(cr.findGlobal(\"");
      __context__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(__context__.getCurrentTemplateComponent(), "tb"), "topToolbar"))));
      __context__.append("\", [])));");
      __context__.appendNewLine();

      __context__.appendIndent();
      // Tracks attribute clicks for analytics only when evt.originalEvent is set. In jQuery that
      // means a real browser event, not one fired with trigger.
      __context__.append("$(\".issues-wrapper .attribute\").on('click', function (evt) {");
      __context__.appendNewLine();

      __context__.increaseIndent();

      __context__.appendIndent();
      __context__.append("if (evt.originalEvent) {");
      __context__.appendNewLine();

      __context__.increaseIndent();

      __context__.appendIndent();
      __context__.append("analytics.trackEvent('issueList', 'mouseEdit');");
      __context__.appendNewLine();

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("}");
      __context__.appendNewLine();
      __context__.appendNewLine();

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("});");
      __context__.appendNewLine();

      __context__.endContentBlock();

      {
        // createdIssuesCount gives the "bb" child, a BottomToolbar_HtmlTemplateComponent, the size
        // of the created list, for example 1 right after newIssueCreated.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssuesCount", QueryOperations.getSize(createdIssues));

        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bb";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("bb");

        TemplateComponent currentTemplateComponent1 = __context__.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, __context__);
      }

    } else
    if ((((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null) && !(Sequence.fromIterable(((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getParseErrors()).isEmpty())) {
      // Parse-error branch: no results, filter data present and at least one parse error. Each
      // error message is HTML-escaped into a list item under a localized title.
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("parseError"));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[]{__context__.getCurrentTemplateComponent().getFullLabeledInputName("parseError")})));
      __context__.append("\"");
      __context__.append(" class=\"nothing error\"");
      __context__.append(">");
      __context__.appendNewLine();

      __context__.increaseIndent();

      __context__.appendIndent();
      __context__.append("<div class=\"nothing__title\">");
      ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.Oops_Something_wrong_with_your_search_request", __context__, new Object[0]);
      __context__.append("</div>");
      __context__.appendNewLine();

      __context__.appendIndent();
      __context__.append("<ul>");
      __context__.appendNewLine();

      __context__.increaseIndent();

      // getParseErrors reads the same errors the branch condition just checked. Each message is
      // resolved against the filter data's context.
      for (ParseError parseError : ((IssuesContent_HtmlTemplateComponent)__context__.getCurrentTemplateComponent()).getParseErrors()) {
        __context__.appendIndent();
        __context__.append("<li>");
        __context__.append(HtmlStringUtil.html(parseError.getMessage(((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getContext())));
        __context__.append("</li>");
        __context__.appendNewLine();
      }

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("</ul>");
      __context__.appendNewLine();

      // The extra message with the "findGlobal" anchor is written only when the filter data has a
      // folder.
      if (!(EntityOperations.equals(((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null))) {
        __context__.appendIndent();
        __context__.append("<div class=\"nothing__message\">");
        ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.Try_to_search_in_{global context}", __context__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("findGlobal"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("findGlobal")})));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.global_context_2", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
        __context__.append("</div>");
        __context__.appendNewLine();
      }

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();

    } else {
      // Empty branch: no results and no parse errors. It shows an icon and a localized "no issues"
      // title.
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("parseError"));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[]{__context__.getCurrentTemplateComponent().getFullLabeledInputName("parseError")})));
      __context__.append("\"");
      __context__.append(" class=\"nothing\"");
      __context__.append(">");
      __context__.appendNewLine();

      __context__.increaseIndent();

      __context__.appendIndent();
      __context__.append("<span class=\"nothing__icon\"></span>");
      __context__.appendNewLine();

      __context__.appendIndent();
      __context__.append("<span class=\"nothing__title\">");
      ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.No_issues_found", __context__, new Object[0]);
      __context__.append("</span>");
      __context__.appendNewLine();

      // When a folder is set, the message names it and offers the same "findGlobal" anchor as the
      // parse-error branch.
      if (!(EntityOperations.equals(((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null))) {
        __context__.appendIndent();
        __context__.append("<div class=\"nothing__message\">");
        __context__.appendNewLine();

        __context__.increaseIndent();

        __context__.appendIndent();
        ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.in_context_{name}_Try_to_search_in_{global context}", __context__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Writes the folder name in bold and HTML-escaped. IssueFolderImpl.getNullName() is
          // given as the fallback value for the name.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), "name", String.class, IssueFolderImpl.getNullName()))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("findGlobal"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("findGlobal")})));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean(("localizer"))).localizedMsgForTemplateContent("IssuesContent.global_context_1", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
        __context__.appendNewLine();

        __context__.decreaseIndent();

        __context__.appendIndent();
        __context__.append("</div>");
        __context__.appendNewLine();

      }

      __context__.decreaseIndent();

      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();

    }

    // Closes the outer div opened before the branch, whichever body was written.
    __context__.decreaseIndent();

    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();

  }

  /**
   * Builds the child tree for the results case without writing markup, using the same names and
   * parameters as renderTemplate. Here a detached child uses the one-argument constructor. No
   * children are built when hasResults is false.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext __context__) {
    if (((IssuesContent_HtmlTemplateComponent)__context__.getCurrentTemplateComponent()).hasResults()) {
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("hasNewIssues", !(QueryOperations.isEmpty(createdIssues)));
        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "tb";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TopToolbar_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, __context__);

      }
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssues", createdIssues);
        childTemplateParameters.put("issueListFocused", issueListFocused);
        childTemplateParameters.put("attachActions", ((TemplateComponent)__context__.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)__context__.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "il";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueList_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, __context__);

      }
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)__context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)__context__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssuesCount", QueryOperations.getSize(createdIssues));
        TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bb";
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, __context__);

      }
    }
  }

  /**
   * Queues a refresh of this component and then the focus script, in that order, so both reach the
   * client in one response sequence.
   */
  public void refreshAndFocus() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    focus();
  }

  /**
   * Records a newly created issue and redraws as little as possible. For example, with one earlier
   * created issue, clear is true: the list is emptied and then holds only newIssue, and the pager
   * is updated before "il" is redrawn. With none, "il" is redrawn without a pager update.
   */
  public void newIssueCreated(final Entity newIssue) {
    boolean clear = !(QueryOperations.isEmpty(createdIssues));
    if (clear) {
      ListSequence.fromList(createdIssues).clear();
    }
    ListSequence.fromList(createdIssues).addElement(newIssue);

    // With no "il" child, for example after a no-results render, the whole component is refreshed.
    // The new entry makes hasResults true, so the results branch is rendered.
    if (((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il")) == null) {
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } else {
      IssueList_HtmlTemplateComponent il = ((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il"));

      if (clear) {
        ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
      }
      // Lazy refresh is marked impossible exactly when the list was cleared, that is, when an
      // earlier created issue is being replaced.
      IssueList_HtmlTemplateComponent.set$LazyRefreshImpossible(il, clear);
      Widget.addCommandResponseSafe(il, HtmlTemplate.refresh(il));
    }
  }

  /**
   * Returns the filter data's parse errors as a sequence; the identity select neither filters nor
   * maps them. Assumes filter data is present.
   */
  public Iterable<ParseError> getParseErrors() {
    return Sequence.fromIterable(((FilterData)getTemplateParameters().get("filterData")).getParseErrors()).select(new ISelector<ParseError, ParseError>() {
      public ParseError select(final ParseError it) {
        return it;
      }
    });
  }

  /**
   * Shared by the hierarchy, page-size and detail-level handlers to update the pager after the
   * request changes.
   */
  private void updatePager() {
    ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
  }

  /**
   * Sends the client an eval response that calls issues.focusIssue() after a 22 ms timeout.
   * refreshAndFocus adds it after the refresh command.
   */
  private void focus() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext bc) {
        bc.appendIndent();
        bc.appendIndent();
        bc.append("window.setTimeout(function () {");
        bc.appendNewLine();

        bc.increaseIndent();

        bc.appendIndent();
        bc.append("issues.focusIssue();");
        bc.appendNewLine();

        bc.decreaseIndent();

        bc.appendIndent();
        bc.append("}, 22);");
        bc.appendNewLine();
        bc.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Drops the folder restriction. It clears filterFolder on the current user's profile, then
   * redirects to the SpecialFolders URL for no folder, keeping the current input query. The same
   * null emptyFolder both clears the link and builds the URL.
   */
  private void searchInEverything() {
    Entity emptyFolder = null;

    // reset filterFolder
    DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder", emptyFolder);

    // redirect
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, SpecialFolders.getUrl(emptyFolder, ((FilterData)getTemplateParameters().get("filterData")).getFilter().getInputQuery())));
  }

  /**
   * Called from the client through methodCall_toggleEditMode; it does nothing when there is no
   * "il" child, for example after a no-results render.
   */
  public void toggleEditMode(final Entity issue) {
    toggleIssueEditModeIfPresent((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il"), issue);
  }

  private static void toggleIssueEditModeIfPresent(IssueList_HtmlTemplateComponent issueList, Entity issue) {
    if (null != issueList) {
      issueList.toggleIssueEditMode(issue);
    }
  }

  /**
   * Sets the given detail level and leaves hierarchy mode, the reverse of the showHierarchy
   * handler, which forces SUMMARY. The session is flushed before the pager is touched. With
   * shouldForceRefresh true, the pager is updated both before and after "il" is told lazy refresh
   * is impossible. With false, only the later update runs and lazy refresh stays allowed.
   */
  private void changeDetailLevel(final Entity level, boolean shouldForceRefresh) {
    IssueRequestDataHolder.get().getSearchRequest().setDetailLevel(level);
    IssueRequestDataHolder.get().setHierarchyMode(false);
    DnqUtils.getCurrentTransientSession().flush();
    if (shouldForceRefresh) {
      ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
    }
    IssueList_HtmlTemplateComponent.set$LazyRefreshImpossible(((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il")), shouldForceRefresh);
    updatePager();
    refreshAndFocus();
  }

  /**
   * True when at least one created issue exists or the pager's issues DTO is not empty. It decides
   * which body renderTemplate writes and whether doBuildComponentTree builds any children.
   */
  public boolean hasResults() {
    return (!(QueryOperations.isEmpty(createdIssues))) || ((PagerInfo)getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty();
  }

  /**
   * Flips selectAll on each client call: false to true on the first call, back to false on the
   * next. It shows or hides the "sai" child of "il", a SelectAllIssues_HtmlTemplateComponent,
   * passing the on-page count, for example 25. Without an "il" child, only the flag changes.
   */
  public void onSelectAll(int issuesOnPageCount) {
    selectAll = !(selectAll);
    if (((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il")) != null) {
      ((SelectAllIssues_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("il"))).get("sai")).setVisible(selectAll, issuesOnPageCount);
    }
  }

  /**
   * Static accessor that returns the created list, or null for a null instance.
   */
  public static List<Entity> get$CreatedIssues(IssuesContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.createdIssues;
    }
    return null;
  }

  /**
   * Static setter that stores and returns the value; for a null instance it stores nothing and
   * returns null instead of the value.
   */
  public static List<Entity> set$CreatedIssues(IssuesContent_HtmlTemplateComponent instance, List<Entity> value) {
    if (instance != null) {
      instance.createdIssues = value;
      return value;
    }
    return null;
  }
}
