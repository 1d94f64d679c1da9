/*
 * Contract for the attachment UI. Two getters return template names for the file actions and for
 * the image tool dialog. The other two methods act on a file entity within a template component
 * and take a callback that accepts an entity.
 */
package jetbrains.charisma.plugins;

import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public interface AttachTemplates {
  String getActionsTemplate();

  String getImageToolDialogTemplate();

  void showImageToolDialog(TemplateComponent tc, Entity file, _FunctionTypes._void_P1_E0<? super Entity> callback);

  void attach(TemplateComponent tc, FileAction targetAction, Entity file, CommentWrapper comment, _FunctionTypes._void_P1_E0<? super Entity> callback);
}
