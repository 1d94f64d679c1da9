/*
 * Renders the action strip for one issue comment: a reply icon, a permalink, attach-file and edit
 * links, and a delete link, all inside a div whose id is built from the comment. Before each
 * render, beforeRenderHandler asks the comment security service for update and delete rights and
 * stores them in canUpdate and canDelete, which renderTemplate and isAllowed then read. onEnter
 * fills in missing "edit" and "printView" parameters first, because rendering unboxes both. A
 * click on the reply icon arrives as the "methodCall_reply" event, which calls reply; reply sends
 * back JavaScript that starts a reply.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentControls_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Result of the UPDATE check on the "comment" parameter, written by beforeRenderHandler; it
   * stays false until that handler has run.
   */
  private boolean canUpdate;
  /**
   * Result of the DELETE check on the "comment" parameter, written by beforeRenderHandler
   * alongside canUpdate.
   */
  private boolean canDelete;

  /**
   * Every constructor passes straight to TemplateComponent; those without a controller pass null
   * for it, and those without a refName use "CommentControls".
   */
  public CommentControls_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refName, parameters);
  }

  public CommentControls_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public CommentControls_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> parameters) {
    super(controller, null, refName, parameters);
  }

  public CommentControls_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(controller, parentTemplateComponent, refName, parameters);
  }

  public CommentControls_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "CommentControls", parameters);
  }

  public CommentControls_HtmlTemplateComponent() {
    super(null, null, "CommentControls");
  }

  /**
   * Sets up two handlers: a before-render hook that refreshes the permission fields, and an event
   * handler for this component's reply path. The event handler reads the replied-on comment from
   * the "__param__repliedOnComment" event parameter as an Entity and passes it to reply.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        // Both checks look up the security service bean and use the same "comment" parameter; they
        // differ only in the Operation they ask about.
        canUpdate = ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) getTemplateParameters().get("comment"), Operation.UPDATE);
        canDelete = ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) getTemplateParameters().get("comment"), Operation.DELETE);
      }
    };

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reply")) {
      public void handle() {
        reply((Entity) ControllerOperations.getEventParameter("__param__repliedOnComment", Entity.class));
      }
    });
  }

  /**
   * A default is written only when the key is absent or mapped to null, so an explicit true is
   * kept. Without these defaults, the (Boolean) unboxing of "edit" and "printView" in
   * renderTemplate would throw a NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
  }

  protected void renderTemplate(Map<String, Object> data, TBuilderContext builderContext) {
    // The id joins the "commentControls" prefix with the comment entity, so each comment's strip
    // is its own refresh target. If tryRenderHidden handles the output, the method returns and
    // writes none of the markup below.
    String elementId = ParameterUtil.getParameterString("commentControls", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")});
    setRefreshElementId(elementId);
    if (tryRenderHidden(data, builderContext, elementId)) return;
    builderContext.appendIndent(); builderContext.append("<div id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("commentControls", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")}))); builderContext.append("\" class=\"comment-actions\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // If the comment's "deleted" property is true, or the page is a print view, only the empty
    // wrapping div is written. A comment with no "deleted" value counts as not deleted, because
    // false is passed as the default.
    if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false) && !(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) {
      // The reply icon needs all four conditions. The author must not be a system user or a
      // service user, and must not be the current user. The current user must also hold
      // CREATE_COMMENT in the project of the "issue" parameter. For example, an ordinary user
      // looking at their own comment gets no reply icon.
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).isSystem(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author")) && !((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).isService(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author")) && !EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author")) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        // The cn attribute carries the ref path of "reply". The p0 attribute carries the comment
        // converted to a string by typeConvertManager and HTML-escaped. The id joins the labeled
        // input name with the comment, so reply icons on different comments get different ids.
        builderContext.appendIndent(); builderContext.append("<span"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reply")); builderContext.append("\""); builderContext.append(" p0=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))); builderContext.append("\""); HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reply"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")}))); builderContext.append("\""); builderContext.append(" class=\"comment-reply action font-icon icon-reply-comment\""); builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      // The permalink uses the one-argument isAccessible check, not the permission fields, so it
      // also appears in edit mode and for users who can neither update nor delete.
      if (((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
        builderContext.appendIndent(); builderContext.append("<a class=\"permalink font-icon icon-permalink\" title=\"Permalink\" href=\""); builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))); builderContext.append("\"></a>");
        builderContext.appendNewLine();
      }
      // Attach, edit and delete links appear only outside edit mode and only when isAllowed holds.
      // Within that, each group also needs its own permission flag.
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit") && ((CommentControls_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAllowed()) {
        if (canUpdate && !(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false)) {
          // The attach link's iid attribute holds the comment's id string, HTML-escaped. Its href
          // is javascript:void(0), so the link itself never navigates.
          builderContext.appendIndent(); builderContext.append("<a"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachFile")); builderContext.append("\""); HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachFile")}))); builderContext.append("\""); builderContext.append(" class=\"commentEdit yt-attach yt-attach_file small-edit-ico font-icon icon-paper-clip2\""); builderContext.append(" iid=\""); builderContext.append(HtmlStringUtil.html(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")).toIdString())); builderContext.append("\""); builderContext.append(" href=\"javascript:void(0)\""); builderContext.append("></a>");
          builderContext.appendNewLine();
          builderContext.appendIndent(); builderContext.append("<a"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editCommentLink")); builderContext.append("\""); HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editCommentLink")}))); builderContext.append("\""); builderContext.append(" class=\"commentEdit small-edit-ico font-icon icon-pen2\""); builderContext.append(" href=\"javascript:void(0)\""); builderContext.append("></a>");
          builderContext.appendNewLine();
        }
        if (canDelete && !(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false)) {
          builderContext.appendIndent(); builderContext.append("<a"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteComment")); builderContext.append("\""); HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteComment")}))); builderContext.append("\""); builderContext.append(" class=\"commentDelete small-delete-ico font-icon icon-delete\""); builderContext.append(" href=\"javascript:void(0)\""); builderContext.append("></a>");
          builderContext.appendNewLine();
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent(); builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Returns true when the comment is accessible, is not deleted, and at least one of canUpdate and
   * canDelete is set. For example, with canUpdate false and canDelete true it returns true, and
   * only the delete link is shown. It relies on beforeRenderHandler having set those fields
   * earlier in the same render.
   */
  private boolean isAllowed() {
    return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) getTemplateParameters().get("comment")) && !(Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("comment"), "deleted", Boolean.class, false) &&
        (canDelete || canUpdate);
  }

  /**
   * If the "refershCommentDraftVisibility" parameter holds a two-argument callback, it gets the
   * replied-on comment's permittedGroup and permittedUser collections. Then an eval response is
   * queued that calls commonController.getCommentList().reply.
   */
  private void reply(Entity repliedOnComment) {
    if (getTemplateParameters().get("refershCommentDraftVisibility") != null) {
      ((_FunctionTypes._void_P2_E0) getTemplateParameters().get("refershCommentDraftVisibility")).invoke(AssociationSemantics.getToMany(repliedOnComment, "permittedGroup"), AssociationSemantics.getToMany(repliedOnComment, "permittedUser"));
    }
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        // The login comes from the author of this component's "comment" parameter, not from
        // repliedOnComment. When no login is found, "<no user>" is used. The value goes through
        // JsStringUtil.stringLiteral before it is placed inside the quoted script argument.
        it.appendIndent(); it.append("commonController.getCommentList().reply(\""); it.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("comment"), "author"), "login", String.class, "<no user>"))); it.append("\");");
        it.appendNewLine();
        it.appendNewLine();
      }
    }, false, CommentControls_HtmlTemplateComponent.this)));
  }
}
