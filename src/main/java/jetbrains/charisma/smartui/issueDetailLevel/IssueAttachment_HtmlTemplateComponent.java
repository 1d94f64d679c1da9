/*
 * Renders, for the issue in the "issue" template parameter, a paper-clip link when the issue has
 * attachments and, unless "doNotRenderPopup" is true, a hidden popup with a thumbnail preview list
 * held as child "tpl". doBuildComponentTree and renderTemplate apply the same two conditions, so
 * the child is built only when its markup is written. onEnter defaults the flag before either
 * runs. The client event "methodCall_showPopup" calls showPopup, which reloads the child and shows
 * the popup, and does nothing when no popup widget is found.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors forward their arguments to TemplateComponent with null for any missing ones; the
   * two without a template name use "IssueAttachment".
   */
  public IssueAttachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachment", templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent() {
    super(null, null, "IssueAttachment");
  }

  @Override
  protected void initEventHandlers() {
    // Maps the "methodCall_showPopup" event path to the private showPopup through the enclosing
    // instance.
    addEventHandler(
      new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
        public void handle() {
          IssueAttachment_HtmlTemplateComponent.this.showPopup();
        }
      }
    );
  }

  @Override
  protected void onEnter() {
    // Missing means false, so the popup is rendered by default; the Boolean unboxing in
    // renderTemplate and doBuildComponentTree depends on this entry being present.
    if (getTemplateParameters().get("doNotRenderPopup") == null) {
      getTemplateParameters().put("doNotRenderPopup", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no attachments nothing at all is written, neither the link nor the popup.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The link's cn attribute holds the "previewAttachedFiles" ref path, and its id is the
      // escaped, checkId-validated labeled input name.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment-link\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"issue-attachment-ico font-icon icon-paper-clip2\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Callers can show only the icon link by passing true; the popup and its "tpl" child are
      // then left out both here and in doBuildComponentTree.
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("doNotRenderPopup"))) {
        builderContext.appendIndent();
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
        // The preview list gets a new parameter map carrying only "issue", taken from this
        // component's parameters.
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent previewAttachedFilesList;
        if (currentTemplateComponent != null) {
          String previewAttachedFilesListTemplateName = "tpl";
          // An existing "tpl" child from the last build is reused with new parameters; otherwise a
          // list is created as a child of the current component.
          previewAttachedFilesList = builderContext.getOldChildTemplateComponent(previewAttachedFilesListTemplateName);
          if (previewAttachedFilesList == null) {
            previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, previewAttachedFilesListTemplateName, childTemplateParameters);
          } else {
            previewAttachedFilesList.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the list has no controller, parent or name and is not
          // registered as a child.
          previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        previewAttachedFilesList.setRefName("tpl");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registration under the template name "tpl" is what lets showPopup find the list later.
          currentTemplateComponent1.addChildTemplateComponent(previewAttachedFilesList.getTemplateName(), previewAttachedFilesList);
        }
        new AbstractWrapper(previewAttachedFilesList) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        // Writes the list's markup into the same builder, inside the "jt-panel-content" div.
        TemplateComponent.buildTemplateComponent(previewAttachedFilesList, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Combines the attachment test with the flag check from renderTemplate, so no "tpl" child
    // exists when the popup markup is skipped.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("doNotRenderPopup"))) {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent previewAttachedFilesList;
      if (currentTemplateComponent != null) {
        final String previewAttachedFilesListTemplateName = "tpl";
        previewAttachedFilesList = builderContext.getOldChildTemplateComponent(previewAttachedFilesListTemplateName);
        if (previewAttachedFilesList != null) {
          previewAttachedFilesList.setTemplateParameters(childTemplateParameters);
        } else {
          previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, previewAttachedFilesListTemplateName, childTemplateParameters);
        }
        // The parented list is stored under "tpl", replacing any earlier entry of that name.
        currentTemplateComponent.addChildTemplateComponent(previewAttachedFilesList.getTemplateName(), previewAttachedFilesList);
      } else {
        // Standalone list built through its parameters-only constructor when there is no current
        // component.
        previewAttachedFilesList = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(previewAttachedFilesList, builderContext);
    }
  }

  private void showPopup() {
    // When getWidget finds nothing for "attachedFilesPopup", both responses are skipped, so the
    // "tpl" lookup below runs only when a popup widget is found.
    if(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")) != null) {
      // Reloads the thumbnail list's HTML first, so the popup shown by the next response holds the
      // current attachments.
      Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
    }
  }
}
