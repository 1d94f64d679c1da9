/*
 * Bean holding the list of preview templates. The setter stores the given list reference, and the
 * getter returns it, which is null until it has been set.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public class AttachmentPreviewTemplates {
  private List<AttachmentPreviewTemplate> myPreviews;

  public AttachmentPreviewTemplates() {
  }

  public List<AttachmentPreviewTemplate> getPreviews() {
    return myPreviews;
  }

  public void setPreviews(final List<AttachmentPreviewTemplate> previews) {
    myPreviews = previews;
  }
}
