// Stand-in for the webr page framework: client commands given as script (eval, show messages) and the answer to
// an event of a window the server no longer knows (reload the page).
package jetbrains.mps.webr.runtime.requestProcessor;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.runtime.response.ResponseAction;

public class JsResponseFactory {
  private static final JsResponseFactory INSTANCE = new JsResponseFactory();

  public static JsResponseFactory getJsResponseFactory() {
    return INSTANCE;
  }

  public JsCommand getEvalResponse(String javaScript) {
    return new JsCommand(javaScript + "\n");
  }

  public ResponseAction getReconnectedResponse() {
    return new JsCommand(JsCommand.call("Webr.cmd.reload"));
  }

  public JsCommand getShowErrorMessagesResponse(Iterable<ErrorMessageManager.Message> messages) {
    StringBuilder script = new StringBuilder();
    for (ErrorMessageManager.Message message : messages) {
      script.append(JsCommand.call("Webr.cmd.message", message.getSeverity().name().toLowerCase(), message.getText(), message.getWidgetId()));
    }
    return new JsCommand(script.toString());
  }
}
