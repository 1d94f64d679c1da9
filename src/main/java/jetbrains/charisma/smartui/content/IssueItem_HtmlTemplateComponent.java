/*
 * Renders one issue as a container div whose CSS classes come from its template parameters, and
 * places a nested ViewIssue child inside it that gets most of those parameters. onEnter fills
 * default false values for the boolean parameters and registers a listener on the issue entity.
 * onDestroy removes that listener, so the two calls come as a pair. Click and method-call events
 * change the expansion flags and then go through refreshIssue or redrawIssue. redrawIssue copies
 * the expanded state into the child, queues a refresh of this component, and queues a script that
 * tells the client the issue was redrawn.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueItem_HtmlTemplateComponent extends TemplateComponent {

  protected static Log log = LogFactory.getLog(IssueItem_HtmlTemplateComponent.class);

  /**
   * Created in onEnter from the request window id and the current user, registered against the
   * issue entity, and removed again in onDestroy.
   */
  private IEntityListener listener;

  private boolean hasError;
  /**
   * Set only by redrawIssue; rendering reads it to decide whether the container gets the
   * issue-selected class.
   */
  private boolean focused;
  /**
   * Copied from the per-request data holder by the before-render hook; it selects the one-line
   * class and is passed on to the child as summaryMode.
   */
  private boolean summaryMode;

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name IssueItem, with no action controller and no parent component.
   */
  public IssueItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItem", templateParameters);
  }

  public IssueItem_HtmlTemplateComponent() {
    super(null, null, "IssueItem");
  }

  /**
   * Registers two click handlers that both call toggleComments, a before-render hook, and a
   * method-call handler that expands or collapses the issue.
   */
  protected void initEventHandlers() {
    // The widget is found by walking a chain of child ref names down from this component, so the
    // chain has to match how the child templates nest their components.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(
        FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "t"), "ct").getWidget(
        "toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(
        FakeTemplateComponent.getChild(this, "vi"), "cs"), "ac").getWidget("closeCommentsLink").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    // Runs before each render, so summaryMode reflects the current request rather than the value
    // left from an earlier one.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        IssueItem_HtmlTemplateComponent.this.summaryMode = dto.isSummaryMode();
      }
    };
    // The client sends methodCall_toggleExpandIssue with a __param__marked boolean, which becomes
    // the new mark value before the description flips.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExpandIssue")) {
      public void handle() {
        IssueItem_HtmlTemplateComponent.this.toggleExpandIssue((Boolean) ControllerOperations.getEventParameter("__param__marked", Boolean.class));
      }
    });
  }

  /**
   * Rendering and the toggle methods cast these parameters to Boolean and unbox them, and unboxing
   * a null throws, so every flag gets a false default here when the caller left it unset.
   */
  @Override
  protected void onEnter() {
    /* force default parameter values: BEGIN */
    if (getTemplateParameters().get("descriptionExpanded") == null)
      getTemplateParameters().put("descriptionExpanded", false);
    if (getTemplateParameters().get("commentsExpanded") == null)
      getTemplateParameters().put("commentsExpanded", false);
    if (getTemplateParameters().get("historyExpanded") == null)
      getTemplateParameters().put("historyExpanded", false);
    if (getTemplateParameters().get("mark") == null)
      getTemplateParameters().put("mark", false);
    if (getTemplateParameters().get("draggable") == null)
      getTemplateParameters().put("draggable", false);
    if (getTemplateParameters().get("ponaehal") == null)
      getTemplateParameters().put("ponaehal", false);
    if (getTemplateParameters().get("allowRegularUiUpdate") == null)
      getTemplateParameters().put("allowRegularUiUpdate", false);
    /* force default parameter values: END */
    if (IssueRequestDataHolder.get().isSummaryMode()) {
      // In summary mode comments are forced closed, even when the caller passed true.
      getTemplateParameters().put("commentsExpanded", false);
    }
    // A new listener is built on each entry from this component, the request window id and the
    // current user, and is then attached to the issue entity held in the parameters.
    listener = new IssueItemListener(this, WindowManager.getWindowManager().getRequestWindowId(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    EventsMultiplexerLegacy.getInstance().addListener((Entity) getTemplateParameters().get("issue"), listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      EventsMultiplexerLegacy.removeListenerSafe((Entity) getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> _templateParameters, TBuilderContext builderContext) {
    // The element id comes from the labeled input name of issueContainer; it is stored as the
    // refresh element and also decides whether the component renders hidden.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")
    });
    setRefreshElementId(elementId);
    // When tryRenderHidden handles the component, neither the div nor the child is written.
    if (tryRenderHidden(_templateParameters, builderContext, elementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(
        builderContext.checkId("id", new Object[]{
            builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")
        })
    ));
    builderContext.append("\"");
    // The title holds a localized notice only when ponaehal is true and is empty otherwise; either
    // way the value is HTML-escaped.
    builderContext.append(
        " title=\"" +
            HtmlStringUtil.html(
                ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal")).booleanValue() ?
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem.This_issue_does_not_match_a_search_criteria", new Object[]{
                    builderContext
                }) :
                "") + "\""
    );
    // The class list is built from optional tokens separated by spaces. For example, summary mode
    // on a resolved issue with mark true gives issueContainer, issueContainer_oneline, sort-item,
    // resolved, the level style and marked, with blank gaps left where tokens are absent.
    builderContext.append(" class=\"issueContainer ");
    if (summaryMode)
      builderContext.append("issueContainer_oneline");
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal")) {
      builderContext.append("issue-unrelated");
    }
    builderContext.append(" sort-item ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append("issue-expanded");
    }
    builderContext.append(" ");
    // Whether the issue is resolved is decided by the persistent Issue class instance for the
    // entity.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append(" ");
    if (focused) {
      builderContext.append("issue-selected");
    }
    builderContext.append(" ");
    // The issueLevel parameter is cast to Integer and turned into a level style token by
    // HierarchyUtil.
    builderContext.append(HierarchyUtil.getLevelStyle((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")) {
      builderContext.append("marked");
    }
    builderContext.append("\"");
    builderContext.append(" iid=\"");
    // iid holds the issue entity converted to a string by the type converter; redrawIssue sends
    // the same string to the client's issueRedrawn call.
    builderContext.append(HtmlStringUtil.html(
        ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(
            (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")
        )
    ));
    builderContext.append("\"");
    builderContext.append(">");
    {
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        {
          // nested ViewIssue component
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          // Child parameters are copied from this component's parameters, and the attachActions
          // parameter is passed under the name attachmentActions.
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
          childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
          childTemplateParameters.put("draggable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable"));
          // The child takes summaryMode from the field set before rendering, not from the
          // parameter map.
          childTemplateParameters.put("summaryMode", summaryMode);
          childTemplateParameters.put("attachmentActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
          childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "vi";
            // A child kept from the previous build is reused and only gets the new parameters, so
            // its own state survives a rerender.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // When there is no current component, the child is built without a controller or a
            // parent.
            childTemplateComponent = new ViewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("vi");

          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            // Registering the child under its template name vi lets redrawIssue and refreshIssue
            // find it later.
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }

      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child with the same parameters as renderTemplate but writes no markup, so any
   * parameter added in one method has to be added in the other as well.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> _templateParameters, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("draggable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable"));
      childTemplateParameters.put("summaryMode", summaryMode);
      childTemplateParameters.put("attachmentActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // In this path a detached child is built with the map-only constructor.
        childTemplateComponent = new ViewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    }
  }

  /**
   * Example: with descriptionExpanded true and mark false, it stores mark false, then collapses
   * the description and comments and refreshes with focus.
   */
  private void toggleExpandIssue(boolean mark) {
    getTemplateParameters().put("mark", mark);
    if ((Boolean) getTemplateParameters().get("descriptionExpanded")) {
      collapseDescription();
    } else {
      expandDescription();
    }
  }

  private void expandDescription() {
    getTemplateParameters().put("descriptionExpanded", true);
    refreshIssue(false, true);
  }

  /**
   * Comments are closed together with the description.
   */
  private void collapseDescription() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    refreshIssue(false, true);
  }

  public void toggleComments() {
    // Flips the stored flag; onEnter's default keeps the value non-null before it is unboxed.
    getTemplateParameters().put("commentsExpanded", !(Boolean) getTemplateParameters().get("commentsExpanded"));
    refreshIssue(false, true);
  }

  /**
   * When outlineLastAttachment is true and the description is expanded, it flags the last
   * attachment in the nested panel for outlining. It then redraws and passes the issue to the
   * issueRefreshed callback, which has to be present in the parameters.
   */
  public void refreshIssue(boolean outlineLastAttachment, final boolean focus) {
    if (outlineLastAttachment && (Boolean) getTemplateParameters().get("descriptionExpanded")) {
      // Walks from this component's vi child to that child's atchs child.
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
          (ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")
      ).get("atchs"), true);
    }
    // The redraw is queued before the callback runs, so the callback sees focused already updated.
    redrawIssue(focus);
    ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("issueRefreshed")).invoke((Entity) getTemplateParameters().get("issue"));
  }

  /**
   * focus is unboxed by booleanValue when the script is built, so a null value throws.
   */
  void redrawIssue(final Boolean focus) {
    if (log.isDebugEnabled()) {
      log.debug("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue")) + "] Redraw. Focus: " + focus);
    }
    // Clears the user objects held in the shared filter data before the rerender.
    if ((FilterData) getTemplateParameters().get("filterData") != null) {
      ((FilterData) getTemplateParameters().get("filterData")).clearUserObjects();
    }
    // The child holds its own copy of descriptionExpanded, so the current value is pushed into it
    // before the refresh is queued.
    if ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi") != null) {
      ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")).getTemplateParameters().put("descriptionExpanded", (Boolean) getTemplateParameters().get("descriptionExpanded"));
    }
    // Set before the refresh is queued, so the next render adds or drops issue-selected to match.
    focused = focus;
    // Two responses are queued in order: a refresh of this component, then a script for the client
    // to evaluate.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          // editMode is written as false, so the guarded show call short-circuits, and false is
          // also passed on to issueRedrawn.
          builderContext.append("var editMode = false;");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("editMode && $(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
          builderContext.append("\", [])).children().show();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The client receives the issue's converter string and the focus flag, and the result is
          // kept in item.
          builderContext.append("var item = commonController.issueRedrawn(\"");
          builderContext.append(JsStringUtil.stringLiteral(
              ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
          builderContext.append("\", ");
          builderContext.append(Boolean.toString(focus.booleanValue()));
          builderContext.append(", editMode);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }
    }, false, this)));
  }

  /**
   * Closes the description, comments and history and redraws without focus; unlike refreshIssue,
   * it does not call issueRefreshed.
   */
  public void closeIssue() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    getTemplateParameters().put("historyExpanded", false);
    redrawIssue(false);
  }

  /**
   * With an exception, it queues a script that prepends a localized not-saved notice built from
   * the exception message to the container. With null, it queues a script that removes child
   * elements of the issue-is-not-saved class.
   */
  private void setIssueSavedState(final FieldRequiredException fre) {
    if (fre != null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("var mainDiv = $(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (mainDiv.children(\".\" + \"issue-is-not-saved\").empty()) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("mainDiv.prepend(\"");
              // the markup below is captured and emitted as an escaped JS string literal
              builderContext.saveBuffer();
              {
                builderContext.append("<div");
                builderContext.append(" class=\"issue-is-not-saved\"");
                builderContext.append(">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueItem_TemplateController.Issue_is_not_saved_{message}", builderContext, new Object[]{
                    fre.getMessage()
                });
                builderContext.append("</div>");
              }
              builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
              builderContext.append("\");");
            }
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("var mainDiv = $(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("mainDiv.children(\".\" + \"issue-is-not-saved\").remove();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }
      }, false, this)));
    }
  }

  /**
   * Returns a callback that refreshes the issue with focus and without outlining an attachment.
   */
  private _FunctionTypes._void_P0_E0 projectChange() {
    return new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.refreshIssue(false, true);
      }
    };
  }

  /**
   * Returns a callback that queues a script toggling toolbar_left-pos on every element of the page
   * with the issues-toolbar class.
   */
  private _FunctionTypes._void_P0_E0 onFlipProperties() {
    return new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              builderContext.append("$(\".issues-toolbar\").toggleClass(\"toolbar_left-pos\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }

          }
        }, false, IssueItem_HtmlTemplateComponent.this)));
      }
    };
  }
}
