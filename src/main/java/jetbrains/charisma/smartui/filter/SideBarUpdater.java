/*
 * Keeps a registry of Searches_HtmlTemplateComponent instances, each paired with the user who was
 * current when it registered. Callers can run an action either on every registered template except
 * the one for the current request, or only on that one. The current template is found by walking
 * from the request window's root issues component to its sb sidebar child and then to that child's
 * s child. Registration, removal and lookups lock the listeners map.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SideBarUpdater {
  /**
   * Maps each registered template to the user entity returned by the currentUser bean when
   * addListener ran; a second addListener for the same template replaces the user.
   */
  private final Map<Searches_HtmlTemplateComponent, Entity> listeners = MapSequence.fromMap(new HashMap<Searches_HtmlTemplateComponent, Entity>());

  /**
   * Returns null unless there is a window manager, a request window id and a
   * TemplateActionController, and the root component is exactly Issues_RootHtmlTemplateComponent;
   * subclasses do not match because the classes are compared with equals.
   */
  private Searches_HtmlTemplateComponent getCurrentTemplate() {
    Searches_HtmlTemplateComponent template = null;
    WindowManager manager = WindowManager.getWindowManager();
    if (manager != null) {
      String windowId = manager.getRequestWindowId();
      if (windowId != null) {
        ActionController actionController = WindowManager.getWindowManager().getActionController(windowId);
        if ((actionController instanceof TemplateActionController)) {
          TemplateActionController controller = (TemplateActionController) actionController;
          TemplateComponent rootComponent = controller.getRootTemplateComponent(true);
          if (rootComponent.getClass().equals(Issues_RootHtmlTemplateComponent.class)) {
            Issues_RootHtmlTemplateComponent issues = (Issues_RootHtmlTemplateComponent) rootComponent;
            // Expects the sidebar child under id sb and the searches child under id s; the casts
            // throw if other types sit under those ids.
            template = (Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(issues).get("sb")).get("s");
          }
        }
      }
    }
    return template;
  }

  public void addListener(Searches_HtmlTemplateComponent template) {
    synchronized (listeners) {
      MapSequence.fromMap(listeners).put(template, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
  }

  public void removeListener(Searches_HtmlTemplateComponent temlpate) {
    synchronized (listeners) {
      MapSequence.fromMap(listeners).removeKey(temlpate);
    }
  }

  /**
   * Copies the pairs under the lock and calls process afterwards, so callbacks run without holding
   * the lock and can add or remove listeners without affecting this pass.
   */
  void forEachTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    // The size is read before locking and serves only as a starting capacity.
    List<Tuples._2<Searches_HtmlTemplateComponent, Entity>> copy = ListSequence.fromList(new ArrayList<Tuples._2<Searches_HtmlTemplateComponent, Entity>>(MapSequence.fromMap(listeners).count()));
    synchronized (listeners) {
      for (Searches_HtmlTemplateComponent template : SetSequence.fromSet(MapSequence.fromMap(listeners).keySet())) {
        // Compared by reference: the current request's template is left out here and handled by
        // forCurrentTemplate.
        if (template != currentTemplate) {
          ListSequence.fromList(copy).addElement(MultiTuple.<Searches_HtmlTemplateComponent, Entity>from(template, MapSequence.fromMap(listeners).get(template)));
        }
      }
    }
    for (Tuples._2<Searches_HtmlTemplateComponent, Entity> pair : ListSequence.fromList(copy)) {
      process.invoke(pair._0(), pair._1());
    }
  }

  /**
   * Calls process only when the current request has a template and that template is registered
   * with a non-null user; the lookup happens under the lock and the call happens outside it.
   */
  void forCurrentTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    if (currentTemplate != null) {
      
      Entity user;
      synchronized (listeners) {
        user = MapSequence.fromMap(listeners).get(currentTemplate);
      }
      if (!(EntityOperations.equals(user, null))) {
        process.invoke(currentTemplate, user);
      }
    }
  }
}
