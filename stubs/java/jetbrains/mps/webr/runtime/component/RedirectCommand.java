// Stand-in for the webr page framework: sends the browser to another URL (an HTTP redirect when queued while a
// page is rendered).
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

public class RedirectCommand extends JsCommand {
  private final String url;

  public RedirectCommand(String url) {
    super(JsCommand.call("Webr.Event.redirect", url));
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
