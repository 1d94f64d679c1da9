/*
 * Renders one issue comment as a row of HTML and handles the user actions on it: edit, restore,
 * delete and permanent delete. The comment comes from the "consolidatedContent" template
 * parameter, cast to CommentWithEvent, and is read again on every access rather than cached.
 * `renderTemplate` writes the row markup and builds four named child components: "ctrl" for
 * controls, "ca" for author and group, "t" for text and "cv" for visibility.
 * `doBuildComponentTree` builds the same children without writing output. `onEnter` sets parameter
 * defaults and subscribes to changes of the comment entity, and `onDestroy` must undo that
 * subscription; the action handlers reach the children by their names to refresh them.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Child components are looked up by the ref names set during rendering ("ctrl", "t", "cv"), so
 * those names must stay in step with the handlers and `refreshControls`, which cast and use them.
 */
public class Comment_HtmlTemplateComponent extends  jetbrains.mps.webr.runtime.templateComponent.TemplateComponent  {
  //declared fields
  private  IEntityListener<Entity> listener;
  /**
   * Reset to false in `onEnter` on each entry; `renderTemplate` writes it into the row's "exp"
   * attribute.
   */
  private boolean expanded;
  private boolean edit;
  private boolean userInGroup;

  /**
   * The constructors differ only in what they pass to the base class; those without an explicit
   * name use the template name "Comment", and those without a controller or parent pass null for
   * it.
   */
  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Builds a stand-alone component with no controller or parent, under the fixed template name
   * "Comment".
   */
  public Comment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comment", templateParameters);
  }
  public Comment_HtmlTemplateComponent() {
    super(null, null, "Comment");
  }
  //page actions
  protected void initEventHandlers() {
    // A click on the "editCommentLink" widget of the controls child asks the text child "t" to
    // switch between viewing and editing. The handler is paired with a check that the current user
    // may UPDATE the comment.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild((TemplateComponent) this, "ctrl").getWidget("editCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentText_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("t"))).toggleEdit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The comment is fetched fresh from the template parameters at call time, so the access
      // check uses whatever comment the component holds when the click arrives.
      public Boolean invoke() {
        return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment(), Operation.UPDATE);
      }
    }));
    // The restore link sits two levels down, in the "cc" child of the text child "t", so the event
    // path is resolved through both levels. The action restores the comment, redraws the text,
    // then queues a refresh of the controls so their links match the restored state.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild((TemplateComponent) this, "t"), "cc").getWidget("restoreCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment(), "IssueComment")).restore((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment());
        ((CommentText_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("t"))).update();
        Widget.addCommandResponseSafe(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl"))), HtmlTemplate.refresh(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl")))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Restoring is gated on DELETE access, the same operation that `delete()` checks, not on
      // UPDATE.
      public Boolean invoke() {
        return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment(), Operation.DELETE);
      }
    }));

    // Server-side method-call events by name; the handlers only forward to the private methods,
    // which run their own access checks.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        Comment_HtmlTemplateComponent.this.delete();
      }
    });

    // Permanent deletion has its own event path and its own access check (DELETE_NOT_OWN in
    // `deletePermanently`).
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_deletePermanently")) {
      public void handle() {
        Comment_HtmlTemplateComponent.this.deletePermanently();
      }
    });

  }
  /**
   * Runs before rendering. It fills in parameter defaults and registers the change listener, so
   * the cast and unboxing of "printView" later in rendering rely on this having happened.
   */
  protected void onEnter() {
    // "printView" and "allowRegularUiUpdate" are filled in only when absent, so a value passed by
    // the parent wins. `renderTemplate` unboxes "printView" directly, and a null there would fail.
    if (this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The current user is captured once, at entry. The listener below compares later updates
    // against this user, not against whoever is current when the event fires.
    final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    this.expanded = false;
    // Reacts only to updates of the comment. It queues a re-render of this component when another
    // user changed the comment's "text" or "deleted" property. For example, another user editing
    // the text triggers a refresh, while the current user's own edit, or another user changing a
    // different property, does not.
    listener = new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        // Updates made by the captured user are skipped, because their own actions already refresh
        // the affected children through the handlers.
        if (!(EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(current, "IssueComment")).getUpdatedBy(current), user))) {
          // `hasChanges` is asked of the old entity. Only these two properties count, so other
          // field changes do not cause a redraw.
          if (EntityOperations.hasChanges((TransientEntity) old, "text") || EntityOperations.hasChanges((TransientEntity) old, "deleted")) {
            Widget.addCommandResponseSafe(Comment_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comment_HtmlTemplateComponent.this));
          }

        }

      }
    };

    // Subscribes to the comment held now. `onDestroy` unsubscribes using the comment read at that
    // time, so "consolidatedContent" must still point to the same comment when the component is
    // destroyed.
    EventsMultiplexerLegacy.getInstance().addListener((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment(), listener);
  }
  /**
   * Listener removal sits in a try block so that `super.onDestroy()` still runs in the finally
   * clause if the removal throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexerLegacy.removeListenerSafe((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment(), listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes one outer div for the comment row, holding a controls div (ctrl, ca and the date span)
   * followed by the text child "t" and the visibility child "cv". Each child is reused from the
   * previous render when one with the same name exists, otherwise created, then registered and
   * built in place.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id combines this component's full name for "comment_content_row" with the
    // comment, so each comment row gets its own id. The same id is set as the refresh target,
    // which lets later partial refreshes replace exactly this div.
    final String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment()});
    this.setRefreshElementId(id);
    // When the hidden rendering path handles the component, nothing else is written, and the
    // refresh id set above is still in effect.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content_row"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The "p0" attribute holds the comment converted to a string by the type-convert manager and
    // HTML-escaped, so the client can refer to the comment.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment())));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment()})));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-row\"");
    builderContext.append(" exp=\"");
    // The "exp" attribute is "true" when `expanded` is set and an empty string otherwise.
    builderContext.append(HtmlStringUtil.html((((Comment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).expanded ? true : "")));
    builderContext.append("\"");
    builderContext.append(" _id=\"");
    // "_id" holds the raw entity id of the comment, escaped like the other attribute values.
    builderContext.append(HtmlStringUtil.html((((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment().getId()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"comment-controls\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The controls child receives "editMode" under the name "edit", together with printView, the
      // comment, the issue and the draft-visibility callback passed through unchanged from this
      // component's parameters.
      childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
      childTemplateParameters.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());

      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("refershCommentDraftVisibility", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refershCommentDraftVisibility"));
      // With no current component there is nothing to attach to, so the child is built detached
      // with null controller, parent and name.
      if (currentTemplateComponent != null) {
        String childTemplateName = "ctrl";
        // Reusing the previous child of the same name keeps its state across re-renders; only its
        // parameters are replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentControls_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentControls_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
    }
    // The ref name is what `getChildrenTemplateComponents(...).get("ctrl")` looks up in the
    // handlers, so renaming it here breaks those lookups.
    childTemplateComponent.setRefName("ctrl");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its own markup into the same builder context at this point, inside the
    // comment-controls div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The author-and-group child needs only the comment.
      childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      if (currentTemplateComponent != null) {
        String childTemplateName1 = "ca";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new CommentAuthorAndGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new CommentAuthorAndGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
    }
    childTemplateComponent1.setRefName("ca");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The date span closes the controls div. The class attribute always ends with a space after
    // "comment-date", and print view appends the print-specific class.
    builderContext.appendIndent();
    builderContext.append("<span class=\"comment-date ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) {
      builderContext.append("print__comments_date");
    }
    builderContext.append("\">");
    // The "created" timestamp is converted to the current user's profile time zone and printed
    // twice, with the "humanDate" and then the "humanTime" formatter in the localizer's locale.
    // The two results are joined by one space and escaped.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment(), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()) + " " + DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment(), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    TemplateComponent childTemplateComponent2;
    Map<String, Object> childTemplateParameters2;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateParameters2 = TemplateComponent.newParamsMap();
      // The text child is editable only when "editMode" is true and "printView" is false. For
      // example, editMode=true with printView=true gives edit=false. "editMode" is unboxed here,
      // so it must be present.
      childTemplateParameters2.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode") && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
      childTemplateParameters2.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      childTemplateParameters2.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters2.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      // "change" passes the events that `CommentWithEvent` bundles with the comment, letting the
      // text child show them alongside the comment.
      childTemplateParameters2.put("change", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).relatedEvents());
      // "toggleEditMode" is a fresh callback from `refreshControls`, so the text child can tell
      // this component when edit mode changes and the sibling controls can be redrawn.
      childTemplateParameters2.put("toggleEditMode", ((Comment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshControls());
      childTemplateParameters2.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      if (currentTemplateComponent != null) {
        String childTemplateName2 = "t";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName2, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new CommentText_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
    }
    childTemplateComponent2.setRefName("t");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The text child is built after the controls div is closed, so its markup sits directly in the
    // row div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

    TemplateComponent childTemplateComponent3;
    Map<String, Object> childTemplateParameters3;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The visibility child, like "ca", receives only the comment.
      childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());

      if (currentTemplateComponent != null) {
        String childTemplateName3 = "cv";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new CommentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName3, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new CommentVisibility_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
    }
    childTemplateComponent3.setRefName("cv");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);

    // Closes the outer row div opened at the top, matching the first `increaseIndent`.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children as `renderTemplate`, with the same names and parameters, but
   * without writing markup. The two methods must be kept in step, or the tree and the rendered
   * HTML will disagree about which children exist and what they were given.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
      childTemplateParameters.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("refershCommentDraftVisibility", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refershCommentDraftVisibility"));
      if (currentTemplateComponent != null) {
        String childTemplateName = "ctrl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Unlike `renderTemplate`, the reused or new child is attached to the current component
        // here, inside the null check, and no ref name is set.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentControls_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is built with the parameters-only constructor, so
        // it takes the default template name of its class.
        childTemplateComponent = new CommentControls_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    // Recurses into the child so that its own children are built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      if (currentTemplateComponent != null) {
        String childTemplateName1 = "ca";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new CommentAuthorAndGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new CommentAuthorAndGroup_HtmlTemplateComponent(childTemplateParameters1);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    TemplateComponent childTemplateComponent2;
    Map<String, Object> childTemplateParameters2;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateParameters2 = TemplateComponent.newParamsMap();
      // Edit flag derived exactly as in `renderTemplate`: editMode AND NOT printView.
      childTemplateParameters2.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode") && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
      childTemplateParameters2.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      childTemplateParameters2.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters2.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      childTemplateParameters2.put("change", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).relatedEvents());
      childTemplateParameters2.put("toggleEditMode", ((Comment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshControls());
      childTemplateParameters2.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      if (currentTemplateComponent != null) {
        String childTemplateName2 = "t";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName2, childTemplateParameters2);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new CommentText_HtmlTemplateComponent(childTemplateParameters2);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

    TemplateComponent childTemplateComponent3;
    Map<String, Object> childTemplateParameters3;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("comment", (((CommentWithEvent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent"))).comment());
      if (currentTemplateComponent != null) {
        String childTemplateName3 = "cv";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new CommentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName3, childTemplateParameters3);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new CommentVisibility_HtmlTemplateComponent(childTemplateParameters3);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }
  //methods
  private _FunctionTypes._void_P1_E0<? super Boolean> refreshControls() {
    // Returns the callback handed to the text child as "toggleEditMode". It stores the new edit
    // flag in the controls child's parameters and queues a refresh of that child. When leaving
    // edit mode it also refreshes the visibility child. For example, invoke(true) refreshes only
    // "ctrl", while invoke(false) refreshes "ctrl" and then "cv".
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean edit) {
        ((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl"))).getTemplateParameters().put("edit", edit);
        Widget.addCommandResponseSafe(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl"))), HtmlTemplate.refresh(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl")))));
        // The visibility child is redrawn only when editing ends; entering edit mode leaves it as
        // it was.
        if (!(edit)) {
          Widget.addCommandResponseSafe(((CommentVisibility_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("cv"))), HtmlTemplate.refresh(((CommentVisibility_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("cv")))));
        }

      }
    };
  }

  /**
   * Soft delete. `checkAccess` on the current user is given a predicate testing DELETE access to
   * the comment for a given user, the localized no-access message, and the current user. The
   * comment is then deleted through its persistent class, the text child is updated, and a refresh
   * of the controls is queued.
   */
  private void delete() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment(), Operation.DELETE, it);
      }
    }, getNoAccessMessage(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());

    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment(), "IssueComment")).delete((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment());
    ((CommentText_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this).get("t"))).update();
    // Controls are refreshed after the text update so that their links reflect the comment's new
    // deleted state.
    Widget.addCommandResponseSafe(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this).get("ctrl"))), HtmlTemplate.refresh(((CommentControls_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this).get("ctrl")))));
  }

  /**
   * Same pattern as `delete()`, but it checks DELETE_NOT_OWN access and removes the comment
   * permanently through its persistent class.
   */
  private void deletePermanently() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent"))).comment(), Operation.DELETE_NOT_OWN, it);
      }
    }, getNoAccessMessage(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment(), "IssueComment")).deletePermanently((((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent"))).comment());
    // The parent is refreshed rather than this component, so the containing view is re-rendered as
    // a whole after the comment is removed.
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Looks up the localized text for key "Comment.You_have_no_access_to_perform_this_operation"
   * with no format arguments; both delete paths pass it to `checkAccess`.
   */
  private String getNoAccessMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Comment.You_have_no_access_to_perform_this_operation", new Object[0]);
  }
}
