/*
 * Lets the template runtime create ThumbnailPreviewList components through ITemplateFactory. The
 * no-argument create builds a standalone component under its default template name; the
 * three-argument create attaches a new one to the given parent with the given name and parameter
 * map.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ThumbnailPreviewList_HtmlTemplateFactory implements ITemplateFactory {
  public ThumbnailPreviewList_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new ThumbnailPreviewList_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTC, String templateName, Map<String, Object> params) {
    return new ThumbnailPreviewList_HtmlTemplateComponent(parentTC, templateName, params);
  }
}
