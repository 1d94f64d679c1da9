/*
 * Renders a hidden placeholder div and a script that creates the client's attachActionsController
 * from three values: the REST base path, the window id and the page issue's id (or null). attach()
 * stores a callback and sends a JavaScript command that calls that controller. The command calls
 * back through the methodCall_attached event, which initEventHandlers routes to attached().
 * attached() hands the stored entity to the callback once and then clears it. The command uses the
 * global attachActionsController that the rendered script assigns, so the template has to be on
 * the page before attach() is used.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Arrays;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The attach actions of a page (bean attachTemplates names it): the client's attachActionsController, which picks
 * files and uploads them to an issue (and a comment), and the server's side of attach(): the client is told to
 * upload, and the callback gets the file when it is stored. Parameter: issue (the page's issue, optional).
 */
public class AttachActions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The pending attach callback: set by attach(), taken and cleared by attached(); a second
   * attach() before the first answer arrives replaces it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onAttach;

  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component uses the name AttachActions.
   */
  public AttachActions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachActions", templateParameters);
  }

  public AttachActions_HtmlTemplateComponent() {
    super(null, null, "AttachActions");
  }

  /**
   * The event path and the parameter key __param__attachment must match what the JavaScript built
   * in attach() posts; the parameter is read back as an Entity.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_attached")) {
      public void handle() {
        AttachActions_HtmlTemplateComponent.this.attached((Entity) ControllerOperations.getEventParameter("__param__attachment", Entity.class));
      }
    });
  }

  /**
   * The issue parameter is optional; when it is null the controller receives a JavaScript null
   * instead of a quoted id.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    LinkUtil.addScriptDependencies(builderContext, Arrays.asList("jetbrains.charisma.smartui.panel.attachment.attachActions"));
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(getRefPath("attachActions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("attachActions"))));
    // The div starts hidden and is referenced by its ref path attachActions.
    builderContext.append("\" class=\"attach-actions\" style=\"display:none\"></div>");
    builderContext.appendNewLine();
    builderContext.startContentBlock(TBuilderContext.JAVASCRIPT_CONTENT);
    builderContext.append("attachActionsController = new AttachActionsController(\"");
    // The base URL is the servlet context path plus /rest/issueInternal/; with a context path of
    // /app the controller gets /app/rest/issueInternal/.
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getContextPath() + "/rest/issueInternal/"));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\", ");
    // The issue id comes from the Issue persistent class, is escaped for a JavaScript string and
    // is wrapped in double quotes.
    builderContext.append(issue == null ? "null" : "\"" + JsStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + "\"");
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * The client picks files and uploads them; the callback gets the first stored one.
   */
  public void attach(FileAction action, Entity issue, CommentWrapper comment, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    // Any earlier callback that has not fired yet is dropped here.
    onAttach = callback;
    // With no comment the upload has no comment target, and the script passes null.
    Entity target = comment == null ? null : comment.getComment();
    // The enum constant's name selects the controller's action constant. The client function posts
    // only ids[0], so only the first stored attachment reaches the callback. The issue id and the
    // comment's id string are escaped the same way as in renderTemplate.
    addCommandResponse(new JsCommand("attachActionsController.attach(AttachActionsController." + action.name() + ", function (ids) {\n" +
        "  Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_attached")) + "\", {__param__attachment: ids[0]});\n" +
        "}, \"" + JsStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + "\", " +
        (target == null ? "null" : "\"" + JsStringUtil.stringLiteral(target.toIdString()) + "\"") + ");\n"));
  }

  /**
   * The method does nothing when no callback is pending or the attachment is null. The field is
   * cleared before the call, so a repeated event does not fire the callback twice, and a callback
   * that calls attach() again keeps its new callback.
   */
  private void attached(Entity attachment) {
    if (onAttach != null && attachment != null) {
      _FunctionTypes._void_P1_E0<? super Entity> callback = onAttach;
      onAttach = null;
      callback.invoke(attachment);
    }
  }
}
