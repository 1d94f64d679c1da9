// Stand-in for the webr html components: shows a popup element of the page.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

public class HtmlPopupComponent {
  private HtmlPopupComponent() {
  }

  public static JsCommand show(String widgetId) {
    return new JsCommand(JsCommand.call("Webr.cmd.setVisible", widgetId, true));
  }
}
