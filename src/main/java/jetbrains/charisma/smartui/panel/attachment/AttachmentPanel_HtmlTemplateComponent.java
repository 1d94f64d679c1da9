/*
 * Renders a panel that lists the attachments of an issue or of a comment as HTML. It can add an
 * attach button, a title with a counter, a shortened list with a "view all" link, and a note about
 * attachments the current user may not see. A before-render handler picks the source attachments
 * and filters them through the attachment security service. It stores the counts and flags in
 * fields that renderTemplate, doBuildComponentTree and the show/hide helpers all read. Each
 * visible attachment becomes an Attachment child component; when there are attachments, an update
 * dialog child and, unless disabled, an image tool child are added too. attachCallback is reached
 * from a script event and refreshes the panel with the newest attachment marked for highlighting.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AttachmentPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Number of newest attachments kept in the shortened issue list. onEnter sets it to 3, and
   * getAttachmentList and showViewAllLink compare it with allowed.
   */
  private int shown;
  /**
   * Number of source attachments that the security service removed, computed as total minus
   * allowed. For example, 5 attachments of which 3 are visible give 2.
   */
  private int securedAttachmentsSize;
  /**
   * Source attachments left after applyPermissions. getAttachmentList sorts and trims them into
   * attachments.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * Attachments actually rendered as children: the permitted ones, sorted by created and possibly
   * cut to the last shown entries.
   */
  private Iterable<Entity> attachments;
  /**
   * Size of allowedAttachments. It drives the counter, the has-attachments class, the view-all
   * decision and the permission messages.
   */
  private int allowed;
  /**
   * Highlight request. attachCallback sets it, outline clears it once the last attachment has been
   * matched, and onEnter resets it.
   */
  private boolean outlineLast;
  /**
   * True only when at least two permitted attachments exist and at least two of them are images.
   * It selects the "Show all images" link and the target of the view-all link.
   */
  private boolean showImagesLink;
  /**
   * Computed from the unfiltered count. It can therefore be true while the user sees none, and it
   * still triggers creation of the dialog children.
   */
  private boolean hasAttachments;
  private boolean showExtra;
  /**
   * Whether the current user holds CREATE_ATTACHMENT_ISSUE in the project of the issue parameter.
   * It gates the attach button, the client script and the add icon.
   */
  private boolean canAttach;

  /**
   * The constructors differ only in which controller, parent, template name and parameters they
   * hand to TemplateComponent; any that are missing are passed as null.
   */
  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * A standalone instance with no parent uses the fixed template name "AttachmentPanel".
   */
  public AttachmentPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentPanel", templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentPanel");
  }

  /**
   * Registers the before-render handler that computes every cached field, and the server method
   * that the emitted client script calls.
   */
  protected void initEventHandlers() {
    // The order of steps matters: allowed must exist before securedAttachmentsSize, and
    // getAttachmentList reads allowedAttachments, allowed and shown, so it runs after them.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Iterable<Entity> issueAttachments;
        // Picks the source by precedence: an explicit commentAttachments iterable first, then the
        // comment wrapper's unsorted attachments, otherwise every attachment of the issue
        // parameter.
        if ((Iterable<Entity>)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("commentAttachments") != null) {
          issueAttachments = (Iterable<Entity>)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("commentAttachments");
        } else if ((CommentWrapper)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("commentWrapper") != null) {
          issueAttachments = ((CommentWrapper)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("commentWrapper")).getAttachmentsUnsorted();
        } else {
          issueAttachments = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        }

        // Counts before permission filtering. The difference between this number and the filtered
        // one becomes the hidden-attachment count.
        int attachmentsSize = QueryOperations.getSize(issueAttachments);
        AttachmentPanel_HtmlTemplateComponent.this.hasAttachments = attachmentsSize > 0;

        // applyPermissions narrows the source to what the current user may view. Later steps use
        // only this result, apart from hasAttachments and the secured count.
        AttachmentPanel_HtmlTemplateComponent.this.allowedAttachments = ((IssueAttachmentSecurityService)ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(issueAttachments);
        AttachmentPanel_HtmlTemplateComponent.this.allowed = QueryOperations.getSize(AttachmentPanel_HtmlTemplateComponent.this.allowedAttachments);
        // The allowed > 1 test short-circuits the image scan. For example, 3 visible attachments
        // with 1 image give false, and with 2 images give true.
        AttachmentPanel_HtmlTemplateComponent.this.showImagesLink = AttachmentPanel_HtmlTemplateComponent.this.allowed > 1 && QueryOperations.getSize(Sequence.fromIterable(AttachmentPanel_HtmlTemplateComponent.this.allowedAttachments).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((PersistentFileImpl)DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
          }
        })) > 1;
        // Example: 4 source attachments with 1 visible give 3 secured. The panel then shows a
        // message about 3 more attachments it cannot display.
        AttachmentPanel_HtmlTemplateComponent.this.securedAttachmentsSize = attachmentsSize - AttachmentPanel_HtmlTemplateComponent.this.allowed;

        // Must follow the lines above because getAttachmentList depends on allowedAttachments and
        // allowed.
        AttachmentPanel_HtmlTemplateComponent.this.attachments = AttachmentPanel_HtmlTemplateComponent.this.getAttachmentList();

        // Always uses the project of the issue parameter, even when the attachments came from a
        // comment, so the issue parameter is read in every mode.
        AttachmentPanel_HtmlTemplateComponent.this.canAttach = ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getProject(((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
      }
    };
    // The same event path is written into the client script by renderTemplate, which is how a
    // client-side call reaches attachCallback.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_attachCallback")) {
      public void handle() {AttachmentPanel_HtmlTemplateComponent.this.attachCallback();
      }
    });
  }
  /**
   * Fluent setter that returns this so the call can be chained.
   */
  public AttachmentPanel_HtmlTemplateComponent append$OutlineLast(boolean expression) {
    this.outlineLast = expression;
    return this;
  }

  /**
   * Puts false into every boolean parameter that is absent, because the render code casts these
   * values to Boolean and uses them in conditions, where null would fail to unbox.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("fullList") == null) {
      this.getTemplateParameters().put("fullList", false);
    }
    if (this.getTemplateParameters().get("noAction") == null) {
      this.getTemplateParameters().put("noAction", false);
    }
    if (this.getTemplateParameters().get("showAttachButton") == null) {
      this.getTemplateParameters().put("showAttachButton", false);
    }
    if (this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }
    if (this.getTemplateParameters().get("noImageTool") == null) {
      this.getTemplateParameters().put("noImageTool", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Each entry clears any pending highlight and restores the shortened-list length of three.
    outlineLast = false;
    shown = 3;
  }

  /**
   * Emits the panel markup. It reads the fields prepared by the before-render handler and builds
   * child components inline as it goes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the labeled input name "attachmentsPanel" and the issue, and
    // it is registered as this component's refresh element id.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, no markup is written at all.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }




    builderContext.appendIndent();
    builderContext.append("<div");


    // The cn attribute carries the ref path and p0 carries the issue converted to text through
    // typeConvertManager, HTML-escaped.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachmentsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);



    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    // The class list is assembled from conditional pieces joined with spaces, and empty pieces
    // leave double spaces. For example, outside print view, with no wrapper, 2 visible
    // attachments, no cssClass and a visible panel, the result is "attach-wrapper  has-attachments
    // ".
    builderContext.append(" class=\"attach-wrapper ");
    builderContext.append(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) ? "print__attach-wrapper" : "");
    builderContext.append(" ");
    builderContext.append(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")) != null ? "add-comment__attachments" : "");
    builderContext.append(" ");
    // Uses allowed rather than hasAttachments, so attachments hidden by permissions do not add
    // has-attachments; print view suppresses it too.
    builderContext.append((allowed > 0) && !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) ? "has-attachments" : "");
    builderContext.append(" ");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
    builderContext.append(" ");
    // hidePanel adds the hidden class but the markup is still emitted.
    builderContext.append(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hidePanel() ? "hidden" : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The attach controls need all three: the showAttachButton parameter, a non-print view and the
    // create-attachment permission.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showAttachButton")) && !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) && canAttach) {
      // The large attach button appears only when the user sees no attachments; otherwise the add
      // icon inside the title is the entry point.
      if ((allowed == 0)) {

        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-add-attach\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();




        builderContext.appendIndent();
        builderContext.append("<div class=\"ring-btn-group ");
        // Exactly one of btn-group_r and btn-group_l is emitted, depending on whether the issue
        // has any attachments at all, visible or not.
        builderContext.append(!(hasAttachments) ? "btn-group_r" : "");
        builderContext.append(" ");
        builderContext.append(hasAttachments ? "btn-group_l" : "");
        builderContext.append(" ");
        builderContext.append(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showTitle() && ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showImagesLink ? "sb-issue-edit-add-attach-few" : "");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"ring-btn yt-attach yt-attach_file ");
        builderContext.append("ring-btn-group__last");
        builderContext.append(" sb-issue-edit-attach-btn-l\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.Attach_file", builderContext);

        builderContext.append("&hellip;");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // The size-limit text comes from the attachmentUtils bean and is HTML-escaped.
        builderContext.append("<div class=\"sb-add-filesize-limit sb-add-filesize-limit_fsi\">");
        builderContext.append(HtmlStringUtil.html(((AttachmentUtils)ServiceLocator.getBean("attachmentUtils")).getAttachButtonDescription()));
        builderContext.append("</div>");

        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Emitted whenever the attach conditions hold, even when visible attachments exist. It
      // subscribes to ClipboardUtils for the current window and calls attachCallback through
      // Webr.Event.callMethod.
      builderContext.appendIndent();
      builderContext.append("<script");
      builderContext.append(" type=\"text/javascript\"");
      builderContext.append(">");
      builderContext.appendIndent();
      builderContext.appendIndent();



      builderContext.append("ClipboardUtils.getInstance(\"");
      // JsStringUtil.stringLiteral escapes the window id so that it can sit inside the JavaScript
      // string literal.
      builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
      builderContext.append("\").subscribe(function () {");

      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // Same event path that initEventHandlers registered, so this call reaches attachCallback on
      // the server.
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_attachCallback")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();

    }
    // The title appears only when showTitle holds, which requires at least one visible attachment.
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showTitle()) {
      builderContext.append("<div class=\"attach-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Print view shows a paper-clip icon followed by the bare count. The normal view shows a
      // localized label and a counter span.
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"issue-attachment-ico print__issue-attachment-ico font-icon icon-paper-clip2 icon-paper-clip2\"");


        builderContext.append("></span>");
        builderContext.appendNewLine();


        builderContext.appendIndent();
        // The number shown is allowed, so hidden attachments are never counted in the title.
        builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed));
        builderContext.appendNewLine();

      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"attach-title__text\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.{0}_Attachments", builderContext);

        builderContext.append("</span>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"ring-tabs__btn__counter\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // The images link is offered only when at least two visible images exist, as computed in the
      // before-render handler.
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showImagesLink) {
        builderContext.appendIndent();
        builderContext.append("&mdash;");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<a");

        builderContext.append(" href=\"");
        // Builds the IssueImageAttachments page URI with the issue as a query parameter converted
        // by typeConvertManager, then HTML-escapes it; the link opens in a new window.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueImageAttachments", "", new QueryParameter("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\"");
        builderContext.append(" target=\"_blank\"");



        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.Show_all_images", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // The add icon appears only for users allowed to create attachments.
      if (canAttach) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"yt-attach yt-attach_file yt-icon__add\"");


        // When the panel belongs to a comment that already has an entity, its id goes into iid;
        // otherwise the attribute is left out.
        if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentIdToAttach() != null) {
          builderContext.append(" iid=\"");
          builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentIdToAttach()));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"ring-font-icon ring-font-icon_add attach-wrapper__action_icon\"");


        builderContext.append("></span>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
    }
    // Print view stops after the title, so neither the list, the view-all link, the permission
    // note nor the dialogs are produced.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"");
      // The attachment-list class is set only when at least one attachment will be rendered;
      // otherwise the class attribute is empty.
      builderContext.append(!(QueryOperations.isEmpty(attachments)) ? "attachment-list" : "");
      builderContext.append("\"");




      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each attachment gets a child named from "a" and the entity. A child left from the previous
      // build is reused with fresh parameters, otherwise a new one is created.
      for (Entity a : Sequence.fromIterable(attachments).toListSequence()) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("a", a);
        childTemplateParameters.put("noActions", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction")));
        // outline is called in list order and clears outlineLast on a match, so at most one child
        // per render receives true.
        childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).outline(a));
        childTemplateParameters.put("allowPreview", true);
        childTemplateParameters.put("draftComment", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
        // Each child gets its own closure, which opens the image tool or the update dialog for
        // that attachment and then refreshes this panel.
        childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());
        childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.<Object>getParameterString("a", a);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        // The child is registered under its template name with the current component before being
        // built into the same context.
        childTemplateComponent.setRefName("a");
        childTemplateComponent.setCallParam(a);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.appendNewLine();
      }
      // The view-all link appears only for full issue lists that were cut, that is when more
      // attachments are visible than shown.
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showViewAllLink()) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"attach attach-msg\"");


        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<a");

        // With at least two visible images, the link goes to the image page in a new window;
        // otherwise it goes to the issue URL from getUrl(true, issue).
        if (showImagesLink) {
          builderContext.append(" target=\"_blank\"");
        }
        builderContext.append(" href=\"");
        // The href is HTML-escaped after one of the two URLs has been chosen.
        builderContext.append(HtmlStringUtil.html(showImagesLink ? UrlUtil.getHtmlTemplateUri("IssueImageAttachments", "", new QueryParameter("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(true, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\"");

        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<strong");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.View_all_{count}", builderContext, ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed);


        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();


        builderContext.appendIndent();
        builderContext.append("&rsaquo;");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</strong>");
        builderContext.appendNewLine();



        builderContext.appendIndent();
        builderContext.append("");


        builderContext.appendNewLine();


        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

      }
      // The permission note depends on showHiddenAttachmentInfo, which needs hidden attachments
      // and no comment wrapper.
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showHiddenAttachmentInfo()) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"attach-perm-info ");
        // The alert class is added only when the user can see none of the attachments.
        builderContext.append((((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed == 0) ? "attach-perm-alert" : "");
        builderContext.append("\"");



        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // Message choice: with nothing visible, the general no-permission text. Otherwise
        // customMsg selects it: null or empty gives the plain count text, and "added" or "deleted"
        // give the matching variant. Any other value writes no text inside the div. For example, 2
        // hidden attachments with customMsg "added" give the added variant with count 2.
        if ((((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed == 0)) {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_attachments_to_this_issue", builderContext);
        } else {
          if (isEmpty_ki64ml_a0a0a0a0a0a0f0a0a2a5a0a0c0f0c0d(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg")))) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_attachments_to_this_issue", builderContext, securedAttachmentsSize);
          }
          if (("added").equals(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg")))) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_added_attachments_to_this_issue", builderContext, securedAttachmentsSize);
          }
          if (("deleted").equals(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg")))) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_deleted_attachments_to_this_issue", builderContext, securedAttachmentsSize);
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // The dialog children are created when the issue has any attachment, even when none are
      // visible, because hasAttachments uses the unfiltered count.
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAttachments) {

        Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
        childTemplateParameters.put("commentWrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The "ua" plus issue name is the same key refreshAfterAttachmentUpdate uses to find the
          // update dialog among the children.
          String childTemplateName = ParameterUtil.<Entity>getParameterString("ua", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        childTemplateComponent.setRefName("ua");
        childTemplateComponent.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext userContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        // The noImageTool parameter, defaulted to false in onEnter, suppresses the image tool
        // child.
        if (!((Boolean)((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("noImageTool"))) {

          Map<String, Object> childTemplateParameters1 = TemplateComponent.<String, Object>newParamsMap();

          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();

          // The image tool template name comes from the attachTemplates bean. The child is
          // therefore made with TemplateComponent.create, and its script dependencies are added
          // through LinkUtil.
          String childTemplateName = ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).getImageToolDialogTemplate();

          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            // The "imageTool" plus issue ref name matches the lookup in
            // refreshAfterAttachmentUpdate, which decides whether the image tool is available.
            String childTemplateRefName = ParameterUtil.<Entity>getParameterString("imageTool", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = TemplateComponent.create(childTemplateName);
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);

          childTemplateComponent1.setRefName("imageTool");
          childTemplateComponent1.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }

          new AbstractWrapper(childTemplateComponent1) {
            public boolean shouldRenderUnWrapped(TBuilderContext userContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

        }
      }
    }
    // Closes the outer div opened at the start; every branch above reaches this point.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, without writing markup. It uses the same names
   * ("a" plus entity, "ua" plus issue, "imageTool" plus issue) so that a later build finds them
   * through getOldChildTemplateComponent. Like renderTemplate, it skips every child in print view.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")))) {

      // Reads the attachments field and the hasAttachments flag set by the before-render handler.
      for (Entity a : Sequence.fromIterable(attachments).toListSequence()) {
        Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("a", a);
        childTemplateParameters.put("noActions", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction")));
        // outline is evaluated here in the same way, and a match clears outlineLast here as well.
        childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).outline(a));
        childTemplateParameters.put("allowPreview", true);
        childTemplateParameters.put("draftComment", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
        childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());
        childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.<Object>getParameterString("a", a);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike the render path, the child is added to the parent before the tree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAttachments) {

        Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
        childTemplateParameters.put("commentWrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.<Entity>getParameterString("ua", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

        if (!((Boolean)((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("noImageTool"))) {

          Map<String, Object> childTemplateParameters1 = TemplateComponent.<String, Object>newParamsMap();

          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();

          String childTemplateName = ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).getImageToolDialogTemplate();

          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateRefName = ParameterUtil.<Entity>getParameterString("imageTool", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent1, childTemplateRefName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = TemplateComponent.create(childTemplateName);
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }

          childTemplateComponent1.setRefName("imageTool");
          childTemplateComponent1.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // The image tool is given its ref name and call parameter before its subtree is built.
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

        }
      }
    }
  }

  /**
   * Sorts the permitted attachments by the created property. Comment-related lists and fullList
   * are returned whole. Otherwise the leading entries are skipped so the last shown ones remain:
   * for example, 5 visible with shown 3 skips 2, and 3 visible returns the whole list.
   */
  private Iterable<Entity> getAttachmentList() {
    Iterable<Entity> list = QueryOperations.query(allowedAttachments, "IssueAttachment", new SortByProperty(null, "created", true));
    if (((Iterable<Entity>)this.getTemplateParameters().get("commentAttachments") != null) || ((CommentWrapper)this.getTemplateParameters().get("commentWrapper") != null)) {
      return list;
    } else if (((Boolean)this.getTemplateParameters().get("fullList"))) {
      return list;
    } else {
      return allowed > shown ? QueryOperations.skip(list, allowed - shown) : list;
    }
  }

  /**
   * Sets the highlight flag and queues a refresh of this component. The refresh reruns the
   * before-render handler and lets outline mark the newest attachment.
   */
  public void attachCallback() {
    outlineLast = true;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns true only for the last entry of attachments, and only while outlineLast is set. On
   * that first match the flag is cleared, and the attachment must also have a created value within
   * the last 5000 ms. For example, an attachment created 2 seconds ago returns true, while one
   * created 7 seconds ago returns false and still clears the flag.
   */
  public boolean outline(Entity a) {
    if (outlineLast) {
      boolean outline = EntityOperations.equals(a, QueryOperations.getLast(attachments));
      if (outline) {
        outlineLast = false;
        // An attachment with no created value is never highlighted, but the flag has already been
        // cleared.
        Long created = (Long)PrimitiveAssociationSemantics.get(a, "created", 0);
        if (created == null) {
          return false;
        }
        // only attachments created within the last five seconds are highlighted
        if (System.currentTimeMillis() - created > 5000) {
          return false;
        }
      }
      return outline;
    } else {
      return false;
    }
  }

  /**
   * For a comment panel, it hides the panel when the wrapper reports no attachments. For an issue
   * panel, it hides only when the user cannot attach and there are no visible and no hidden
   * attachments. For example, a user without permission on an issue with 2 hidden attachments
   * still sees the panel and its permission note.
   */
  private boolean hidePanel() {
    if (((CommentWrapper)this.getTemplateParameters().get("commentWrapper")) != null) {
      return !(((CommentWrapper)this.getTemplateParameters().get("commentWrapper")).hasAttachments());
    } else {
      return !(canAttach) && allowed <= 0 && securedAttachmentsSize <= 0;
    }
  }

  /**
   * Returns the id string of the wrapped comment, or null when there is no wrapper or the wrapper
   * has no comment entity yet.
   */
  private String getCommentIdToAttach() {
    if (((CommentWrapper)this.getTemplateParameters().get("commentWrapper")) != null && !(EntityOperations.equals(((CommentWrapper)this.getTemplateParameters().get("commentWrapper")).comment, null))) {
      return ((CommentWrapper)this.getTemplateParameters().get("commentWrapper")).comment.toIdString();
    }
    return null;
  }

  /**
   * Returns a closure that the Attachment children call with their attachment. It opens the image
   * tool for editable images when that child exists, and the update dialog otherwise. Either way
   * it passes a callback that refreshes the panel afterwards.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshAfterAttachmentUpdate() {
    _FunctionTypes._void_P1_E0<? super Entity> refrechIssure = new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity a) {
        final _FunctionTypes._void_P1_E0<? super Entity> callback = new _FunctionTypes._void_P1_E0<Entity>() {

          public void invoke(Entity ia) {
            boolean panelIsAlreadyUpdated = false;
            // The optional attachmentUpdated parameter is a function of the updated attachment.
            // Its result is unboxed to boolean, and true means the caller already refreshed, so
            // the refresh here is skipped.
            if ((_FunctionTypes._return_P1_E0)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("attachmentUpdated") != null) {
              panelIsAlreadyUpdated = (Boolean)((_FunctionTypes._return_P1_E0)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("attachmentUpdated")).invoke(ia);
            }
            if (!(panelIsAlreadyUpdated)) {
              // Queues a refresh of the whole panel so the list, counts and flags are recomputed.
              Widget.addCommandResponseSafe(AttachmentPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentPanel_HtmlTemplateComponent.this));
            }
          }
        };

        // The image tool child exists only when hasAttachments held and noImageTool was false;
        // attachmentUtils must also report the attachment as an editable image.
        if ((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.<Entity>getParameterString("imageTool", ((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))) != null && ((AttachmentUtils)(ServiceLocator.getBean("attachmentUtils"))).isEditableImage(a)) {
          ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).showImageToolDialog((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.<Entity>getParameterString("imageTool", ((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))), a, callback);
        } else {
          ((UpdateAttachmentDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.<Entity>getParameterString("ua", ((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))))).showDlg(((Entity)AttachmentPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), a, callback);
        }
      }
    };

    return refrechIssure;
  }

  /**
   * True only for issue lists: no commentAttachments, no wrapper, fullList false, and more visible
   * attachments than shown. For example, 4 visible with shown 3 gives true.
   */
  private boolean showViewAllLink() {
    return (this.getTemplateParameters().get("commentAttachments") == null && (CommentWrapper)this.getTemplateParameters().get("commentWrapper") == null) && !(((Boolean)this.getTemplateParameters().get("fullList"))) && allowed > shown;
  }

  /**
   * The parenthesized group accepts either an issue list with no comment parameters or a wrapper
   * around a non-draft comment. Beyond that, the issue must have attachments, fullList or
   * printView must be set, and at least one attachment must be visible. For example, explicit
   * commentAttachments with no wrapper never gets a title.
   */
  private boolean showTitle() {
    return ((Iterable<Entity>)this.getTemplateParameters().get("commentAttachments") == null && (CommentWrapper)this.getTemplateParameters().get("commentWrapper") == null || (CommentWrapper)this.getTemplateParameters().get("commentWrapper") != null && !(((CommentWrapper)this.getTemplateParameters().get("commentWrapper")).isDraftComment())) && hasAttachments && (((Boolean)this.getTemplateParameters().get("fullList")) || (Boolean)this.getTemplateParameters().get("printView")) && allowed > 0;
  }

  /**
   * With explicit commentAttachments and at least one visible entry, the note is suppressed.
   * Otherwise it needs no wrapper and at least one hidden attachment, so commentAttachments with
   * none visible but 2 hidden still shows it.
   */
  private boolean showHiddenAttachmentInfo() {
    if ((Iterable<Entity>)this.getTemplateParameters().get("commentAttachments") != null && allowed > 0) {
      return false;
    }
    return ((CommentWrapper)this.getTemplateParameters().get("commentWrapper") == null) && (securedAttachmentsSize > 0);
  }
  /**
   * Null-safe static accessor; it returns false when there is no instance.
   */
  public static boolean get$OutlineLast(AttachmentPanel_HtmlTemplateComponent self) {
    if (self != null) {
      return self.outlineLast;
    }
    return false;
  }
  /**
   * Null-safe static setter. It returns the assigned value, or false when there is no instance.
   */
  public static boolean set$OutlineLast(AttachmentPanel_HtmlTemplateComponent self, boolean expression) {
    if (self != null) {
      return self.outlineLast = expression;
    }
    return false;
  }
  /**
   * True for a null or zero-length string; renderTemplate uses it to detect an absent customMsg.
   */
  public static boolean isEmpty_ki64ml_a0a0a0a0a0a0f0a0a2a5a0a0c0f0c0d(String s) {
    return (s == null || s.length() == 0);
  }
}
