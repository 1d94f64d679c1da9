// Stand-in for the webr page framework: a named element of a template component (its id, its event names), and
// the queue of client commands: a command goes to the request being served when it belongs to that window, and
// otherwise waits in its window until the window's next event request.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCompositeCommandResponse;

public class Widget {
  protected static Log log = LogFactory.getLog(Widget.class);

  private final TemplateComponent component;
  private final String name;

  public Widget(TemplateComponent component, String name) {
    this.component = component;
    this.name = name;
  }

  public TemplateComponent getTemplateComponent() {
    return component;
  }

  public String getWidgetId() {
    return component.getFullLabeledInputName(name);
  }

  public static String getWidgetId(Widget widget) {
    return widget.getWidgetId();
  }

  public String getEventName(String eventKind) {
    return getWidgetId() + ":" + eventKind;
  }

  public static void addCommandResponseSafe(Widget widget, JsCommand command) {
    addCommandResponseSafe(widget.getTemplateComponent(), command);
  }

  public static void addCommandResponseSafe(TemplateComponent component, JsCommand command) {
    TemplateActionController action = component.findTemplateActionController();
    JsCompositeCommandResponse current = BaseApplication.getCompositeCommand();
    if (current != null && (action == null || action.getWindowId() == null || action.getWindowId().equals(BaseApplication.getCurrentWindowId()))) {
      current.addCommand(command);
    } else if (action != null) {
      action.queueCommand(command);
    } else if (log.isDebugEnabled()) {
      log.debug("No window for a command of " + component.getFullPath());
    }
  }
}
