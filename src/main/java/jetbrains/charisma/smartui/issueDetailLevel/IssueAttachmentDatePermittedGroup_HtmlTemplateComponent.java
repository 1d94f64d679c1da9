/*
 * Renders, for the issue entity in the "issue" template parameter, an attachment icon and a hidden
 * popup with a thumbnail preview list when the issue has attachments, then a span giving the
 * issue's last update time. The thumbnail list is a child component named "tpl":
 * doBuildComponentTree creates or reuses it, renderTemplate does the same again and writes its
 * markup, and showPopup looks it up by that name. onEnter must run before rendering, because it
 * defaults "descriptionExpanded" and stores the user's time zone, and renderTemplate reads both.
 * The client event "methodCall_showPopup" reaches showPopup through the handler registered in
 * initEventHandlers.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentDatePermittedGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the current request data and used to convert the stored "updated"
   * millisecond value before it is formatted; it stays null until onEnter has run.
   */
  private DateTimeZone userTimeZone;

  /**
   * Each constructor passes its arguments to TemplateComponent and fills the missing ones with
   * null; the two without a template name use "IssueAttachmentDatePermittedGroup".
   */
  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentDatePermittedGroup", templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentDatePermittedGroup");
  }

  @Override
  protected void initEventHandlers() {
    // Binds this component's "methodCall_showPopup" event path to showPopup; the anonymous handler
    // calls it on the enclosing instance.
    addEventHandler(
      new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
        public void handle() {
          IssueAttachmentDatePermittedGroup_HtmlTemplateComponent.this.showPopup();
        }
      }
    );
  }

  @Override
  protected void onEnter() {
    // The default is set only when the key is absent, so a caller's explicit true is kept; without
    // it, the Boolean unboxing in renderTemplate would fail on null.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    // Read on each entry, so the rendered dates follow the time zone of the current request's
    // user.
    userTimeZone = IssueRequestDataHolder.get().getMyTimeZone();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The attachment markup appears only when the issue has attachments; doBuildComponentTree uses
    // the same test, so the "tpl" child is built in exactly the cases where it is rendered.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute holds the ref path for "previewAttachedFiles", and the id comes from the
      // labeled input name, passed through checkId and then HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment-ico\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Popup container; its id is built from "attachedFilesPopup", the same name showPopup later
      // resolves to a widget.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      // The child gets a fresh parameter map whose only entry is "issue", so the preview list
      // works from the same entity as this component.
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent previewAttachedFilesList;
      if (currentTemplateComponent != null) {
        String previewAttachedFilesListTemplateName = "tpl";
        // A child named "tpl" from the previous build is kept and gets only new parameters; a new
        // list is made only when none exists.
        previewAttachedFilesList = builderContext.getOldChildTemplateComponent(previewAttachedFilesListTemplateName);
        if (previewAttachedFilesList == null) {
          previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, previewAttachedFilesListTemplateName, childTemplateParameters);
        } else {
          previewAttachedFilesList.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is no parent to attach to, so a detached list is made
        // with null controller, parent and name.
        previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      previewAttachedFilesList.setRefName("tpl");
      final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Children are keyed by template name, which is "tpl" in the parented case; showPopup
        // reads that key.
        currentTemplateComponent1.addChildTemplateComponent(previewAttachedFilesList.getTemplateName(), previewAttachedFilesList);
      }
      new AbstractWrapper(previewAttachedFilesList) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The child's markup is written into the same builder, so it lands inside the
      // "jt-panel-content" div opened above.
      TemplateComponent.buildTemplateComponent(previewAttachedFilesList, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span title=\"");
    // The tooltip is the localized "Recently updated by {0} at {1}" message, with the builder
    // context passed first, the updater's full name second and the update time in "humanDateTime"
    // format third; each argument is escaped, and the finished message is escaped again for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachmentDatePermittedGroup.Recently_updated_by_{0}_at_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Expanded mode writes the "humanDate" form on its own indented line; otherwise the
    // "gmailLike" form is written with no indent or line break, right after the opening tag.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.appendNewLine();
    } else {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same attachment test as renderTemplate, so the child component tree is prepared ahead of
    // rendering only when the popup will be rendered.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent previewAttachedFilesList;
      if (currentTemplateComponent != null) {
        final String previewAttachedFilesListTemplateName = "tpl";
        previewAttachedFilesList = builderContext.getOldChildTemplateComponent(previewAttachedFilesListTemplateName);
        if (previewAttachedFilesList != null) {
          // Reusing the old child keeps the same instance across builds; only its parameters are
          // replaced with the fresh map holding "issue".
          previewAttachedFilesList.setTemplateParameters(childTemplateParameters);
        } else {
          previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, previewAttachedFilesListTemplateName, childTemplateParameters);
        }
        // The child is registered under its template name "tpl", the key renderTemplate and
        // showPopup rely on to find it.
        currentTemplateComponent.addChildTemplateComponent(previewAttachedFilesList.getTemplateName(), previewAttachedFilesList);
      } else {
        // Without a current component the list is built standalone through its parameters-only
        // constructor and is never attached to a parent.
        previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(previewAttachedFilesList, builderContext);
    }
  }

  public void showPopup() {
    // Reloads the "tpl" thumbnail list's HTML as a command response before the popup is shown, so
    // the popup opens with current content; both lookups expect the child that was registered
    // during the build.
    Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
    // Resolves the "attachedFilesPopup" widget and queues a show command with its widget id, after
    // the content reload above.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
  }
}
