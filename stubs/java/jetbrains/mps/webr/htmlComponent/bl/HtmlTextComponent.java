// Stand-in for the webr html components: marks an input of the page as wrong, with a message.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

public class HtmlTextComponent {
  private HtmlTextComponent() {
  }

  public static JsCommand highlight(String widgetId, String message) {
    return highlight(widgetId, message, true, false);
  }

  public static JsCommand highlight(String widgetId, String message, boolean focus, boolean select) {
    return new JsCommand(JsCommand.call("Webr.cmd.highlight", widgetId, message, focus, select));
  }
}
