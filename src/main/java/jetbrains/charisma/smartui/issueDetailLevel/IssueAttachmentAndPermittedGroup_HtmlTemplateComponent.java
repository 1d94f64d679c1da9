/*
 * Renders an issue's permitted-group icon. When the issue has attachments, it also renders an
 * attachment icon link and a popup panel that holds a thumbnail preview list of those attachments.
 * renderTemplate writes the HTML, and doBuildComponentTree builds the same child components
 * without any output. Both read the issue entity from the "issue" template parameter and pass it
 * to each child. Children are kept across passes under the names IssuePermittedGroupIcon and tpl.
 * showPopup, which the methodCall_showPopup event reaches, reloads the tpl child and opens the
 * attachedFilesPopup widget.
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

public class IssueAttachmentAndPermittedGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent and leaves the action controller, the parent,
   * or both as null. The forms without a name use IssueAttachmentAndPermittedGroup as the template
   * name.
   */
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentAndPermittedGroup", templateParameters);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentAndPermittedGroup");
  }

  @Override
  protected void initEventHandlers() {
    // Binds this component's methodCall_showPopup event path to showPopup.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      @Override
      public void handle() {
        IssueAttachmentAndPermittedGroup_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  @Override
  protected void onEnter() {
    // Defaults descriptionExpanded to false when the key is absent or mapped to null, so later
    // reads get a Boolean rather than null. A value passed in by the caller is kept.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    TemplateComponent childTemplateComponent1;

    Map<String, Object> childComponentTemplateParameters;
    // The permitted-group icon child gets a fresh parameter map that carries only the issue.
    childComponentTemplateParameters = newParamsMap();
    childComponentTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      final String childTemplateName = "IssuePermittedGroupIcon";
      // A child of the same name left from the previous pass is reused and only given the new
      // parameters, so its component state survives re-rendering. Otherwise a new child is created
      // under this component.
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childComponentTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childComponentTemplateParameters);
      }
    } else {
      // Without a current component, the child is built detached, with no controller, parent or
      // name.
      childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childComponentTemplateParameters);
    }
    childTemplateComponent.setRefName("IssuePermittedGroupIcon");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Registering the child under its template name lets the next pass find it again through
      // getOldChildTemplateComponent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


    // The attachment link, the popup and the thumbnail child appear only when the issue entity,
    // resolved through its Issue persistent class, reports attachments. Otherwise only the icon
    // and a trailing indented blank line are emitted.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries this component's ref path for the element. The id is the full
      // labeled input name passed through checkId and HTML-escaped. The popup div below follows
      // the same pattern.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment-ico\"");
      // javascript:void(0) keeps the link from navigating. Its only content is a non-breaking
      // space, which the issue-attachment-ico class styles.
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
      // showPopup later opens the widget named attachedFilesPopup, which is the same label used
      // for this div's id and ref path.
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

      Map<String, Object> childComponentTemplateParameters1;
      childComponentTemplateParameters1 = newParamsMap();
      // The thumbnail list also receives only the issue. It is registered as the child tpl, the
      // name that showPopup looks up.
      childComponentTemplateParameters1.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent1;
      currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        final String childTemplateName = "tpl";
        childTemplateComponent1 = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childComponentTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childComponentTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childComponentTemplateParameters1);
      }
      childTemplateComponent1.setRefName("tpl");
      currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      AbstractWrapper componentWrapper1 = new AbstractWrapper(childTemplateComponent1) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The child's HTML is written inside the jt-panel-content div, which is closed right after,
      // followed by the popup div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    TemplateComponent childTemplateComponent1;

    Map<String, Object> childComponentTemplateParameters;
    childComponentTemplateParameters = newParamsMap();
    childComponentTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      final String childTemplateName = "IssuePermittedGroupIcon";
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childComponentTemplateParameters);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childComponentTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childComponentTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // Uses the same attachment test as renderTemplate, so both passes agree on whether a tpl child
    // exists.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childComponentTemplateParameters1;
      childComponentTemplateParameters1 = newParamsMap();
      childComponentTemplateParameters1.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent1;
      currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        final String childTemplateName = "tpl";
        childTemplateComponent1 = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childComponentTemplateParameters1);
        } else {
          childTemplateComponent1 = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childComponentTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new ThumbnailPreviewList_HtmlTemplateComponent(childComponentTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Reloads the HTML of the tpl thumbnail list and queues it as a command response, then queues
   * the command that shows the attachedFilesPopup widget by its widget id. The content is queued
   * before the show command, so the popup opens with the reloaded list. The tpl child is created
   * only for issues with attachments, so this relies on that branch having run.
   */
  public void showPopup() {
    Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup", new Object[0])), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup", new Object[0])).getWidgetId()));
  }
}
