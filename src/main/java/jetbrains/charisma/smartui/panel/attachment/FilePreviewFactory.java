/*
 * Picks the preview template for a stored file by matching the file's MIME type against the
 * optional bean's registered templates. It falls back to a new default template when there is no
 * bean, no list or no match.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.plugins.AttachmentPreviewTemplates;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The preview of an attached file: the preview plug-in registered for the file's type (bean
 * attachmentPreviewTemplates), else the plain document icon.
 */
public class FilePreviewFactory {
  /**
   * Only static lookup; no instances.
   */
  private FilePreviewFactory() {
  }

  public static AttachmentPreviewTemplate getPreviewForFile(Entity file) {
    // The bean is optional, so an absent bean leads straight to the default.
    AttachmentPreviewTemplates templates = ServiceLocator.getOptionalBean("attachmentPreviewTemplates");
    if (templates != null && templates.getPreviews() != null) {
      String mimeType = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getMimeType(file);
      for (AttachmentPreviewTemplate template : templates.getPreviews()) {
        // A template with a null type is skipped. The first template whose type string equals the
        // MIME type wins, so the list's order settles duplicates.
        if (template.getType() != null && template.getType().toString().equals(mimeType)) {
          return template;
        }
      }
    }
    return new DefaultFilePreviewTemplate();
  }
}
