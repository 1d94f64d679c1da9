// Stand-in for the webr page framework: a template component, one node of a page's component tree. Generated
// templates subclass it and implement renderTemplate; the framework drives the hooks (initTemplateProperties,
// initEventHandlers, initTemplateParameters, onEnter, the before-render handler, renderTemplate, onDestroy) and keeps
// the children, event handlers and inputs of each node between the requests of one window. A node that reads an
// entity removed meanwhile is rendered as a hidden placeholder.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  static final String PATH_SEPARATOR = "-";

  protected TemplateActionController templateActionController;
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;

  private final TemplateComponent parentTemplateComponent;
  private final String templateName;
  private String refName;
  private Map<String, Object> templateParameters;
  private Map<String, TemplateComponent> children = new LinkedHashMap<String, TemplateComponent>();
  private Map<String, TemplateComponent> oldChildren;
  private final Map<String, TemplateEventHandler> eventHandlers = new LinkedHashMap<String, TemplateEventHandler>();
  private final Map<String, InputValue> inputs = new HashMap<String, InputValue>();
  private String refreshElementId;
  private Object callParam;
  private AbstractWrapper wrapper;
  private boolean loaded;
  private boolean initialized;
  private boolean entered;
  private boolean destroyed;

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController;
    this.parentTemplateComponent = parentTemplateComponent;
    this.templateName = templateName;
    this.templateParameters = templateParameters;
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName) {
    this(templateActionController, parentTemplateComponent, templateName, null);
  }

  protected abstract void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext);

  protected void initTemplateProperties() {
  }

  protected void initEventHandlers() {
  }

  protected Map<String, Object> initTemplateParameters() {
    return templateParameters != null ? templateParameters : newParamsMap();
  }

  protected void onEnter() {
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  protected void onDestroy() {
  }

  // ---- building ----

  public static Map<String, Object> newParamsMap() {
    return new HashMap<String, Object>();
  }

  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(component);
    TBuilderContext.Mark written = builderContext.mark();
    try {
      component.prepare(builderContext);
      component.oldChildren = component.children;
      component.children = new LinkedHashMap<String, TemplateComponent>();
      try {
        component.renderTemplate(component.getTemplateParameters(), builderContext);
      } finally {
        component.dropOldChildren();
      }
    } catch (EntityRemovedInDatabaseException e) {
      // a part that reads an entity removed (by the event it is rendered again after) is left out; a hidden
      // placeholder keeps its element for a later refresh
      builderContext.reset(written);
      if (component.refreshElementId != null) {
        builderContext.append("<div id=\"" + HtmlStringUtil.html(component.refreshElementId) + "\" style=\"display:none\"></div>");
      }
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(component);
    try {
      component.prepare(builderContext);
      component.oldChildren = component.children;
      component.children = new LinkedHashMap<String, TemplateComponent>();
      try {
        component.doBuildComponentTree(component.getTemplateParameters(), builderContext);
      } finally {
        component.dropOldChildren();
      }
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  private void prepare(TBuilderContext builderContext) {
    enter();
    if (beforeRenderHandler != null) {
      beforeRenderHandler.invoke(builderContext);
    }
  }

  void enter() {
    if (!initialized) {
      initialized = true;
      initTemplateProperties();
      initEventHandlers();
    }
    if (!entered) {
      entered = true;
      if (templateParameters == null) {
        templateParameters = initTemplateParameters();
      }
      onEnter();
    }
  }

  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    templateParameters = initTemplateParameters();
    entered = false;
    enter();
    fillLayoutParameters(layoutParameters, builderContext);
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  public boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String elementId) {
    if (wrapper == null || loaded || wrapper.shouldRenderUnWrapped(builderContext)) {
      return false;
    }
    // not loaded yet: a hidden placeholder keeps the place (and the id) the component is loaded into
    builderContext.appendIndent();
    builderContext.append("<div id=\"" + HtmlStringUtil.html(elementId) + "\" style=\"display:none\"></div>");
    builderContext.appendNewLine();
    if (oldChildren != null) {
      children.putAll(oldChildren);
      oldChildren.clear();
    }
    return true;
  }

  public TemplateComponent takeOldChildTemplateComponent(String name) {
    return oldChildren == null ? null : oldChildren.remove(name);
  }

  private void dropOldChildren() {
    Map<String, TemplateComponent> dropped = oldChildren;
    oldChildren = null;
    if (dropped != null) {
      for (TemplateComponent child : dropped.values()) {
        if (!children.containsValue(child)) {
          child.destroy();
        }
      }
    }
  }

  public void destroy() {
    if (destroyed) {
      return;
    }
    destroyed = true;
    for (TemplateComponent child : new ArrayList<TemplateComponent>(children.values())) {
      child.destroy();
    }
    onDestroy();
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  // ---- tree ----

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent component) {
    return component.children;
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent component, String name) {
    return component.children.get(name);
  }

  public Collection<TemplateComponent> getChildren() {
    return children.values();
  }

  public TemplateComponent getParentTemplateComponent() {
    return parentTemplateComponent;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public String getRefName() {
    return refName != null ? refName : templateName;
  }

  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      templateParameters = newParamsMap();
    }
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
    entered = false;
  }

  public void setCallParam(Object callParam) {
    this.callParam = callParam;
  }

  public Object getCallParam() {
    return callParam;
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  void setWrapper(AbstractWrapper wrapper) {
    this.wrapper = wrapper;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public TemplateActionController findTemplateActionController() {
    for (TemplateComponent c = this; c != null; c = c.parentTemplateComponent) {
      if (c.templateActionController != null) {
        return c.templateActionController;
      }
    }
    return null;
  }

  public boolean isAttachedTo(TemplateComponent root) {
    TemplateComponent c = this;
    while (c.parentTemplateComponent != null) {
      TemplateComponent parent = c.parentTemplateComponent;
      boolean child = parent.children.get(c.templateName) == c
          || (parent instanceof LayoutComponent && ((LayoutComponent) parent).getNestedTemplateComponent() == c);
      if (!child || c.destroyed) {
        return false;
      }
      c = parent;
    }
    return c == root;
  }

  // ---- names of widgets, elements and events ----

  public String getFullPath() {
    String name = String.valueOf(templateName);
    return parentTemplateComponent == null ? name : parentTemplateComponent.getFullPath() + PATH_SEPARATOR + name;
  }

  public String getRefPath() {
    return parentTemplateComponent == null ? getRefName() : parentTemplateComponent.getRefPath() + PATH_SEPARATOR + getRefName();
  }

  public String getRefPath(String name) {
    return getRefPath() + PATH_SEPARATOR + name;
  }

  public String getFullLabeledInputName(String name) {
    return getFullPath() + PATH_SEPARATOR + name;
  }

  public String getEventPath(String methodName) {
    return getFullPath() + ":" + methodName;
  }

  public Widget getWidget(String name) {
    return new Widget(this, name);
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component.getWidget(name);
  }

  // ---- events and inputs ----

  public void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.put(handler.getEventName(), handler);
  }

  public TemplateEventHandler getEventHandler(String eventName) {
    return eventHandlers.get(eventName);
  }

  public Collection<String> getEventNames() {
    return eventHandlers.keySet();
  }

  public void addCommandResponse(JsCommand command) {
    Widget.addCommandResponseSafe(this, command);
  }

  public Object registerInputValue(InputValue inputValue, String inputName, boolean multiple) {
    if (inputValue == null) {
      inputs.remove(inputName);
      return null;
    }
    inputs.put(inputName, inputValue);
    return inputValue.getValue();
  }

  public void populateInputs(HttpServletRequest request) {
    for (Map.Entry<String, InputValue> input : inputs.entrySet()) {
      String[] posted = request.getParameterValues(input.getKey());
      if (posted != null) {
        input.getValue().populate(posted, this);
      }
    }
  }

  // ---- templates by name ----

  public static TemplateComponent create(String templateName) {
    return getTemplateDependencyManager().getTemplateFactory(templateName).create();
  }

  public static TemplateComponent create(String templateName, TemplateComponent parent, String refName, Map<String, Object> params) {
    return getTemplateDependencyManager().getTemplateFactory(templateName).create(parent, refName, params);
  }

  private static TemplateDependencyManager getTemplateDependencyManager() {
    return (TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager");
  }

  public static List<TemplateComponent> collect(TemplateComponent root) {
    List<TemplateComponent> result = new ArrayList<TemplateComponent>();
    collect(root, result);
    return result;
  }

  private static void collect(TemplateComponent component, List<TemplateComponent> result) {
    result.add(component);
    for (TemplateComponent child : component.children.values()) {
      collect(child, result);
    }
    if (component instanceof LayoutComponent) {
      TemplateComponent nested = ((LayoutComponent) component).getNestedTemplateComponent();
      if (nested != null && !component.children.containsValue(nested)) {
        collect(nested, result);
      }
    }
  }
}
