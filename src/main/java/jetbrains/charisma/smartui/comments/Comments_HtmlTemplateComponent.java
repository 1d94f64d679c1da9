/*
 * Renders an issue's comments as HTML plus a client script. Before each render it fetches a tail
 * of the comments, and the window grows when the user asks for more. The before-render handler
 * fills currentShownComments, haveMoreToLoad and numberOfShownComments from maxCommentsToShow.
 * renderTemplate and doBuildComponentTree then read those fields to create one Comment child per
 * shown comment and, when permitted, one AddComment child named "ac". onEnter must run before the
 * first render because it sets the portion sizes, the first window and the issue listener that
 * onDestroy removes. The draft-visibility callback handed to each comment reaches back into the
 * "ac" subtree to update and refresh its settings component.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "Comments" template. Its fields are instance state, so a window
 * enlarged by "load more" stays enlarged for later re-renders of the same instance.
 */
public class Comments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Window increment used when the "scrollable" parameter is true. It is assigned 3 in onEnter and
   * is zero until then.
   */
  private int SHOWN_COMMENTS_PORTION_ON_ISSUE_LIST;
  /**
   * Window increment used when "scrollable" is false. It is assigned 100 in onEnter.
   */
  private int SHOWN_COMMENTS_PORTION_ON_FSI;
  /**
   * True when the last fetch returned more comments than maxCommentsToShow. renderTemplate then
   * emits either a "see all" link or a "load more" message.
   */
  private boolean haveMoreToLoad;
  /**
   * Size of currentShownComments after the extra probe element is dropped. Both renderTemplate and
   * doBuildComponentTree treat zero as "no comments", and the loadMore handler grows the window
   * from this value.
   */
  private int numberOfShownComments;
  /**
   * Upper bound on comments kept for display. It starts at one portion in onEnter and grows by one
   * portion per "load more" click; the fetch asks for one more than this.
   */
  private int maxCommentsToShow;
  /**
   * Comments paired with their related events, as produced by the before-render handler. Rendering
   * iterates it and refreshCommentsWithAttachment searches it, so both see the same window.
   */
  private List<CommentWithEvent> currentShownComments;
  /**
   * Kept in a field so that onDestroy unregisters the same instance that onEnter registered on the
   * issue.
   */
  private IEntityListener listener;

  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a root component for the "Comments" template with no action controller and no parent.
   */
  public Comments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comments", templateParameters);
  }

  public Comments_HtmlTemplateComponent() {
    super(null, null, "Comments");
  }

  /**
   * Wires two handlers that share the window fields. The before-render fetch derives what to show,
   * and the "loadMore" click widens the window and triggers a refresh that runs the fetch again.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Asks for one comment more than the window allows, so the size of the result alone shows
        // whether older comments exist.
        currentShownComments = WithRelatedEvents.getCommentsWithEventsTail(((Entity) getTemplateParameters().get("issue")), maxCommentsToShow + 1);

        // identify if we have more and remove what was only to check this
        haveMoreToLoad = maxCommentsToShow < ListSequence.fromList(currentShownComments).count();
        // Example: with a window of 3 and 5 comments available, 4 come back; 3 < 4 sets the flag
        // and index 0 is dropped, leaving the last 3. With only 2 available, 2 come back, the flag
        // stays false and nothing is removed.
        if (haveMoreToLoad) {
          ListSequence.fromList(currentShownComments).removeElementAt(0);
        }
        // Recorded after the trim, so it never exceeds maxCommentsToShow.
        numberOfShownComments = ListSequence.fromList(currentShownComments).count();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("loadMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Grows the window from the count actually shown, not from the old maximum. Example:
        // non-scrollable with 100 shown gives 200, and the next fetch asks for 201. The cast
        // unboxes "scrollable", so that parameter must be non-null here.
        maxCommentsToShow = numberOfShownComments + (((boolean) (Boolean) getTemplateParameters().get("scrollable")) ? SHOWN_COMMENTS_PORTION_ON_ISSUE_LIST : SHOWN_COMMENTS_PORTION_ON_FSI);
        // Refreshes this whole component, which runs beforeRenderHandler again with the new
        // maxCommentsToShow before the HTML is rebuilt.
        Widget.addCommandResponseSafe(Comments_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comments_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Defaults the three view flags to false, because rendering unboxes them and a missing value
   * would otherwise be null. "scrollable" gets no default, so callers must supply it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    if (getTemplateParameters().get("listView") == null) {
      getTemplateParameters().put("listView", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }

    this.SHOWN_COMMENTS_PORTION_ON_ISSUE_LIST = 3;
    this.SHOWN_COMMENTS_PORTION_ON_FSI = 100;

    // The listener is bound to the user who is current at entry time and to this component.
    this.listener = new CommentsIssueListener(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), this);
    // Registered against the "issue" template parameter. onDestroy reads that parameter again when
    // unregistering.
    EventsMultiplexerLegacy.getInstance().addListener(((Entity) getTemplateParameters().get("issue")), listener);

    // Starting window: 3 when scrollable, 100 otherwise. The before-render handler then fetches 4
    // or 101.
    this.maxCommentsToShow = ((boolean) (Boolean) getTemplateParameters().get("scrollable")) ? SHOWN_COMMENTS_PORTION_ON_ISSUE_LIST : SHOWN_COMMENTS_PORTION_ON_FSI;

  }

  protected void onDestroy() {
    // The try/finally makes super.onDestroy run even if unregistering the listener throws.
    try {
      EventsMultiplexerLegacy.removeListenerSafe((Entity) getTemplateParameters().get("issue"), this.listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the outer div, one Comment child per shown comment, a more-comments message, an
   * optional AddComment child and a script block. It relies on the fields that beforeRenderHandler
   * filled for this pass.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id depends on the issue, so each issue's comment block gets its own id.
    // Recording it as the refresh element lets HtmlTemplate.refresh replace exactly this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueCommentsDiv"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, nothing else is written, including the child
    // components.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueCommentsDiv"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue's string form, HTML-escaped. The script block passes the same converted
    // string to cr.findGlobal when locating this div.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueCommentsDiv"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    // The class list always starts with issue-comments. The print and list flags only append
    // modifiers, leaving stray spaces when they are false.
    builderContext.append(" class=\"issue-comments ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) {
      builderContext.append("print__comments");
    }
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) {
      builderContext.append("issue-comments_listview");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no comments the comment-list div is not emitted, which is why the script checks
    // cr.findGlobal for commentContent before using it.
    if (numberOfShownComments > 0) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"comment-list\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The list is taken from the field once, so the loop uses the window computed before
      // rendering.
      final List<CommentWithEvent> __currentRefList1 = currentShownComments;
      CommentWithEvent consolidatedContent;
      for (Iterator<CommentWithEvent> it1 = ListSequence.fromList(__currentRefList1).iterator(); it1.hasNext(); ) {
        consolidatedContent = it1.next();
        // In normal view every comment is rendered, deleted ones included, and each child receives
        // the draft-visibility callback. In print view deleted comments are skipped and no
        // callback is passed.
        if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
          Map<String, Object> __childTemplateParameters3 = TemplateComponent.newParamsMap();
          __childTemplateParameters3.put("consolidatedContent", consolidatedContent);
          __childTemplateParameters3.put("editMode", false);
          // Attachment callbacks are forwarded from this component's parameters as given, so they
          // are null when the caller did not supply them.
          __childTemplateParameters3.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
          __childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          __childTemplateParameters3.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
          __childTemplateParameters3.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
          // Each call builds a new callback object. The callback looks up the "ac" subtree only
          // when invoked, not now.
          __childTemplateParameters3.put("refershCommentDraftVisibility", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refershCommentDraftVisibility());
          __childTemplateParameters3.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent __parentComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent __childComponent2;
          if (__parentComponent2 != null) {
            // The child name is derived from the comment entity, so the same comment maps to the
            // same name on each render. getOldChildTemplateComponent can then reuse that child
            // with fresh parameters instead of creating a new one.
            String __templateName3 = ParameterUtil.getParameterString("c", consolidatedContent.comment());
            __childComponent2 = builderContext.getOldChildTemplateComponent(__templateName3);
            if (__childComponent2 == null) {
              __childComponent2 = new Comment_HtmlTemplateComponent(__parentComponent2, __templateName3, __childTemplateParameters3);
            } else {
              __childComponent2.setTemplateParameters(__childTemplateParameters3);
            }
          } else {
            __childComponent2 = new Comment_HtmlTemplateComponent(null, null, null, __childTemplateParameters3);
          }
          __childComponent2.setRefName("c");
          // The comment entity is the call parameter, matching the entity used to build the
          // child's name.
          __childComponent2.setCallParam(consolidatedContent.comment());
          TemplateComponent __currentComponent2 = builderContext.getCurrentTemplateComponent();
          if (__currentComponent2 != null) {
            // Registering under the template name is what lets refreshCommentsWithAttachment find
            // this child later by the same "c" key.
            __currentComponent2.addChildTemplateComponent(__childComponent2.getTemplateName(), __childComponent2);
          }
          // Writes the child's HTML inline into the same builder, inside the comment-list div.
          TemplateComponent.buildTemplateComponent(__childComponent2, builderContext);
        } else {
          // A comment with no "deleted" value reads as false and is therefore printed.
          if (!((boolean) PrimitiveAssociationSemantics.get(consolidatedContent.comment(), "deleted", Boolean.class, false))) {
            Map<String, Object> __childTemplateParameters4 = TemplateComponent.newParamsMap();
            __childTemplateParameters4.put("consolidatedContent", consolidatedContent);
            __childTemplateParameters4.put("editMode", false);
            __childTemplateParameters4.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
            __childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            __childTemplateParameters4.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
            __childTemplateParameters4.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
            __childTemplateParameters4.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            TemplateComponent __parentComponent3 = builderContext.getCurrentTemplateComponent();
            TemplateComponent __childComponent3;
            if (__parentComponent3 != null) {
              String __templateName4 = ParameterUtil.getParameterString("c", consolidatedContent.comment());
              __childComponent3 = builderContext.getOldChildTemplateComponent(__templateName4);
              if (__childComponent3 == null) {
                __childComponent3 = new Comment_HtmlTemplateComponent(__parentComponent3, __templateName4, __childTemplateParameters4);
              } else {
                __childComponent3.setTemplateParameters(__childTemplateParameters4);
              }
            } else {
              __childComponent3 = new Comment_HtmlTemplateComponent(null, null, null, __childTemplateParameters4);
            }
            __childComponent3.setRefName("c");
            __childComponent3.setCallParam(consolidatedContent.comment());
            TemplateComponent __currentComponent3 = builderContext.getCurrentTemplateComponent();
            if (__currentComponent3 != null) {
              __currentComponent3.addChildTemplateComponent(__childComponent3.getTemplateName(), __childComponent3);
            }
            TemplateComponent.buildTemplateComponent(__childComponent3, builderContext);
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Shown only when the fetch returned more comments than the window allowed.
      if (haveMoreToLoad) {
        // Scrollable views link to the issue's own page to see all comments instead of loading
        // more in place.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"comments-msg\"");
          builderContext.append(" href=\"");
          // The issue URL is HTML-escaped because it lands inside an attribute value.
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Comments.See_all_comments", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          // Non-scrollable views show the count and an inline "Load more" link. The shown count is
          // the localizer's first argument and the link-writing closure its second, so the message
          // template places the link.
          builderContext.appendIndent();
          builderContext.append("<div class=\"comments-msg\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Comments.Last_{0}_comments_are_shown_{1}", builderContext, new Object[]{numberOfShownComments, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              // The cn attribute binds this anchor to the "loadMore" widget whose click handler
              // initEventHandlers registered. The void href keeps the browser from navigating.
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loadMore"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loadMore"))));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Comments.Load_more", builderContext);
              builderContext.append("</a>");
            }
          }});
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    } else {
      // The empty-list message appears only for guests. Signed-in users get nothing from this
      // branch and only see the add-comment form if permitted.
      if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Comments.Issue_has_no_comments", builderContext);
      }
    }
    // AddComment is rendered outside print view, and only when the current user holds
    // CREATE_COMMENT in the issue's project. The draft-visibility callback given to comments
    // depends on this child existing.
    if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getProject(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      Map<String, Object> __childTemplateParameters5 = TemplateComponent.newParamsMap();
      __childTemplateParameters5.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      __childTemplateParameters5.put("scrollable", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      __childTemplateParameters5.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      // The "attachmentActions" parameter is passed on under the name "attachActionsTemplate".
      __childTemplateParameters5.put("attachActionsTemplate", (TemplateComponent) ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions"));
      __childTemplateParameters5.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      __childTemplateParameters5.put("listView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView"));
      TemplateComponent __parentComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childComponent4;
      if (__parentComponent4 != null) {
        // The fixed name "ac" means one form per list. refershCommentDraftVisibility looks the
        // form up under this name.
        String __templateName5 = "ac";
        __childComponent4 = builderContext.getOldChildTemplateComponent(__templateName5);
        if (__childComponent4 == null) {
          __childComponent4 = new AddComment_HtmlTemplateComponent(__parentComponent4, __templateName5, __childTemplateParameters5);
        } else {
          __childComponent4.setTemplateParameters(__childTemplateParameters5);
        }
      } else {
        __childComponent4 = new AddComment_HtmlTemplateComponent(null, null, null, __childTemplateParameters5);
      }
      // Unlike the comment children, no call parameter is set on the form.
      __childComponent4.setRefName("ac");
      TemplateComponent __currentComponent4 = builderContext.getCurrentTemplateComponent();
      if (__currentComponent4 != null) {
        __currentComponent4.addChildTemplateComponent(__childComponent4.getTemplateName(), __childComponent4);
      }
      TemplateComponent.buildTemplateComponent(__childComponent4, builderContext);
    }
    // The script is collected into the JavaScript content block and emitted only outside print
    // view.
    if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // Locates the outer div by its widget id together with the issue's string form, the same
      // value written into p0.
      builderContext.append("var commentsDiv = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueCommentsDiv"))));
      builderContext.append("\", [\"");
      builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"]);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Wraps the div in a client-side comment list that uses "comment-selected" for both hover
      // and selection. The scrollable flag is written as a literal true or false.
      builderContext.append("var commentsList = new charisma.smartui.CommentsList({contentDiv: commentsDiv, mouseOverItemClass: \"comment-selected\", selectedItemClass: \"comment-selected\", scrollable: ");
      builderContext.append(java.lang.Boolean.toString((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Hands the list to commonController. The script sent by refershCommentDraftVisibility later
      // reaches it through commonController.getCommentList().
      builderContext.append("commonController.commentsLoaded(commentsList);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The condition is decided in Java and emitted as a constant, so the browser sees if (true)
      // or if (false).
      builderContext.append("if (");
      builderContext.append(java.lang.Boolean.toString((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Guards the calls below, because the comment-list div exists only when there were comments
      // to render.
      builderContext.append("if (cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentContent"))));
      builderContext.append("\", [])) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Collapses long comment areas in the list and, on the next call, registers an expand
      // listener on the same element; both calls pass the same 500 argument.
      builderContext.append("charisma.smartui.CommentsList.toogleLongCommentAreaPresentation($(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentContent"))));
      builderContext.append("\", [])), 500);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ElementExpander.addExpandListener(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentContent"))));
      builderContext.append("\", []), 500);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Scrolls the comments block into view when its div was found.
      builderContext.append("if (commentsDiv) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var divElement = $(commentsDiv);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("divElement && divElement.scrollTo();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Restores the indent and closes the outer div opened at the start, after the script block.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same child components as renderTemplate without writing HTML. Its conditions, child
   * names and parameters mirror renderTemplate so that both produce children keyed alike.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same zero-count test as rendering, so an empty window creates no comment children.
    if (numberOfShownComments > 0) {
      final List<CommentWithEvent> __currentRefList1 = currentShownComments;
      CommentWithEvent consolidatedContent;
      for (Iterator<CommentWithEvent> it2 = ListSequence.fromList(__currentRefList1).iterator(); it2.hasNext(); ) {
        consolidatedContent = it2.next();
        // Same split as rendering: all comments plus the callback in normal view, and only
        // non-deleted comments in print view.
        if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
          Map<String, Object> __childTemplateParameters6 = TemplateComponent.newParamsMap();
          __childTemplateParameters6.put("consolidatedContent", consolidatedContent);
          __childTemplateParameters6.put("editMode", false);
          __childTemplateParameters6.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
          __childTemplateParameters6.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          __childTemplateParameters6.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
          __childTemplateParameters6.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
          __childTemplateParameters6.put("refershCommentDraftVisibility", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refershCommentDraftVisibility());
          __childTemplateParameters6.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent __parentComponent5 = builderContext.getCurrentTemplateComponent();
          TemplateComponent __childComponent5;
          // Reuse follows the rendering rule: an existing child with the same name gets the new
          // parameters, otherwise a new one is created.
          if (__parentComponent5 != null) {
            String __templateName6 = ParameterUtil.getParameterString("c", consolidatedContent.comment());
            __childComponent5 = builderContext.getOldChildTemplateComponent(__templateName6);
            if (__childComponent5 != null) {
              __childComponent5.setTemplateParameters(__childTemplateParameters6);
            } else {
              __childComponent5 = new Comment_HtmlTemplateComponent(__parentComponent5, __templateName6, __childTemplateParameters6);
            }
            // Registered with the parent directly, since here the parent and the current component
            // are the same object.
            __parentComponent5.addChildTemplateComponent(__childComponent5.getTemplateName(), __childComponent5);
          } else {
            // Without a parent it uses the one-argument constructor, unlike the four-argument call
            // in renderTemplate.
            __childComponent5 = new Comment_HtmlTemplateComponent(__childTemplateParameters6);
          }
          // Recurses into the child's own tree building instead of rendering it.
          TemplateComponent.buildComponentTree(__childComponent5, builderContext);
        } else {
          if (!((boolean) PrimitiveAssociationSemantics.get(consolidatedContent.comment(), "deleted", Boolean.class, false))) {
            Map<String, Object> __childTemplateParameters7 = TemplateComponent.newParamsMap();
            __childTemplateParameters7.put("consolidatedContent", consolidatedContent);
            __childTemplateParameters7.put("editMode", false);
            __childTemplateParameters7.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
            __childTemplateParameters7.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            __childTemplateParameters7.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
            __childTemplateParameters7.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
            __childTemplateParameters7.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            TemplateComponent __parentComponent6 = builderContext.getCurrentTemplateComponent();
            TemplateComponent __childComponent6;
            if (__parentComponent6 != null) {
              String __templateName7 = ParameterUtil.getParameterString("c", consolidatedContent.comment());
              __childComponent6 = builderContext.getOldChildTemplateComponent(__templateName7);
              if (__childComponent6 != null) {
                __childComponent6.setTemplateParameters(__childTemplateParameters7);
              } else {
                __childComponent6 = new Comment_HtmlTemplateComponent(__parentComponent6, __templateName7, __childTemplateParameters7);
              }
              __parentComponent6.addChildTemplateComponent(__childComponent6.getTemplateName(), __childComponent6);
            } else {
              __childComponent6 = new Comment_HtmlTemplateComponent(__childTemplateParameters7);
            }
            TemplateComponent.buildComponentTree(__childComponent6, builderContext);
          }
        }
      }
    }
    // Same print-view and permission test as rendering, so the "ac" child appears in the tree
    // under the same conditions as in the HTML.
    if (!((boolean) (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getProject(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      Map<String, Object> __childTemplateParameters8 = TemplateComponent.newParamsMap();
      __childTemplateParameters8.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      __childTemplateParameters8.put("scrollable", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      __childTemplateParameters8.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      __childTemplateParameters8.put("attachActionsTemplate", (TemplateComponent) ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions"));
      __childTemplateParameters8.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      __childTemplateParameters8.put("listView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView"));
      TemplateComponent __parentComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childComponent7;
      if (__parentComponent7 != null) {
        String __templateName8 = "ac";
        __childComponent7 = builderContext.getOldChildTemplateComponent(__templateName8);
        if (__childComponent7 != null) {
          __childComponent7.setTemplateParameters(__childTemplateParameters8);
        } else {
          __childComponent7 = new AddComment_HtmlTemplateComponent(__parentComponent7, __templateName8, __childTemplateParameters8);
        }
        __parentComponent7.addChildTemplateComponent(__childComponent7.getTemplateName(), __childComponent7);
      } else {
        __childComponent7 = new AddComment_HtmlTemplateComponent(__childTemplateParameters8);
      }
      TemplateComponent.buildComponentTree(__childComponent7, builderContext);
    }

  }

  /**
   * Refreshes the related-change part of each shown comment whose related events target the given
   * attachment. Comments outside currentShownComments are not considered.
   */
  public void refreshCommentsWithAttachment(final Entity attachment) {
    // comments having a related event that targets the given attachment
    final Iterable<CommentWithEvent> currentRefSet1 = ListSequence.fromList(currentShownComments).where(new IWhereFilter<CommentWithEvent>() {
      // Keeps a comment when any of its related events targets the attachment. A null event list
      // counts as no match.
      public boolean accept(CommentWithEvent commentAndEvents) {
        return commentAndEvents.relatedEvents() != null && ListSequence.fromList(commentAndEvents.relatedEvents()).any(new IWhereFilter<Event>() {
          public boolean accept(Event event) {
            // Compares entities with EntityOperations.equals rather than reference identity.
            return EntityOperations.equals(event.getTarget(), attachment);
          }
        });
      }
    });
    CommentWithEvent item;
    // Each matching comment is handled independently, and the filtered sequence is consumed once
    // here.
    for (Iterator<CommentWithEvent> it3 = Sequence.fromIterable(currentRefSet1).iterator(); it3.hasNext(); ) {
      item = it3.next();
      // Looks the child up with the same name scheme used when rendering. The result is null when
      // the comment was not rendered, such as a deleted comment in print view.
      Comment_HtmlTemplateComponent comment = ((Comment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("c", item.comment())));
      if (comment != null) {
        // Walks the child components "t", then "cc", then "ch", and queues a refresh of only that
        // CommentRelatedChange component rather than the whole comment. It assumes those three
        // children exist under the comment.
        Widget.addCommandResponseSafe((CommentRelatedChange_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommentContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommentText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(comment).get("t")).get("cc")).get("ch"), HtmlTemplate.refresh((CommentRelatedChange_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommentContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommentText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(comment).get("t")).get("cc")).get("ch")));
      }
    }
  }

  /**
   * Builds the callback given to each comment. Called with new groups and users, it compares them
   * by entity id with those held by the "ac" form's settings, and only on a difference updates,
   * refreshes and highlights them.
   */
  private _FunctionTypes._void_P2_E0<? super Iterable<Entity>, ? super Iterable<Entity>> refershCommentDraftVisibility() {
    return new _FunctionTypes._void_P2_E0<Iterable<Entity>, Iterable<Entity>>() {
      public void invoke(Iterable<Entity> groups, Iterable<Entity> users) {
        // Collects the ids of the new groups and users together, so groups and users are compared
        // as one set.
        HashSet<EntityId> updated = new HashSet<EntityId>();
        Iterable<Entity> both = QueryOperations.<Entity>concat(groups, users);
        for (Entity entity : Sequence.fromIterable(both)) {
          updated.add(entity.getId());
        }
        boolean hasDifference = false;
        // Removes each currently held entity from the new id set. A failed removal means the
        // current selection has an entity the new one lacks. This reads the "wrapper" parameter of
        // the "cs" child under "ac", so the form must have been rendered.
        for (Entity entity : Sequence.fromIterable(((CommentWrapper) ((CommentSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Comments_HtmlTemplateComponent.this).get("ac"))).get("cs")).getTemplateParameters().get("wrapper")).getGroupsAndUsers())) {
          if (!(updated.remove(entity.getId()))) {
            hasDifference = true;
          }
        }
        // Example: current {A, B} and new {A, C}: A is removed, B fails and sets the flag, and C
        // is left over, so an update follows. Current {A, B} against new {A, B} leaves no flag and
        // an empty set, so nothing happens.
        if (hasDifference || !(updated.isEmpty())) {
          ((CommentWrapper) ((CommentSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Comments_HtmlTemplateComponent.this).get("ac"))).get("cs")).getTemplateParameters().get("wrapper")).setGroupsAndUsers(both);
          // Stores the new selection first, then refreshes the settings component so its HTML
          // reflects the updated wrapper.
          Widget.addCommandResponseSafe(((CommentSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Comments_HtmlTemplateComponent.this).get("ac"))).get("cs")), HtmlTemplate.refresh(((CommentSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Comments_HtmlTemplateComponent.this).get("ac"))).get("cs"))));
          // Sends a script evaluation asking the client comment list to highlight the
          // draft-visibility element.
          Comments_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("commonController.getCommentList().highlightCommentDraftVisibility('id_' + \"");
              // Uses the widget id of the settings component's "permittedGroup" widget, escaped as
              // a JavaScript string literal and prefixed with "id_" in the emitted script.
              builderContext.append(JsStringUtil.stringLiteral(((CommentSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Comments_HtmlTemplateComponent.this).get("ac"))).get("cs")).getWidget(ParameterUtil.getParameterString("permittedGroup")).getWidgetId()));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();

            }
          }, false, Comments_HtmlTemplateComponent.this)));

        }
      }
    };

  }
}
