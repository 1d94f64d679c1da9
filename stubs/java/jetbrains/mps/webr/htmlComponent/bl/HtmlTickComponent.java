// Stand-in for the webr html components: a ticker of the page that posts its "tick" event periodically.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

import org.joda.time.Period;

public class HtmlTickComponent {
  private HtmlTickComponent() {
  }

  public static JsCommand start(String widgetId, int periodMillis) {
    return new JsCommand(JsCommand.call("Webr.cmd.startTick", widgetId, widgetId + ":tick", periodMillis));
  }

  public static JsCommand start(String widgetId, Period period) {
    return start(widgetId, (int) period.toStandardDuration().getMillis());
  }

  public static JsCommand stop(String widgetId) {
    return new JsCommand(JsCommand.call("Webr.cmd.stopTick", widgetId));
  }
}
