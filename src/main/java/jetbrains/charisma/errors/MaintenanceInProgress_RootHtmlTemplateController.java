/*
 * Renders the MaintenanceInProgress page inside the Error layout, with the same steps as the
 * Exception controller. createAction ignores the action id and returns an anonymous Action with no
 * id parameter. The Action wires a MaintenanceInProgress page component into a new Error layout.
 * It then has the page fill the map the layout was built with and hands back the layout for
 * rendering.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class MaintenanceInProgress_RootHtmlTemplateController extends RootTemplateController {
  public MaintenanceInProgress_RootHtmlTemplateController() {
    super("MaintenanceInProgress");
  }

  @Override
  public ActionController createAction(String actionId, String windowId) {
    IdParameter id = null;
    return new Action(windowId, this, id, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String idLabel, ActionFactory actionFactory, IdParameter id, boolean anonymousAllowed) {
      super("MaintenanceInProgress", idLabel, actionFactory, anonymousAllowed);
      setIdParameter(id);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MaintenanceInProgress";
      // Upper-casing the first letter of "MaintenanceInProgress" leaves the name as it was, and
      // this form is set as the current template and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> layoutParams = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout takes the still-empty map; values reach the layout only when the page fills
      // this same map below.
      LayoutComponent layout = new Error_LayoutComponent(this, layoutParams);
      layout.setRefName(layout.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent htmlComponent = new MaintenanceInProgress_RootHtmlTemplateComponent(this, layout, rootTemplateName, null);
      // The page must be nested before rendering, because the returned layout is the only handle
      // to it.
      layout.setNestedTemplateComponent(htmlComponent);
      htmlComponent.setRefName(rootTemplateName);
      // The push and pop bracket the fill so the page is the current template component only for
      // that call.
      builderContext.pushCurrentTemplateComponent(htmlComponent);
      htmlComponent.fillTemplateParameters(layoutParams, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layout;
    }

    @Override
    public boolean allowAnonymous() {
      // Anonymous access is always allowed here, whatever flag the constructor received.
      return true;
    }

  }
}
