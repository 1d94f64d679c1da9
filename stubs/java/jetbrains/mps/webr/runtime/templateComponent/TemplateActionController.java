// Stand-in for the webr page framework: the action controller of one page (window): it creates the page's
// component tree (createTemplateComponent), keeps it between the window's requests, and holds the client commands
// queued for the window from outside its requests and the window's fields. The page's requests are served one at
// a time (synchronized on the controller).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  private final boolean transactional;
  private boolean readonly;
  private TemplateComponent rootTemplateComponent;
  private final List<JsCommand> queuedCommands = new ArrayList<JsCommand>();
  private final Map<String, Object> windowFields = new HashMap<String, Object>();

  public TemplateActionController(String templateName, String windowId, ActionFactory actionFactory, boolean transactional) {
    super(templateName, windowId, actionFactory);
    this.transactional = transactional;
  }

  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  public boolean allowAnonymous() {
    return false;
  }

  public boolean isStreamedOutput() {
    return false;
  }

  public boolean isTransactional() {
    return transactional;
  }

  public void setReadonly(boolean readonly) {
    this.readonly = readonly;
  }

  public boolean isReadonly() {
    return readonly;
  }

  public void setRootTemplateComponent(TemplateComponent root) {
    rootTemplateComponent = root;
  }

  public TemplateComponent getRootTemplateComponent(boolean nested) {
    if (nested && rootTemplateComponent instanceof LayoutComponent) {
      return ((LayoutComponent) rootTemplateComponent).getNestedTemplateComponent();
    }
    return rootTemplateComponent;
  }

  public void queueCommand(JsCommand command) {
    synchronized (queuedCommands) {
      queuedCommands.add(command);
    }
  }

  public List<JsCommand> takeQueuedCommands() {
    synchronized (queuedCommands) {
      List<JsCommand> result = new ArrayList<JsCommand>(queuedCommands);
      queuedCommands.clear();
      return result;
    }
  }

  public Object getWindowField(String name) {
    synchronized (windowFields) {
      return windowFields.get(name);
    }
  }

  public void setWindowField(String name, Object value) {
    synchronized (windowFields) {
      windowFields.put(name, value);
    }
  }

  public void close() {
    TemplateComponent root = rootTemplateComponent;
    rootTemplateComponent = null;
    if (root != null) {
      try {
        root.destroy();
      } catch (RuntimeException e) {
        log.warn("Failed to destroy the components of window " + getWindowId(), e);
      }
    }
  }
}
