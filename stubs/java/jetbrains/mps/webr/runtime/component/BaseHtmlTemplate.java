// Stand-in for the webr page framework: client commands of a page: redirect, reload, show a message.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BaseHtmlTemplate {
  private static final int DEFAULT_TIMEOUT = 5000;

  private BaseHtmlTemplate() {
  }

  public static JsCommand redirect(TemplateComponent component, String url) {
    return new RedirectCommand(url);
  }

  public static JsCommand reloadWindow(TemplateComponent component) {
    return new JsCommand(JsCommand.call("Webr.cmd.reload"));
  }

  public static JsCommand showErrorMessage(TemplateComponent component, String text) {
    return message("error", text, 0);
  }

  public static JsCommand showErrorMessage(TemplateComponent component, String text, int timeout) {
    return message("error", text, timeout);
  }

  public static JsCommand showErrorMessageDefault(TemplateComponent component, String text) {
    return message("error", text, DEFAULT_TIMEOUT);
  }

  public static JsCommand showInfoMessage(TemplateComponent component, String text) {
    return message("info", text, 0);
  }

  public static JsCommand showInfoMessage(TemplateComponent component, String text, int timeout) {
    return message("info", text, timeout);
  }

  public static JsCommand showInfoMessageDefault(TemplateComponent component, String text) {
    return message("info", text, DEFAULT_TIMEOUT);
  }

  public static JsCommand showInlineSystemMessage(TemplateComponent component, String text) {
    return message("inline", text, 0);
  }

  public static JsCommand showSystemMessageDefault(TemplateComponent component, String text) {
    return message("system", text, DEFAULT_TIMEOUT);
  }

  private static JsCommand message(String kind, String text, int timeout) {
    return new JsCommand(JsCommand.call("Webr.cmd.message", kind, text, null, timeout));
  }
}
