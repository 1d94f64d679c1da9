/*
 * Builds the "Unauthorized" error page. The controller creates an action with no id parameter that
 * runs transactionally. That action creates the page's template component nested inside the
 * "Error" layout, fills the shared parameter map while the template is current in the builder
 * context, and returns the layout as the page's root.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang3.StringUtils;
import webr.framework.textBuilder.TBuilderContext;

public class Unauthorized_RootHtmlTemplateController extends RootTemplateController {
  public Unauthorized_RootHtmlTemplateController() {
    super("Unauthorized");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // Always null; idParameterValue is ignored, so any id passed in has no effect on the page.
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Unauthorized", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Unauthorized";
      // Upper-cases the first character; "Unauthorized" is already capitalised and comes out
      // unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the nested template share this one map, so values filled in later are
      // visible to the layout.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new Unauthorized_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // The template is pushed before filling so the builder context treats it as current, then
      // popped to restore the previous state.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      // The layout, not the page template, is returned because the layout wraps and renders its
      // nested template.
      return layoutComponent;
    }

    /**
     * Returning true lets users who are not logged in reach this page.
     */
    public boolean allowAnonymous() {
      return true;
    }
  }
}
