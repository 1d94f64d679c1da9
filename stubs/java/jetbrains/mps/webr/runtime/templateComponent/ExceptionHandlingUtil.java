// Stand-in for the webr page framework: a logic error raised while an event is handled is shown to the user as an
// error message (answer false: handled); any other error must be passed on (answer true).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;
import webr.framework.runtime.response.JsCompositeCommandResponse;

public class ExceptionHandlingUtil {
  private ExceptionHandlingUtil() {
  }

  public static boolean handleException(Throwable t) {
    if (!(t instanceof LogicException)) {
      return true;
    }
    JsCompositeCommandResponse commands = BaseApplication.getCompositeCommand();
    if (commands == null) {
      return true;
    }
    commands.addCommand(JsResponseFactory.getJsResponseFactory().getShowErrorMessagesResponse(Collections.singletonList(new ErrorMessageManager.Message(t.getLocalizedMessage(), ErrorMessageManager.Severity.ERROR, null))));
    return false;
  }
}
