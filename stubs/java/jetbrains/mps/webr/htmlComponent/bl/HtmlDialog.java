// Stand-in for the webr html components: shows or hides a dialog element of the page.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

public class HtmlDialog {
  private HtmlDialog() {
  }

  public static JsCommand setVisible(String widgetId, boolean visible) {
    return new JsCommand(JsCommand.call("Webr.cmd.setVisible", widgetId, visible));
  }
}
