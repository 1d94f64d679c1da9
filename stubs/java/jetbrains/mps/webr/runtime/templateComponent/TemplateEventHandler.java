// Stand-in for the webr page framework: the handler of one event (a widget event or a method call of a template
// component), run by the framework when the page posts that event.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 action;
  private final _FunctionTypes._return_P0_E0<Boolean> guard;

  public TemplateEventHandler(String eventName) {
    this(eventName, null, null);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 action) {
    this(eventName, action, null);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 action, _FunctionTypes._return_P0_E0<Boolean> guard) {
    this.eventName = eventName;
    this.action = action;
    this.guard = guard;
  }

  public String getEventName() {
    return eventName;
  }

  public boolean isEnabled() {
    if (guard == null) {
      return true;
    }
    Boolean enabled = guard.invoke();
    return enabled != null && enabled;
  }

  public void handle() {
    if (action != null) {
      action.invoke();
    }
  }
}
