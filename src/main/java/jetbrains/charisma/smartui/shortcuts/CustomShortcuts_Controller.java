/*
 * Registers an action factory named customshortcuts with a single action, apply, whose response is
 * the custom shortcuts JavaScript built by ResponseActionJS. Any other action name makes
 * createAction return null.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class CustomShortcuts_Controller extends ActionFactory {
  public CustomShortcuts_Controller() {
    super("customshortcuts");
  }

  public ActionController createAction(String actionName, String windowId) {
    // The name is compared without regard to case, so Apply or APPLY also match.
    if ("apply".equalsIgnoreCase(actionName)) {
      return new ApplyAction(windowId, this);
    }
    return null;
  }

  public static class ApplyAction extends SimpleActionController {
    public ApplyAction(String windowId, ActionFactory actionFactory) {
      super("apply", windowId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      try {
        // The process override writes nothing. The output comes from the inherited doAction, which
        // writes through writeJS.
        return new ResponseActionJS() {
          @Override
          protected void process(PrintWriter writer) throws IOException {
          }
        };
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The realm used for basic authentication is the application name held by the centralManager
     * bean.
     */
    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }
  }
}
