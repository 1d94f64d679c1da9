// Stand-in for the webr page framework: an action of a plain controller (X_Controller): it answers with the
// ResponseAction of processSimpleAction(), run in a store session.
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;

import webr.framework.runtime.response.ResponseAction;

public abstract class SimpleActionController extends ActionController {
  public SimpleActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  protected abstract ResponseAction processSimpleAction();

  public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
    fillActionParameters(request);
    RequestTransaction transaction = RequestTransaction.begin();
    boolean done = false;
    try {
      if (challengeBasicAuth(response)) {
        return;
      }
      ResponseAction responseAction = processSimpleAction();
      if (responseAction == null) {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      } else {
        responseAction.doAction(response);
      }
      done = true;
    } finally {
      if (done) {
        transaction.commit();
      } else {
        transaction.abort();
      }
    }
  }
}
