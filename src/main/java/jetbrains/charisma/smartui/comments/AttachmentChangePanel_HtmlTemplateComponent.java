/*
 * Renders the attachment differences of one history change as two child attachment panels inside a
 * wrapper div. The child "aa" lists the attachments the change added; the child "ar", nested in a
 * div with class "inline old", lists those it removed. Both children receive the issue, the
 * matching list from the "change" item, a full-list flag and a localised caption. "ar" is also
 * marked noAction, while "aa" gets the attachmentUpdated callback plus a deletion callback from
 * this component. renderTemplate and doBuildComponentTree set up the same two children, reusing
 * the children of the previous build when they exist. Deleting an attachment in "aa" refreshes the
 * change, pushes its new added list into "aa" and then calls the optional attachmentDeleted
 * parameter.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentChangePanel_HtmlTemplateComponent extends TemplateComponent {

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentChangePanel", templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentChangePanel");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh id comes from "id" and the full labelled name of "cp"; the wrapper div below
    // uses the same values, so it is the element a refresh replaces.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cp"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=");
    builderContext.append("\"");
    // cn ties the wrapper div to the "cp" reference path of this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cp"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("change-wrapper");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        // The parameter map is rebuilt on every render, so a reused child always receives the
        // current lists from the change.
        Map<String, Object> aaParams = TemplateComponent.newParamsMap();
        aaParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // "change" must be an IssueHistoryItem: if it is missing, reading addedAttachments throws.
        aaParams.put("commentAttachments", ((IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments);
        aaParams.put("fullList", true);
        aaParams.put("attachmentUpdated", ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
        aaParams.put("customMsg", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.added", builderContext));
        // A new deletion callback is made on each render; it captures this component rather than
        // the parameter map.
        aaParams.put("attachmentDeleted", ((AttachmentChangePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAttachmentDeleted());
        TemplateComponent aaParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent aaComponent;
        // With a parent, the child named "aa" from the previous build is reused and only given new
        // parameters; otherwise a new child is created. Without a parent, the child is built with
        // a null controller, parent and name.
        if (aaParent != null) {
          String childTemplateName = "aa";
          aaComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (aaComponent == null) {
            aaComponent = new AttachmentPanel_HtmlTemplateComponent(aaParent, childTemplateName, aaParams);
          } else {
            aaComponent.setTemplateParameters(aaParams);
          }
        } else {
          aaComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, aaParams);
        }
        aaComponent.setRefName("aa");
        TemplateComponent aaCurrent = builderContext.getCurrentTemplateComponent();
        if (aaCurrent != null) {
          // The child is registered under its template name, which is "aa" when it is created
          // here; getAttachmentDeleted looks the child up by that key.
          aaCurrent.addChildTemplateComponent(aaComponent.getTemplateName(), aaComponent);
        }
        // Emits the child's markup at this point, before the "inline old" div.
        TemplateComponent.buildTemplateComponent(aaComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=");
      builderContext.append("\"");
      builderContext.append("inline old");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        {
          Map<String, Object> arParams = TemplateComponent.newParamsMap();
          arParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          arParams.put("commentAttachments", ((IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments);
          arParams.put("fullList", true);
          // The removed list is read-only: noAction is set, and neither the update callback nor
          // the delete callback is passed on.
          arParams.put("noAction", true);
          arParams.put("customMsg", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.deleted", builderContext));
          TemplateComponent arParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent arComponent;
          if (arParent != null) {
            String childTemplateName = "ar";
            arComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (arComponent == null) {
              arComponent = new AttachmentPanel_HtmlTemplateComponent(arParent, childTemplateName, arParams);
            } else {
              arComponent.setTemplateParameters(arParams);
            }
          } else {
            arComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, arParams);
          }
          arComponent.setRefName("ar");
          TemplateComponent arCurrent = builderContext.getCurrentTemplateComponent();
          if (arCurrent != null) {
            arCurrent.addChildTemplateComponent(arComponent.getTemplateName(), arComponent);
          }
          TemplateComponent.buildTemplateComponent(arComponent, builderContext);
        }
      }
      // Ends the line after the child's output, before the inner div is closed.
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "aa" and "ar" children as renderTemplate, with the same parameters, but emits
   * no markup; the children are attached to the parent and the walk recurses into them.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> aaParams = TemplateComponent.newParamsMap();
      aaParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      aaParams.put("commentAttachments", ((IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments);
      aaParams.put("fullList", true);
      aaParams.put("attachmentUpdated", ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
      aaParams.put("customMsg", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.added", builderContext));
      aaParams.put("attachmentDeleted", ((AttachmentChangePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAttachmentDeleted());
      String childTemplateName = "aa";
      TemplateComponent aaParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent aaComponent;
      if (aaParent != null) {
        aaComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (aaComponent != null) {
          aaComponent.setTemplateParameters(aaParams);
        } else {
          aaComponent = new AttachmentPanel_HtmlTemplateComponent(aaParent, childTemplateName, aaParams);
        }
        aaParent.addChildTemplateComponent(aaComponent.getTemplateName(), aaComponent);
      } else {
        // With no parent, the child is created from its parameters alone and is never registered
        // anywhere.
        aaComponent = new AttachmentPanel_HtmlTemplateComponent(aaParams);
      }
      // Recurses so the child can build its own subtree.
      TemplateComponent.buildComponentTree(aaComponent, builderContext);
    }
    {
      Map<String, Object> arParams = TemplateComponent.newParamsMap();
      arParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      arParams.put("commentAttachments", ((IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments);
      arParams.put("fullList", true);
      arParams.put("noAction", true);
      arParams.put("customMsg", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.deleted", builderContext));
      String childTemplateName = "ar";
      TemplateComponent arParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent arComponent;
      if (arParent != null) {
        arComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (arComponent != null) {
          arComponent.setTemplateParameters(arParams);
        } else {
          arComponent = new AttachmentPanel_HtmlTemplateComponent(arParent, childTemplateName, arParams);
        }
        arParent.addChildTemplateComponent(arComponent.getTemplateName(), arComponent);
      } else {
        arComponent = new AttachmentPanel_HtmlTemplateComponent(arParams);
      }
      // Recursion into "ar" happens after "aa", which matches the order used when rendering.
      TemplateComponent.buildComponentTree(arComponent, builderContext);
    }
  }

  /**
   * Returns a new callback on each call. It refreshes the change first, so the "aa" child gets the
   * updated addedAttachments rather than the stale list, and then forwards to the caller. It
   * expects an "aa" child to be registered; if none is, the lookup yields null and the put throws.
   */
  public _FunctionTypes._void_P0_E0 getAttachmentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueHistoryItem) getTemplateParameters().get("change")).refresh();
        ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AttachmentChangePanel_HtmlTemplateComponent.this).get("aa")).getTemplateParameters().put("commentAttachments", ((IssueHistoryItem) getTemplateParameters().get("change")).addedAttachments);
        // The parent callback is optional; when it is null the deletion only updates this
        // component's "aa" child.
        if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentDeleted")) != null) {
          ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentDeleted")).invoke();
        }
      }
    };
  }
}
