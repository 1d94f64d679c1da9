/*
 * Base for the preview of one kind of attachment. It holds a template name and a MIME type, both
 * set through setters, and subclasses supply the thumbnail. By default it reports no preview and
 * builds a persistent file URL for the attachment.
 */
package jetbrains.charisma.plugins;

import eu.medsea.mimeutil.MimeType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

public abstract class AttachmentPreviewTemplate {
  private String myTemplateName;
  private MimeType myType;

  protected AttachmentPreviewTemplate() {
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String templateName) {
    myTemplateName = templateName;
  }

  public boolean hasPreview() {
    return false;
  }

  public abstract String getThumbnail(Entity attachment);

  public String getAttachmentUrl(Entity fileId) {
    return UrlUtil.getPersistentFileUrl(fileId, null, null, true);
  }

  public MimeType getType() {
    return myType;
  }

  public void setType(MimeType type) {
    myType = type;
  }
}
