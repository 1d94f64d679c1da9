/*
 * Renders the HTML block for one attachment entity, passed as template parameter "a". The block
 * holds a wrapper div with a hover title, a thumbnail child component, a zoom link, optional edit
 * and delete controls, and an info link with a permitted-group icon, the file name and its size.
 * onEnter fills in missing flags and picks a preview template. The before-render handler then
 * computes the title and hasPreview, and renderTemplate reads them. During rendering,
 * hasAccessToFileMenu sets the update and delete fields, and these gate the edit and delete links
 * and the deleteAttachment action.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects parameter "a" to hold the attachment entity. "issue" is read when the attachment has no
 * author and when it is deleted outside a draft comment. "noActions", "outline", "allowPreview",
 * "draftComment", "attachmentDeleted" and "refreshAfterAttachmentUpdate" are optional.
 */
public class Attachment_HtmlTemplateComponent extends TemplateComponent {

/**
 * Constructors that take a parent component pass a null action controller, and constructors that
 * take a controller pass a null parent; every variant forwards to TemplateComponent.
 */
public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name, the template name defaults to "Attachment".
   */
  public Attachment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Attachment", templateParameters);
  }

  public Attachment_HtmlTemplateComponent() {
    super(null, null, "Attachment");
  }

  /**
   * Registers three handlers: a before-render step that fills title and hasPreview, a click
   * handler for the edit link, and a method-call handler for deletion.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The attachment's author names the uploader; when there is no author, the reporter of the
        // issue in parameter "issue" is used instead.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "author"), null))) {
          fullName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "author"), "fullName", String.class, null);
        } else {
          fullName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "reporter"), "fullName", String.class, null);
        }
        // The attachment counts as unrestricted only when both its permittedGroup and
        // permittedUser sets have no first element; any group or user switches the title to the
        // visibility wording.
        if ((EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedGroup")), null)) && (EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedUser")), null))) {
          // The "created" value, read with a default of 0, is converted to the current user's time
          // zone and printed with the "humanDate" formatter in the localizer's locale, then passed
          // with the name into the localized message.
          Attachment_HtmlTemplateComponent.this.title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachment_TemplateController.Added_by_{user}_{time}", new Object[]{fullName, DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "created", Integer.valueOf(0)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});
        } else {
          // The visibility text is built from both the group set and the user set, so a
          // restriction by users alone still shows up in the title.
          Attachment_HtmlTemplateComponent.this.title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachment_TemplateController.Added_by_{0}_for_{1}", new Object[]{fullName, VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedGroup"), AssociationSemantics.getToMany((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedUser"))});
        }
        // previewTemplate is assigned only in onEnter, so onEnter must have run before this
        // handler or this call dereferences null.
        Attachment_HtmlTemplateComponent.this.hasPreview = Attachment_HtmlTemplateComponent.this.previewTemplate.hasPreview();
      }
      // Scratch field of the anonymous handler that carries the chosen name from the first if/else
      // into the title message.
      String fullName;
    };
    // The click runs the optional "refreshAfterAttachmentUpdate" callback with the attachment; the
    // third argument pairs the handler with an UPDATE access check from the attachment security
    // service.
    addEventHandler(new TemplateEventHandler(getWidget("editAttachment").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The callback is optional, so a missing parameter makes the click do nothing.
        if (((_FunctionTypes._void_P1_E0)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("refreshAfterAttachmentUpdate"))!=null) {
          ((_FunctionTypes._void_P1_E0)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("refreshAfterAttachmentUpdate")).invoke((Entity)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).checkAccess((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), Operation.UPDATE);
      }
    }));
    // Deletion runs through deleteAttachment, which does its own permission check by way of the
    // delete field.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteAttachment")) {
      public void handle() {
        Attachment_HtmlTemplateComponent.this.deleteAttachment();
      }
    });
  }

  /**
   * Both flags start false; they become true only when hasAccessToFileMenu evaluates the security
   * checks during rendering.
   */
  protected void initTemplateProperties() {

    update = false;
    delete = false;
  }

  /**
   * renderTemplate casts these parameters to Boolean and unboxes them, so an absent value would
   * throw a NullPointerException; defaulting to false avoids that.
   */
  protected void onEnter() {
    
    if (getTemplateParameters().get("noActions") == null) {
      getTemplateParameters().put("noActions", false);
    }
    if (getTemplateParameters().get("outline") == null) {
      getTemplateParameters().put("outline", false);
    }
    if (getTemplateParameters().get("allowPreview") == null) {
      getTemplateParameters().put("allowPreview", false);
    }

    // The preview template is chosen per file and supplies the attachment URL and whether a
    // preview exists; it is shared with the thumbnail child.
    previewTemplate = FilePreviewFactory.getPreviewForFile((Entity) getTemplateParameters().get("a"));
  }

  /**
   * Writes the attachment markup in order: wrapper div, thumbnail child, mask span, zoom link,
   * optional controls, then the info link. It relies on fields set in onEnter and in the
   * before-render handler.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"attach ");
    // The "outline" flag only adds a CSS class; onEnter guarantees it is non-null.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("outline"))) {
      builderContext.append("outline");
    }
    builderContext.append(" ");
    // Image files get the extra "img-attach" class; the same isImage check is repeated for the
    // zoom title and for the link classes below.
    if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"))) {
      builderContext.append("img-attach");
    }
    builderContext.append("\" title=\"");
    // The title computed before rendering is HTML-escaped because it contains user names and
    // visibility text.
    builderContext.append(HtmlStringUtil.html(this.title));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The thumbnail receives the attachment, the preview flag and the preview template and
      // hasPreview computed here, so it does not have to resolve them again.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
      childTemplateParameters.put("allowPreview", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview"));
      childTemplateParameters.put("previewTemplate", this.previewTemplate);
      childTemplateParameters.put("hasPreview", this.hasPreview);

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "at";

        // A child left under "at" from an earlier build is reused with fresh parameters; a new
        // thumbnail component is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AttachmentThumbnail_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the thumbnail is built detached, with neither a controller
        // nor a parent.
        childTemplateComponent = new AttachmentThumbnail_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("at");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name keeps it available for reuse on the next
        // build.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The child's markup is written inline at this point, inside the wrapper div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<span class=\"attach-mask\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "zoom" so the client can address this element.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("zoom"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("zoom"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The "Zoom in" tooltip appears only when actions are allowed and the file is an image; for
    // example, with noActions true or a non-image file, the title attribute is empty.
    builderContext.append(HtmlStringUtil.html((!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noActions")).booleanValue()) && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachment.Zoom_in", new Object[]{builderContext}) : "")));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"))) {
      builderContext.append("show-img-attach");
    }
    builderContext.append(" attach-zoom\"");
    builderContext.append(" href=\"");
    // Both the zoom link and the info link take their href from the preview template's attachment
    // URL, escaped for HTML.
    builderContext.append(HtmlStringUtil.html(((Attachment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).previewTemplate.getAttachmentUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The zoom icon is rendered only when the preview template reports a preview.
    if (((Attachment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasPreview) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"attach-zoom-ico\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // This call sets update and delete as a side effect, so the two checks below depend on it
    // running first in this render.
    if (((Attachment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAccessToFileMenu()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"attach-controls\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The edit link appears only when UPDATE access was granted; its click is handled by the
      // editAttachment handler registered in initEventHandlers.
      if (update) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editAttachment"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editAttachment"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachment.Edit_attachment_1", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-edit\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"attach-edit-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // The delete link appears only when DELETE access was granted. Its name attribute carries
      // the escaped attachment name, and the method call it triggers ends in deleteAttachment.
      if (delete) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteAttachment"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteAttachment"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachment.Delete_attachment_1", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-delete\"");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "name", String.class, null)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"attach-delete-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"attach-info\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"))) {
      builderContext.append("show-img-attach");
    }
    builderContext.append(" ");
    // With "allowPreview" set, the info link also gets "panel-attach"; onEnter makes sure this
    // value is non-null.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview"))) {
      builderContext.append("panel-attach");
    }
    builderContext.append(" attach-lnk\"");
    // The info link opens the attachment URL in a new browser tab.
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(((Attachment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).previewTemplate.getAttachmentUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // The permitted-group icon child gets only the attachment and is reused or created under the
      // name "PermittedGroupIcon", in the same way as the thumbnail.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PermittedGroupIcon";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PermittedGroupIcon");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The file name and the formatted size are escaped; the size is read as a Long with no
    // default, so formatFileSize receives whatever the entity holds.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "name", String.class, null)));
    builderContext.append("&nbsp;<span class=\"attach-size\">");
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFileSize(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "size", Long.class, null)))));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate, with the same names and parameters. The
   * component tree therefore matches what rendering later reuses through
   * getOldChildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
      childTemplateParameters.put("allowPreview", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview"));
      childTemplateParameters.put("previewTemplate", this.previewTemplate);
      childTemplateParameters.put("hasPreview", this.hasPreview);

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "at";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AttachmentThumbnail_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike the render path, this registers the child on the current component
        // unconditionally, since this branch has already checked that the component is non-null.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the constructor that takes only parameters is used, which
        // names the template by that class's own default.
        childTemplateComponent = new AttachmentThumbnail_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PermittedGroupIcon";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
      }

      // Recurses so that each child can build its own subtree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Localized hover text, computed in the before-render handler from the uploader's name and
   * either the creation time or the visibility restriction.
   */
  private String title;
  /**
   * Set to the UPDATE check result by hasAccessToFileMenu and read by the edit link.
   */
  private boolean update;
  /**
   * Set to the DELETE check result by hasAccessToFileMenu; deleteAttachment refuses to act unless
   * it is true.
   */
  private boolean delete;
  /**
   * Chosen in onEnter for the attachment and passed to the thumbnail child.
   */
  private AttachmentPreviewTemplate previewTemplate;
  /**
   * Copied from previewTemplate before rendering; it controls the zoom icon and is passed to the
   * thumbnail.
   */
  private boolean hasPreview;

  /**
   * Returns false at once when "noActions" is true, leaving both flags unchanged (false after
   * initTemplateProperties). Otherwise, because | binds tighter than &&, both checks are evaluated
   * and stored. For example, UPDATE denied and DELETE granted returns true with update false and
   * delete true, so only the delete link shows.
   */
  public boolean hasAccessToFileMenu() {
    // non-short-circuit '|' so that both the update and delete flags get set
    return !((Boolean) getTemplateParameters().get("noActions")) && (update = ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).checkAccess((Entity) getTemplateParameters().get("a"), Operation.UPDATE)) | (delete = ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).checkAccess((Entity) getTemplateParameters().get("a"), Operation.DELETE));
  }

  /**
   * Acts only when DELETE access was recorded by an earlier render. A draft comment, if one is
   * present, drops the attachment from itself; otherwise the attachment is removed from the issue.
   * The optional "attachmentDeleted" callback then runs, and the parent is refreshed.
   */
  public void deleteAttachment() {
    if (!(this.delete)) {
      return;
    }
    // A present "draftComment" means the attachment belongs to an unsaved comment, so only the
    // wrapper is changed and the issue is not touched.
    if (((CommentWrapper) getTemplateParameters().get("draftComment")) != null) {
      ((CommentWrapper) getTemplateParameters().get("draftComment")).removeAttachment((Entity) getTemplateParameters().get("a"));
    } else {
      ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).removeAttachment((Entity) getTemplateParameters().get("a"), (Entity) getTemplateParameters().get("issue"));
    }
    // The callback is optional and runs after removal, so it sees the updated state.
    if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentDeleted")) != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentDeleted")).invoke();
    }
    // The parent component is re-rendered so that the list no longer shows the removed attachment.
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
  }

}
