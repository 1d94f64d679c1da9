/*
 * Renders one span holding an image whose source is the thumbnail URL that the given preview
 * template produces for the attachment. The image's alt text is the attachment's name. The span
 * gets the extra class attach-thumb_preview only when both allowPreview and hasPreview are true.
 * onEnter runs before rendering and fills both flags with false when they are missing, so the
 * Boolean casts in renderTemplate have values to unbox.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The thumbnail of an attached file, given by the file's preview template; marked as previewable when the
 * template has a preview and previews are allowed. Parameters: attachment, allowPreview, previewTemplate, hasPreview.
 */
public class AttachmentThumbnail_HtmlTemplateComponent extends TemplateComponent {
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component uses the name AttachmentThumbnail.
   */
  public AttachmentThumbnail_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentThumbnail", templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent() {
    super(null, null, "AttachmentThumbnail");
  }

  /**
   * Defaults the two flags to false. Without these defaults, unboxing a missing flag on the marked
   * line of renderTemplate would throw.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowPreview") == null) {
      getTemplateParameters().put("allowPreview", false);
    }
    if (getTemplateParameters().get("hasPreview") == null) {
      getTemplateParameters().put("hasPreview", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The parameters are read through the builder context's current template component, not
    // through getTemplateParameters() directly.
    Entity attachment = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment");
    AttachmentPreviewTemplate previewTemplate = (AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previewTemplate");
    builderContext.appendIndent();
    builderContext.append("<span class=\"attach-thumb ");
    // Both flags must be true. For example, allowPreview true with hasPreview left unset becomes
    // true and false, so the class is not added.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview") && (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasPreview")) {
      builderContext.append("attach-thumb_preview");
    }
    builderContext.append("\">");
    builderContext.append("<img src=\"");
    // previewTemplate must be set, because its getThumbnail is called directly; the returned URL
    // is HTML-escaped into src.
    builderContext.append(HtmlStringUtil.html(previewTemplate.getThumbnail(attachment)));
    builderContext.append("\" alt=\"");
    // The alt text is the attachment's name property, escaped for HTML.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    builderContext.append("\" class=\"attach-thumb__img\"/>");
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
