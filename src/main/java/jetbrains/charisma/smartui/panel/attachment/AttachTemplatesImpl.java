package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Bean "attachTemplates": files are attached through the AttachActions template; an image is edited in the same
 * dialog as any attachment (its name and who sees it), the dialog the panel makes as its image tool.
 */
public class AttachTemplatesImpl implements AttachTemplates {
  public String getActionsTemplate() {
    return "AttachActions";
  }

  /**
   * This name and the cast in showImageToolDialog must name the same component.
   */
  public String getImageToolDialogTemplate() {
    return "UpdateAttachmentDialog";
  }

  /**
   * tc must be the UpdateAttachmentDialog component, and its call parameter an entity. Any other
   * component throws ClassCastException.
   */
  public void showImageToolDialog(TemplateComponent tc, Entity file, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    ((UpdateAttachmentDialog_HtmlTemplateComponent) tc).showDlg((Entity) tc.getCallParam(), file, callback);
  }

  /**
   * tc must be the AttachActions component named by getActionsTemplate; anything else throws
   * ClassCastException.
   */
  public void attach(TemplateComponent tc, FileAction targetAction, Entity file, CommentWrapper comment, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    ((AttachActions_HtmlTemplateComponent) tc).attach(targetAction, file, comment, callback);
  }
}
