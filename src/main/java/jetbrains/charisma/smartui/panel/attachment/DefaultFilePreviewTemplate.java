/*
 * Preview template for attachments with no preview, showing a generic document icon as the
 * thumbnail.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

public class DefaultFilePreviewTemplate extends AttachmentPreviewTemplate {

  @Override
  public boolean hasPreview() {
    return false;
  }

  @Override
  public String getThumbnail(Entity file) {
    // Every file gets the same classpath icon, whatever its content.
    return UrlUtil.getClasspathResourceUri("smartui/img/default-document-icon.png", true);
  }
}
